/* Part of the local API stand-in (see ApiServer): search_url and ai_url of the float, the keyboard and the screenshot styles. */
package localapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class FloatApi {
    static void register(ApiServer api) {
        // search_url: POST keyword, gender. Answers in the body as the float reads it: code -100 for
        // an unknown token (log in again), -10 once the free uses are spent (upgrade), -1 for an
        // empty keyword, else code 0 and suggestions {id, content, gender} made from the keyword,
        // for the other gender.
        api.route("/search", false, call -> {
            JSONObject res = new JSONObject();
            String keyword = call.param("keyword").trim();
            if (call.header("token") == null || !api.accounts.containsKey(call.header("token"))) {
                res.put("code", -100);
                res.put("data", "请重新登录");
            } else if (call.left() <= 0) {
                res.put("code", -10);
                res.put("data", "请升级会员");
            } else if (keyword.isEmpty()) {
                res.put("code", -1);
                res.put("data", "关键词为空");
            } else {
                int other = "2".equals(call.param("gender")) ? 1 : 2;
                JSONArray list = new JSONArray();
                for (String text : new String[]{"你说「" + keyword + "」，是想我了吗？",
                        keyword + "？那我们下次一起试试吧",
                        "关于" + keyword + "，我更想听你多说一点"}) {
                    JSONObject item = new JSONObject();
                    item.put("id", list.size() + 1);
                    item.put("content", text);
                    item.put("gender", other);
                    list.add(item);
                }
                res.put("code", 0);
                res.put("data", list);
            }
            call.send(200, res.toJSONString());
        });
        // ai_url: POST prompt (or regions of an analysed screenshot), style, style_id, custom_id,
        // gender; costs one use. The reply is streamed text made from the message and the style. The
        // float (header app: float) reads a spent account from the text, which offers 开通VIP.
        api.route("/ai", true, call -> {
            String prompt = call.param("prompt").trim();
            if (prompt.isEmpty() && !call.param("regions").isEmpty()) {
                JSONArray regions = JSONArray.parseArray(call.param("regions"));
                prompt = regions.getJSONObject(regions.size() - 1).getString("text");
            }
            if (prompt.isEmpty()) {
                call.send(400, "{\"code\":400,\"msg\":\"prompt为空\"}");
                return;
            }
            if ("float".equals(call.header("app")) && call.left() <= 0) {
                call.stream("免费次数已用完，开通VIP后可无限使用。", 3);
                return;
            }
            if (!call.spend()) {
                return;
            }
            String style = call.param("style").trim();
            call.stream("（" + style + "）收到你说的「" + prompt + "」，" + prompt.length() + "个字我都记住啦。", 3);
        });
    }
}
