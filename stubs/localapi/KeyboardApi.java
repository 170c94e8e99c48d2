/* Part of the local API stand-in (see ApiServer): prologue_url, ai_huashu_url and ai_huashu_gen_url of the keyboard. */
package localapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class KeyboardApi {
    static final String[] TYPES = {"全部", "开场", "邀约", "情话"};

    static void register(ApiServer api) {
        // prologue_url: POST page, type_id. Pages 1 to 3 hold five opening lines of the category;
        // later pages are empty.
        api.route("/prologue", true, call -> {
            int page = Integer.parseInt(call.param("page"));
            int type = Integer.parseInt(call.param("type_id"));
            JSONArray data = new JSONArray();
            for (int i = 1; page <= 3 && i <= 5; i++) {
                JSONObject item = new JSONObject();
                item.put("type_id", type);
                item.put("content", "第" + type + "类开场白 " + ((page - 1) * 5 + i) + "：今天过得怎么样？");
                data.add(item);
            }
            JSONObject res = new JSONObject();
            res.put("code", 0);
            res.put("data", data);
            call.send(200, res.toJSONString());
        });
        // ai_huashu_url: the phrase types (the first is 全部) and two phrases for each other type.
        api.route("/huashu", true, call -> {
            JSONArray types = new JSONArray();
            JSONArray items = new JSONArray();
            for (int t = 0; t < TYPES.length; t++) {
                JSONObject type = new JSONObject();
                type.put("id", t);
                type.put("title", TYPES[t]);
                types.add(type);
                for (int i = 1; t > 0 && i <= 2; i++) {
                    JSONObject item = new JSONObject();
                    item.put("id", t * 10 + i);
                    item.put("type_id", t);
                    item.put("title", TYPES[t] + i);
                    item.put("emoji", "💬");
                    items.add(item);
                }
            }
            JSONObject data = new JSONObject();
            data.put("type_list", types);
            data.put("item", items);
            JSONObject res = new JSONObject();
            res.put("code", 0);
            res.put("data", data);
            call.send(200, res.toJSONString());
        });
        // ai_huashu_gen_url: POST prompt, style, style_id; costs one use. Streams a phrase for it.
        api.route("/huashu_gen", true, call -> {
            if (!call.spend()) {
                return;
            }
            String prompt = call.param("prompt").trim();
            call.stream("【" + prompt + "#" + call.param("style_id") + "】想和你聊聊" + prompt + "，有空吗？", 2);
        });
    }
}
