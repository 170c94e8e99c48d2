package com.melravel.floatkeyboard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melravel.app.ClipBoardUtil;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;

/**
 * The keyboard's page of up to nine reply styles (the shape of HuaShuAbstractNineGridLayout). A
 * style tap posts the message set by setNeedAiText and that style to ai_url with the signed
 * headers and hands the streamed reply on through loadText.
 */
public class AbstractNineGridLayout extends ViewGroup {
    private static final int MAX_CHILDREN_COUNT = 9;

    private int horizontalSpacing = 12;
    private int verticalSpacing = 12;
    private int itemWidth;
    private int itemHeight;
    private boolean isLoading = false;
    private String needAiText = "";
    private View parentView;
    private loadAiCallback maiCallback;

    public JSONObject mdata;

    public interface loadAiCallback {
        void loadText(String t);
        void clearText();
    }

    public void setLoadAiCallback(loadAiCallback maiCallback) {
        this.maiCallback = maiCallback;
    }

    public AbstractNineGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < MAX_CHILDREN_COUNT; i++) {
            DefaultBtn btn = new DefaultBtn(context);
            btn.setOnClickListener(v -> onStyleClick((DefaultBtn) v));
            addView(btn);
        }
    }

    public AbstractNineGridLayout(View view) {
        this(view.getContext(), null);
        parentView = view;
    }

    /** The message that the style taps answer; null counts as none. */
    public void setNeedAiText(String text) {
        needAiText = text == null ? "" : text;
    }

    /** Gives each button its style; buttons beyond the list stay the empty "➕" button. */
    public void setItemList(List<JSONObject> list) {
        for (int i = 0; i < list.size() && i < MAX_CHILDREN_COUNT; i++) {
            JSONObject item = list.get(i);
            DefaultBtn child = (DefaultBtn) getChildAt(i);
            child.style_id = item.optInt("style_id");
            child.custom_id = item.optInt("custom_id");
            child.isAdd = false;
            child.tv.setText(item.optString("emoji") + item.optString("title"));
        }
    }

    private void onStyleClick(DefaultBtn btn) {
        if (btn.isAdd) {
            ClipBoardUtil.backApp(getContext(), "style", 0, "");
            return;
        }
        if (isLoading) {
            return;
        }
        if (needAiText.isEmpty()) {
            showToast("请先粘贴TA说的话", 2000, null);
            return;
        }
        isLoading = true;
        btn.img.setVisibility(View.VISIBLE);
        if (maiCallback != null) {
            maiCallback.clearText();
        }
        String style = btn.tv.getText().toString().replaceAll("[^\\u0000-\\uFFFF]", "");
        String prompt = needAiText;
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int httpCode;
            StringBuilder content = new StringBuilder();
            HttpURLConnection conn = null;
            try {
                String time = String.valueOf(System.currentTimeMillis() / 1000);
                conn = (HttpURLConnection) new URL(mdata.optString("ai_url")).openConnection();
                conn.setRequestProperty("token", mdata.optString("token"));
                conn.setRequestProperty("time", time);
                conn.setRequestProperty("key", md5(time + mdata.optString("salt")));
                conn.setRequestProperty("app", "keyboard");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(60000);
                conn.setDoOutput(true);
                String postData = "prompt=" + URLEncoder.encode(prompt, "UTF-8") + "&style=" + URLEncoder.encode(style, "UTF-8")
                        + "&gender=" + mdata.optInt("gender", 1) + "&style_id=" + btn.style_id + "&custom_id=" + btn.custom_id;
                OutputStream os = conn.getOutputStream();
                os.write(postData.getBytes("UTF-8"));
                os.close();
                httpCode = conn.getResponseCode();
                if (httpCode == HttpURLConnection.HTTP_OK) {
                    Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
                    int ch;
                    while ((ch = reader.read()) != -1) {
                        String piece = String.valueOf((char) ch);
                        content.append(piece);
                        main.post(() -> {
                            if (maiCallback != null) {
                                maiCallback.loadText(piece);
                            }
                        });
                    }
                    reader.close();
                }
            } catch (Exception e) {
                httpCode = 506;
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            int code = httpCode;
            main.post(() -> finish(btn, code, content.toString()));
        }).start();
    }

    private void finish(DefaultBtn btn, int httpCode, String content) {
        btn.img.setVisibility(View.GONE);
        isLoading = false;
        if (httpCode == 522) {
            // 余额不足，转到会员页
            showToast("体验次数已用完，请升级VIP享无限次数", 500, () -> {
                if (parentView.findViewById(R.id.memberView) != null) {
                    parentView.findViewById(R.id.defaultView).setVisibility(View.GONE);
                    parentView.findViewById(R.id.memberView).setVisibility(View.VISIBLE);
                } else {
                    ClipBoardUtil.backApp(getContext(), "vip", 522, "体验次数已用完，请升级VIP享无限次数");
                }
            });
        } else if (httpCode == 519 || content.contains("还未登录") || content.contains("请重新登录App")) {
            // 登录状态失效，返回App重新登录
            showToast("您登录状态已失效，请重新登录哦", 3000,
                    () -> ClipBoardUtil.backApp(getContext(), "login", 519, ""));
        } else if (httpCode != HttpURLConnection.HTTP_OK) {
            showToast("哎呀，发生了点问题，请重试一下呗", 2000, null);
        }
    }

    private void showToast(String text, long delay, Runnable then) {
        TextView tx = parentView.findViewById(R.id.customToast);
        tx.setVisibility(View.VISIBLE);
        tx.setText(text);
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        postDelayed(() -> {
            tx.setVisibility(View.GONE);
            if (then != null) {
                then.run();
            }
        }, delay);
    }

    public static String md5(String string) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(string.getBytes())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        itemWidth = (widthSize - horizontalSpacing * 2) / 3;
        itemHeight = (heightSize - verticalSpacing * 2) / 3;
        measureChildren(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int row = i / 3;
            int column = i % 3;
            int left = column * (itemWidth + horizontalSpacing) + getPaddingLeft();
            int top = row * (itemHeight + verticalSpacing) + getPaddingTop();
            getChildAt(i).layout(left, top, left + itemWidth, top + itemHeight);
        }
    }
}
