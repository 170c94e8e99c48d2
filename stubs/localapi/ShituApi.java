/* Part of the local API stand-in (see ApiServer): the screenshot analysis, balance and deep answer under ai_domain. */
package localapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Base64;

class ShituApi {
    static void register(ApiServer api) {
        // POST image (Base64 PNG), width, height; costs one use. A portrait screenshot is read as a
        // chat: one region per fifth of its height, alternating between the two people, with a deep
        // prompt and the image's md5. A landscape one has no regions. An empty image is an error.
        api.route("/Api/TalkAi/shitu_analysis", true, call -> {
            byte[] image = Base64.getDecoder().decode(call.param("image"));
            if (image.length == 0) {
                call.send(200, "{\"code\":400,\"msg\":\"图片为空，请重新截图\"}");
                return;
            }
            if (!call.spend()) {
                return;
            }
            int width = Integer.parseInt(call.param("width"));
            int height = Integer.parseInt(call.param("height"));
            JSONObject data = new JSONObject();
            data.put("md5", ApiServer.md5(call.param("image")));
            if (height > width) {
                JSONArray regions = new JSONArray();
                for (int i = 0; i < 5; i++) {
                    JSONObject region = new JSONObject();
                    region.put("role", i % 2 == 0 ? "other" : "me");
                    region.put("top", height * i / 5);
                    region.put("text", "第" + (i + 1) + "句（" + image.length % (97 + i) + "）");
                    regions.add(region);
                }
                data.put("regions", regions);
                data.put("deep_prompt", "分析这段" + width + "x" + height + "的聊天截图中的" + regions.size() + "句对话");
            }
            call.send(200, "{\"code\":0,\"data\":" + data.toJSONString() + "}");
        });
        api.route("/Api/TalkAi/shitu_balance", true, call ->
                call.send(200, "{\"code\":0,\"data\":{\"num\":" + call.left() + "}}"));
        // POST role_code, prompt; costs one use. JSON lines: connect, reasoning pieces, answer
        // pieces (Markdown) and done.
        api.route("/Api/TalkAi/chat_for_shitu", true, call -> {
            if (!call.spend()) {
                return;
            }
            String prompt = call.param("prompt");
            line(call, "connect", "", false);
            for (String word : new String[]{"先看", "「" + prompt + "」", "的语气。"}) {
                line(call, "msg", word, true);
            }
            for (String word : new String[]{"## 建议\n", "- 回应对方提到的", "**" + prompt.length() + "**", "个字\n"}) {
                line(call, "msg", word, false);
            }
            line(call, "done", "", false);
        });
    }

    static void line(ApiServer.Call call, String event, String word, boolean reason) throws Exception {
        JSONObject o = new JSONObject();
        o.put("event", event);
        o.put("word", word);
        o.put("is_reason", reason);
        call.piece(o.toJSONString() + "\n");
    }
}
