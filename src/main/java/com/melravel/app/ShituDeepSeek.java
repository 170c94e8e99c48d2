/*
 * Sends one prompt to a chat endpoint and streams the reply back line by line. getInstance keeps a
 * single shared object whose static fields hold the context, the config JSON, a view and the
 * prompt. get() then starts a worker thread that signs the request with a time-plus-salt MD5 key,
 * posts the form, and hands each response line to the loadAiCallback set beforehand. When the
 * worker ends, it posts a message to a Handler created in get(); that handler runs on the calling
 * thread, clears the loading flag and checks the stored HTTP status.
 */
package com.melravel.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

public class ShituDeepSeek {
    private Boolean isLoading = false;
    private Handler handler;
    private String content = "";
    /**
     * Status of the last request: set to 0 when a worker starts, then to the server's response
     * code; the handler reads it after the worker posts its message.
     */
    private int httpCode = HttpURLConnection.HTTP_OK;

    private static ShituDeepSeek instance = null;
    private static Context context = null;
    private static JSONObject mdata = null;
    private static View mainView = null;
    private static String deep_prompt = "";
    /**
     * Replaces the single static prompt shared by the whole class; it takes effect on the next
     * get(), because the worker reads deep_prompt only when it runs.
     */
    public void setDeepPrompt(String deep_prompt_new){
        ShituDeepSeek.deep_prompt = deep_prompt_new;
    }

    private ShituDeepSeek() {}

    /**
     * Only the first call stores the context, view and prompt and creates the instance. Later
     * calls ignore those arguments but replace mdata whenever a non-null one is passed, so callers
     * can refresh the config (token, salt, ai_domain) on the same object.
     */
    public static ShituDeepSeek getInstance(Context new_context, JSONObject new_mdata, View new_mainView, String new_deep_prompt) {
        if (ShituDeepSeek.instance == null) {
            ShituDeepSeek.context = new_context;
            ShituDeepSeek.mdata = new_mdata;
            ShituDeepSeek.mainView = new_mainView;
            ShituDeepSeek.deep_prompt = new_deep_prompt;
            ShituDeepSeek.instance = new ShituDeepSeek();
        }
        if (new_mdata != null){
            ShituDeepSeek.mdata = new_mdata;
        }

        return ShituDeepSeek.instance;
    }

    private loadAiCallback maiCallback;

    public void setLoadAiCallback(loadAiCallback new_maiCallback) {
        maiCallback = new_maiCallback;
    }

    /**
     * Must be called on a thread with a Looper, since the no-argument Handler binds to the current
     * thread's looper; setLoadAiCallback must be called first and mdata must be non-null, as the
     * worker reads both.
     */
    public void get() {
        ShituDeepSeek.this.content = "";
        Handler handler = new Handler(){
            @Override
            public void handleMessage(@NonNull Message msg) {
                isLoading = false;
                // Codes 200 and 519 skip the branch below; any other status enters it, including 0
                // when the request threw before a response arrived.
                if(ShituDeepSeek.this.httpCode != HttpURLConnection.HTTP_OK && ShituDeepSeek.this.httpCode != 519){
                    switch (ShituDeepSeek.this.httpCode){
                        case 500:
                            break;
                        case 519:
                            break;
                        case 520:
                            break;
                        case 521:
                            break;
                    }
                }
            }
        };

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConn = null;
                ShituDeepSeek.this.httpCode = 0;
                String token = ShituDeepSeek.mdata.getString("token");
                String time = String.valueOf(System.currentTimeMillis()/1000);
                String salt = ShituDeepSeek.mdata.getString("salt");
                // The key is the lowercase hex MD5 of the seconds timestamp followed by the salt;
                // for example, 1234567 ms gives time "1234", so key = md5("1234" + salt), and time
                // is also sent as its own header.
                String key = md5(time + salt);

                //组织提交参数
                String str_url = ShituDeepSeek.mdata.getString("ai_domain");
                // Without an ai_domain entry the built-in default address is used; otherwise the
                // path is appended to the configured domain as-is, so a trailing slash in
                // ai_domain would give a double slash.
                if(str_url == null) {
                    str_url = "https://chat.example/Api/TalkAi/chat_for_shitu";
                }else{
                    str_url = str_url + "/Api/TalkAi/chat_for_shitu";
                }

                try {
                    String role_code = "jietufenxi_deep";
                    // String.valueOf turns a null prompt into the text "null" before encoding;
                    // encoding turns spaces into '+' and escapes '&' and '=', so prompt "a b"
                    // gives role_code=jietufenxi_deep&prompt=a+b.
                    String new_prompt = URLEncoder.encode(String.valueOf(ShituDeepSeek.deep_prompt), "UTF-8");
                    String param = "role_code=" + role_code + "&prompt=" + new_prompt;
                    //发送请求--开始
                    URL url = new URL(str_url);
                    // Both branches store the connection as HttpURLConnection; an https URL yields
                    // the HttpsURLConnection subtype.
                    if(url.getProtocol().toLowerCase().equals("https")) {
                        urlConn = (HttpsURLConnection) url.openConnection();
                    }else{
                        urlConn = (HttpURLConnection) url.openConnection();
                    }

                    //添加安全校验头
                    urlConn.setRequestProperty("token", token);
                    urlConn.setRequestProperty("time", time);
                    urlConn.setRequestProperty("key", key);
                    urlConn.setRequestProperty("app", "keyboard");

                    // 使用POST方式
                    urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    urlConn.setRequestMethod("POST");

                    // 连接超时
                    urlConn.setConnectTimeout(12000);
                    // 请求超时
                    urlConn.setReadTimeout(180000);
                    // 发送post请求必须设置允许输出
                    urlConn.setDoOutput(true);
                    // The long 180 s read timeout allows for a slow streamed reply; opening the
                    // output stream starts the request, so headers and method must already be set
                    // by this point.
                    OutputStream out = urlConn.getOutputStream();
                    // 发送请求参数
                    out.write(param.getBytes("UTF-8"));
                    // 清空缓冲区
                    out.flush();
                    // 关闭输出流
                    out.close();

                    // getResponseCode waits for the status line; a body is read only for 200, and
                    // for any other code only the handler sees the status.
                    ShituDeepSeek.this.httpCode = urlConn.getResponseCode();
                    if (ShituDeepSeek.this.httpCode == HttpURLConnection.HTTP_OK) {
                        // 处理流式响应
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(),StandardCharsets.UTF_8));
                        String line;
                        // readLine strips line terminators and returns null at end of stream, so
                        // the callback gets each reply line as it arrives, on this worker thread
                        // rather than the UI thread.
                        while((line = reader.readLine()) != null){
                            ShituDeepSeek.this.maiCallback.loadText(line);
                        }
                        reader.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    // Posted whatever the outcome, including after an exception, so the handler
                    // runs once the worker finishes and the connection is released in every case.
                    Message msg = Message.obtain();
                    handler.sendMessage(msg);
                    if (urlConn != null) {
                        urlConn.disconnect();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Returns 32 lowercase hex digits, and %02x keeps leading zeros, so byte 0x0a becomes "0a".
     * getBytes() uses the platform default charset, and any exception yields an empty string.
     */
    public static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(input.getBytes());
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Implemented by the caller; loadText receives one reply line at a time, without its line
     * terminator.
     */
    public interface loadAiCallback {
        void clearText();
        void loadText(String text);
    }

}
