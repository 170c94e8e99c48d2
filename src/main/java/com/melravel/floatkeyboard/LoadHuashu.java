/*
 * Fetches the phrase catalogue on a new background thread with a signed POST. It checks that the
 * reply parses into data.type_list and data.item, saves the raw reply text, and only then posts to
 * the main looper. There the shared lists in MyInputMethodService are replaced and the adapter is
 * told to redraw. Network and parsing work stay on the worker thread, and the static lists and the
 * adapter are touched only inside the posted runnable.
 */
package com.melravel.floatkeyboard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the phrase types and phrases ("ai_huashu": {"data": {"type_list": [...], "item": [...]}})
 * from ai_huashu_url with the signed headers, keeps them in preferences "data" under "ai_huashu"
 * where the keyboard reads them, and refills the type buttons. A failed load changes nothing.
 */
public class LoadHuashu {

    public void loadData(Context context, JSONObject initData, HuaShuTypeButtonAdapter adapter) {
        String urlStr = initData.optString("ai_huashu_url");
        // Without a URL no thread is started and nothing is loaded.
        if (urlStr.isEmpty()) {
            return;
        }
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Seconds since the epoch. The same value goes into the time header and, joined
                // with the salt, into the md5 key header, so both parts of the signature use one
                // timestamp.
                String time = String.valueOf(System.currentTimeMillis() / 1000);
                conn = (HttpURLConnection) new URL(urlStr).openConnection();
                conn.setRequestProperty("token", initData.optString("token"));
                conn.setRequestProperty("time", time);
                conn.setRequestProperty("key", AbstractNineGridLayout.md5(time + initData.optString("salt")));
                conn.setRequestProperty("app", "keyboard");
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(60000);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                // The form body carries the gender, which defaults to 1 when initData has none.
                os.write(("gender=" + initData.optInt("gender", 1)).getBytes("UTF-8"));
                os.close();
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    body.write(buf, 0, n);
                }
                String text = body.toString("UTF-8");
                // All three lookups throw on a missing key, which jumps to the catch before the
                // preferences are written. A reply without this shape therefore leaves the stored
                // copy and the lists as they were.
                JSONObject data = new JSONObject(text).getJSONObject("data");
                JSONArray types = data.getJSONArray("type_list");
                JSONArray items = data.getJSONArray("item");
                // commit blocks until the value is written, which is done here on the worker
                // thread rather than the main one.
                context.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("ai_huashu", text).commit();
                new Handler(Looper.getMainLooper()).post(() -> {
                    MyInputMethodService.huashuList = items;
                    // The list is cleared and refilled in the same main-thread task that hands it
                    // to the adapter.
                    MyInputMethodService.huashuTypeDataList.clear();
                    // As in initHuashuType, the first type and one titled 全部 get no button.
                    for (int i = 1; i < types.length(); i++) {
                        JSONObject type = types.optJSONObject(i);
                        if (!"全部".equals(type.optString("title"))) {
                            MyInputMethodService.huashuTypeDataList.add(
                                    new HuaShuTypeButtonData(type.optString("title"), type.optInt("id")));
                        }
                    }
                    adapter.setDataList(MyInputMethodService.huashuTypeDataList);
                    adapter.notice();
                });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }
}
