/*
 * Runs one screenshot analysis at a time on a worker thread and delivers the outcome on the main
 * thread. getInstance swaps in the context and config used by the next analysis. analysis
 * snapshots the config, posts a form-encoded request and turns the reply into either an error
 * string or a data object. The run counter links stop and analysis: only the latest call's result
 * reaches ShituFloat, and stop silences a call still in flight.
 */
package com.melravel.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the screenshot to ai_domain + /Api/TalkAi/shitu_analysis (signed like ShituDeepSeek) and
 * reports the chat regions and the deep prompt to ShituFloat on the main thread. The reply is
 * {"code":0,"data":{"regions":[...],"deep_prompt":"...","md5":"..."}}; another code ends in
 * analysisError with its msg.
 */
public class ShituAnalysis {
    /**
     * A single shared instance, so stop and analysis always see the same run counter.
     */
    private static ShituAnalysis instance;

    /**
     * Replaced on every getInstance. analysis copies config at call time, but the main-thread
     * delivery reads context when it runs.
     */
    private Context context;
    private JSONObject config;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Generation counter. It is changed by stop and analysis and compared on the main thread to
     * discard stale results.
     */
    private int run = 0;

    public static synchronized ShituAnalysis getInstance(Context context, JSONObject config) {
        if (instance == null) {
            instance = new ShituAnalysis();
        }
        instance.context = context;
        instance.config = config;
        return instance;
    }

    /** Ends a running analysis: its result is no longer delivered. */
    public void stop() {
        run++;
    }

    public void analysis(String base64, String path, int width, int height) {
        // Example: analysis takes run 1, then stop makes run 2. When the reply arrives, 1 != 2, so
        // it is dropped.
        int mine = ++run;
        JSONObject cfg = config;
        new Thread(() -> {
            String error;
            JSONObject data = null;
            HttpURLConnection conn = null;
            try {
                // The key header is md5 of the Unix time in seconds plus the salt, sent together
                // with that time.
                String time = String.valueOf(System.currentTimeMillis() / 1000);
                conn = (HttpURLConnection) new URL(cfg.getString("ai_domain") + "/Api/TalkAi/shitu_analysis").openConnection();
                conn.setRequestProperty("token", cfg.getString("token"));
                conn.setRequestProperty("time", time);
                conn.setRequestProperty("key", ShituDeepSeek.md5(time + cfg.getString("salt")));
                conn.setRequestProperty("app", "keyboard");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(12000);
                // The read timeout allows three minutes, since the server analyses the whole image
                // before replying.
                conn.setReadTimeout(180000);
                conn.setDoOutput(true);
                // A null image is sent as an empty field rather than failing.
                String params = "image=" + URLEncoder.encode(base64 == null ? "" : base64, "UTF-8")
                        + "&width=" + width + "&height=" + height;
                OutputStream out = conn.getOutputStream();
                out.write(params.getBytes("UTF-8"));
                out.close();
                int httpCode = conn.getResponseCode();
                // The error stream serves codes of 400 and up and may be null. The read loop
                // checks for null, leaving the body empty.
                InputStream in = httpCode < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; in != null && (n = in.read(buf)) != -1; ) {
                    body.write(buf, 0, n);
                }
                // A body that parses to null falls through to the HTTP-code message below.
                JSONObject res = JSONObject.parseObject(body.toString("UTF-8"));
                if (httpCode == HttpURLConnection.HTTP_OK && res != null && res.getIntValue("code") == 0) {
                    data = res.getJSONObject("data");
                    error = null;
                } else {
                    // The server's msg wins. Otherwise a 500 reply, for example, becomes
                    // 网络错误(500).
                    error = res != null && res.getString("msg") != null ? res.getString("msg") : "网络错误(" + httpCode + ")";
                }
            } catch (Exception e) {
                // Connection, I/O and JSON parse failures all end in this one message.
                error = "网络错误，请稍后重试";
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            String err = error;
            // A success without a data object becomes an empty object, so regions is null and the
            // regions string is "".
            JSONObject result = data == null ? new JSONObject() : data;
            handler.post(() -> {
                // Checked on the main thread because stop and a newer analysis may have changed
                // run meanwhile.
                if (mine != run) {
                    return;
                }
                ShituFloat shituFloat = ShituFloat.getInstance(context, null);
                if (err != null) {
                    shituFloat.analysisError(err);
                    return;
                }
                JSONArray regions = result.getJSONArray("regions");
                shituFloat.setAnalysisResult(regions, result.getString("deep_prompt"),
                        regions == null ? "" : regions.toJSONString(), result.getString("md5"));
                // This follows setAnalysisResult, so ShituFloat has the result before it is told
                // the analysis ended.
                shituFloat.analysisEnd();
            });
        }).start();
    }
}
