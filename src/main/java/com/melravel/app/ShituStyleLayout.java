/*
 * Shows nine fixed buttons in a three-by-three grid and turns a tap into a streamed AI reply row.
 * setItemList binds styles to the first buttons, setNeedParam supplies the analysed chat, and the
 * adapter, RecyclerView and mdata must be set before a tap. onStyleClick appends a placeholder
 * ShituMessage and starts request on a worker thread. request streams the reply into that row and
 * finishes on the main thread, clearing isLoading. Only a non-empty reply with status 200 reaches
 * loadText.
 */
package com.melravel.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.melravel.floatkeyboard.AbstractNineGridLayout;
import com.melravel.floatkeyboard.DefaultBtn;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of up to nine reply styles for the analysed screenshot (the shape of the keyboard's
 * AbstractNineGridLayout). A style tap adds a reply row, asks ai_url for a reply in that style to
 * the analysed chat (regions_str, md5) and streams it into the row; the finished reply is handed on
 * through loadText.
 */
public class ShituStyleLayout extends ViewGroup {
    private static final int MAX_CHILDREN_COUNT = 9;

    /**
     * The same nine buttons, in child order, for the lifetime of the view. A button's position
     * here is its index into items.
     */
    private final List<DefaultBtn> btnList = new ArrayList<>();
    private final List<JSONObject> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards against a second request while one is streaming. It is set on tap and cleared in
     * request's final post.
     */
    private boolean isLoading = false;
    private String regions_str = "";
    private String md5 = "";
    private ShituMessageAdapter shituMessageAdapter;
    private RecyclerView messageRecyclerView;
    private loadAiCallback maiCallback;

    /**
     * Must hold ai_url, token and salt before a tap. If it is null, request fails and reports as
     * code 506.
     */
    public JSONObject mdata;

    public interface loadAiCallback {
        void loadText(ShituMessage shituMessage);
        void clearText();
    }

    public ShituStyleLayout(View view) {
        super(view.getContext());
        for (int i = 0; i < MAX_CHILDREN_COUNT; i++) {
            DefaultBtn btn = new DefaultBtn(view.getContext());
            btn.setOnClickListener(v -> onStyleClick((DefaultBtn) v));
            btnList.add(btn);
            addView(btn);
        }
    }

    public void setLoadAiCallback(loadAiCallback callback) {
        maiCallback = callback;
    }

    /**
     * Only the first list.size() buttons (at most nine) are rebound. A button past the new list is
     * handled as the add button by onStyleClick.
     */
    public void setItemList(List list) {
        items.clear();
        for (int i = 0; i < list.size() && i < MAX_CHILDREN_COUNT; i++) {
            // Every element must be a JSONObject, or the cast throws.
            JSONObject item = (JSONObject) list.get(i);
            items.add(item);
            DefaultBtn btn = btnList.get(i);
            btn.style_id = item.getIntValue("style_id");
            btn.custom_id = item.getIntValue("custom_id");
            btn.isAdd = false;
            btn.tv.setText(item.getString("title"));
        }
    }

    public void setNeedParam(String regions_str, String md5) {
        this.regions_str = regions_str;
        this.md5 = md5;
    }

    public void setShituMessageAdapter(ShituMessageAdapter adapter) {
        shituMessageAdapter = adapter;
    }

    public void setMessageRecyclerView(RecyclerView recyclerView) {
        messageRecyclerView = recyclerView;
    }

    public List<DefaultBtn> getBtnList() {
        return btnList;
    }

    public void setIsLoading(boolean loading) {
        isLoading = loading;
    }

    private void onStyleClick(DefaultBtn btn) {
        int i = btnList.indexOf(btn);
        // The add button, or one without a bound style, sends the user back to the app's sort page
        // instead of requesting.
        if (btn.isAdd || i >= items.size()) {
            ClipBoardUtil.backApp(getContext(), "sort", 0, "");
            return;
        }
        if (isLoading || shituMessageAdapter == null) {
            return;
        }
        isLoading = true;
        btn.img.setVisibility(View.VISIBLE);
        String style = items.get(i).getString("title");
        // The new row is placed at the adapter's current index, which is also used for the insert
        // notice and the scroll.
        int index = shituMessageAdapter.getCurIndex();
        ShituMessage message = new ShituMessage(index, btn.style_id, btn.custom_id, style, "");
        message.setEmoji(items.get(i).getString("emoji"));
        shituMessageAdapter.getDataList().add(message);
        shituMessageAdapter.notifyItemInserted(index);
        if (messageRecyclerView != null) {
            messageRecyclerView.scrollToPosition(index);
        }
        // The network call must leave the main thread. The row and button are passed along so
        // request can update exactly them.
        new Thread(() -> request(btn, message, style)).start();
    }

    private void request(DefaultBtn btn, ShituMessage message, String style) {
        int httpCode;
        StringBuilder text = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            String time = String.valueOf(System.currentTimeMillis() / 1000);
            conn = (HttpURLConnection) new URL(mdata.getString("ai_url")).openConnection();
            conn.setRequestProperty("token", mdata.getString("token"));
            conn.setRequestProperty("time", time);
            conn.setRequestProperty("key", AbstractNineGridLayout.md5(time + mdata.getString("salt")));
            conn.setRequestProperty("app", "keyboard");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            // md5 is sent unencoded, while regions and style are URL-encoded.
            String params = "regions=" + URLEncoder.encode(regions_str, "UTF-8") + "&md5=" + md5
                    + "&style=" + URLEncoder.encode(style, "UTF-8") + "&style_id=" + btn.style_id
                    + "&custom_id=" + btn.custom_id + "&gender=" + mdata.getIntValue("gender");
            OutputStream os = conn.getOutputStream();
            os.write(params.getBytes("UTF-8"));
            os.close();
            httpCode = conn.getResponseCode();
            if (httpCode == HttpURLConnection.HTTP_OK) {
                Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
                // Each character posts the whole text so far, so the row is replaced, not
                // appended. For example, "你好" posts "你" and then "你好".
                for (int ch; (ch = reader.read()) != -1; ) {
                    text.append((char) ch);
                    String now = text.toString();
                    handler.post(() -> {
                        message.setContent(now);
                        shituMessageAdapter.updateMessage(message.getIndex(), message);
                    });
                }
                reader.close();
            }
        } catch (Exception e) {
            // 506 marks a local failure such as a connection error or a missing mdata, and goes
            // down the error branch below.
            httpCode = 506;
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        int code = httpCode;
        // Posted on the same main-thread handler after all streaming posts, so it runs after the
        // last partial update.
        handler.post(() -> {
            btn.img.setVisibility(View.GONE);
            isLoading = false;
            // 519 sends the user to log in and 522 to the VIP page. Both still fall through to the
            // error text below.
            if (code == 519) {
                ClipBoardUtil.backApp(getContext(), "login", 519, "");
            } else if (code == 522) {
                ClipBoardUtil.backApp(getContext(), "vip", 522, "体验次数已用完，请升级VIP享无限次数");
            }
            // A non-200 status or an empty reply overwrites the row with an error. A 522 gets the
            // VIP message instead.
            if (code != HttpURLConnection.HTTP_OK || text.length() == 0) {
                message.setContent(code == 522 ? "体验次数已用完，请升级VIP享无限次数" : "哎呀，发生了点问题，请重试一下呗");
                shituMessageAdapter.updateMessage(message.getIndex(), message);
                return;
            }
            if (maiCallback != null) {
                maiCallback.loadText(message);
            }
        });
    }

    /**
     * Every child is forced to exactly a third of the given width and height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChildren(MeasureSpec.makeMeasureSpec(width / 3, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height / 3, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child i goes in column i % 3 and row i / 3. For example, with w = 300, child 5 goes in
        // column 2, row 1, at left 600 and top h.
        int w = (r - l) / 3;
        int h = (b - t) / 3;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i % 3 * w, i / 3 * h, i % 3 * w + w, i / 3 * h + h);
        }
    }
}
