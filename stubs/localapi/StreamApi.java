/* Part of the local API stand-in (see ApiServer): endpoints for the stream that AIStreamRequest reads. */
package localapi;

class StreamApi {
    static void register(ApiServer api) {
        // GET /ai/stream?content=...&size=N (signed): answers as server-sent events, one small
        // piece of the reply per event, then [DONE]. The reply is computed from the question.
        api.route("/ai/stream", true, call -> {
            String q = call.param("content").trim();
            if (q.isEmpty()) {
                call.send(400, "{\"code\":400,\"msg\":\"content为空\"}");
                return;
            }
            int size = call.param("size").matches("[1-9][0-9]{0,3}") ? Integer.parseInt(call.param("size")) : 4;
            String reply = "关于「" + q + "」：共" + q.codePointCount(0, q.length()) + "个字，倒过来是「"
                    + new StringBuilder(q).reverse() + "」。";
            for (int i = 0, n = reply.codePointCount(0, reply.length()); i < n; i += size) {
                String part = new String(reply.codePoints().skip(i).limit(size).toArray(), 0, Math.min(size, n - i));
                call.piece("data: {\"content\":\"" + part.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}\n\n");
                Thread.sleep(5);
            }
            call.piece("data: [DONE]\n\n");
        });
    }
}
