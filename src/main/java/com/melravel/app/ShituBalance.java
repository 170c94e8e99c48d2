/*
 * Fetches the free-analysis count for a non-member on a worker thread. getInstance stores the
 * config and the two target views. get snapshots them and posts the view updates to the main
 * thread only when the reply's code is 0. Any failure is only logged.
 */
package com.melravel.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks ai_domain + /Api/TalkAi/shitu_balance (signed) how many free analyses a non-member has left,
 * shows the count and reveals the ad view that opens the membership window. The reply is
 * {"code":0,"data":{"num":N}}; a failed query leaves both views as they were.
 */
public class ShituBalance {
    /**
     * One shared instance. Each getInstance overwrites its config and views.
     */
    private static ShituBalance instance;

    private JSONObject config;
    private TextView balanceView;
    private View adView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized ShituBalance getInstance(Context context, JSONObject config, TextView balanceView, View adView) {
        if (instance == null) {
            instance = new ShituBalance();
        }
        instance.config = config;
        instance.balanceView = balanceView;
        instance.adView = adView;
        return instance;
    }

    public void get() {
        // Snapshots taken so that a later getInstance cannot redirect a query already running.
        JSONObject cfg = config;
        TextView balance = balanceView;
        View ad = adView;
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String time = String.valueOf(System.currentTimeMillis() / 1000);
                conn = (HttpURLConnection) new URL(cfg.getString("ai_domain") + "/Api/TalkAi/shitu_balance").openConnection();
                conn.setRequestProperty("token", cfg.getString("token"));
                conn.setRequestProperty("time", time);
                conn.setRequestProperty("key", ShituDeepSeek.md5(time + cfg.getString("salt")));
                conn.setRequestProperty("app", "keyboard");
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(60000);
                // For an error HTTP status this throws and lands in the catch, leaving the views
                // untouched.
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) != -1; ) {
                    body.write(buf, 0, n);
                }
                JSONObject res = JSONObject.parseObject(body.toString("UTF-8"));
                // A non-zero code returns without touching the views. The finally block still
                // disconnects.
                if (res.getIntValue("code") != 0) {
                    return;
                }
                // A missing data object throws and is logged. A missing num reads as 0.
                int num = res.getJSONObject("data").getIntValue("num");
                // Views may only be changed on the main thread.
                handler.post(() -> {
                    balance.setText("剩余免费次数：" + num);
                    balance.setVisibility(View.VISIBLE);
                    ad.setVisibility(View.VISIBLE);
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
