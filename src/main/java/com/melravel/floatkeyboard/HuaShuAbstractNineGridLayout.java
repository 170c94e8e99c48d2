package com.melravel.floatkeyboard;

import com.melravel.app.ClipBoardUtil;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class HuaShuAbstractNineGridLayout extends ViewGroup {
    private static final int MAX_CHILDREN_COUNT = 9;

    private int horizontalSpacing = 12;
    private int verticalSpacing = 12;
    private Boolean isLoading = false;

    private String content = "";
    private int httpCode = HttpURLConnection.HTTP_OK;

    private Handler handler;

    public JSONObject mdata;


    private loadAiCallback maiCallback;
    public void setLoadAiCallback(loadAiCallback maiCallback) {
        this.maiCallback = maiCallback;
    }

    public interface loadAiCallback {
        void loadText(String t);
        void clearText();
    }



    private int itemWidth;
    private int itemHeight;
    private View parentView;

    public HuaShuAbstractNineGridLayout(Context context) {
        this(context, null);
    }

    public HuaShuAbstractNineGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HuaShuAbstractNineGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Initialize and add HuashuDefaultBtn instances as children
        init(context);
    }

    public HuaShuAbstractNineGridLayout(View view) {
        this(view.getContext());
        parentView = view;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        int visibleIndex = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final int row = visibleIndex / 3;// 行
            final int column = visibleIndex % 3;//列
            final int left = column * itemWidth + getPaddingLeft() + column * horizontalSpacing;
            final int top = row * itemHeight + getPaddingTop() + row * verticalSpacing;
            child.layout(left, top, left + itemWidth, top + itemHeight);
            if (++visibleIndex == MAX_CHILDREN_COUNT) {
                break;
            }
        }
    }

    private void init(Context context) {
        // Create and add HuashuDefaultBtn instances as child views
        for (int i = 0; i < MAX_CHILDREN_COUNT; i++) {
            HuashuDefaultBtn defaultBtn = new HuashuDefaultBtn(context);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            );
            defaultBtn.setLayoutParams(layoutParams);
            defaultBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setAlpha(0.5f);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1.0f);
                        }
                    }, 100);
                    HuashuDefaultBtn huashuDefaultBtn = (HuashuDefaultBtn)v;
                    if (huashuDefaultBtn.tv.getText().toString().isEmpty() == false && isLoading == false )
                    {
                        isLoading = true;
                        String originalText = huashuDefaultBtn.tv.getText().toString();
                        String target = originalText.replaceAll("[^\\u0000-\\uFFFF]", ""); //过滤表情
                        huashuDefaultBtn.tv.setText(target);
                        huashuDefaultBtn.img.setVisibility(View.VISIBLE);
                        maiCallback.clearText();
                        //插入内容
                        loadData(target, huashuDefaultBtn, originalText);
                    }
                }
            });
            addView(defaultBtn);

        }
    }
    private void loadData(String prompt, HuashuDefaultBtn btn, String originalText) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                btn.tv.setText(originalText);
                btn.img.setVisibility(View.GONE);
                isLoading = false;


                if (httpCode == 522) {
                    //余额不足，转到会员插立即升级
                    TextView tx = parentView.findViewById(R.id.customToast);
                    tx.setVisibility(View.VISIBLE);
                    tx.setText("体验次数已用完，请升级VIP享无限次数");
                    Toast.makeText(btn.getContext(), "体验次数已用完，请升级VIP享无限次数", Toast.LENGTH_SHORT).show();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tx.setVisibility(View.GONE);
                            if (parentView.findViewById(R.id.memberView) != null) {
                                parentView.findViewById(R.id.defaultView).setVisibility(View.GONE);
                                parentView.findViewById(R.id.memberView).setVisibility(View.VISIBLE);
                            }else{
                                ClipBoardUtil.backApp(parentView.getContext(),"vip", 522, "体验次数已用完，请升级VIP享无限次数");
                            }
                        }
                    }, 500);

                }

                if (httpCode == 519 || content.indexOf("还未登录") >= 0 || content.indexOf("请重新登录App") >= 0) {
                    //登录状态失效，返回App重新登录
                    TextView tx = parentView.findViewById(R.id.customToast);
                    tx.setVisibility(View.VISIBLE);
                    tx.setText("您登录状态已失效，请重新登录哦");
                    Toast.makeText(btn.getContext(), "您登录状态已失效，请重新登录哦", Toast.LENGTH_SHORT).show();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tx.setVisibility(View.GONE);
                            ClipBoardUtil.backApp(parentView.getContext(),"login", 519, "");
                        }
                    }, 3000);
                }

                if (httpCode != HttpURLConnection.HTTP_OK && httpCode != 522 && httpCode != 519) {
                    //报错了
                    TextView tx = parentView.findViewById(R.id.customToast);
                    tx.setVisibility(View.VISIBLE);
                    tx.setText("哎呀，发生了点问题，请重试一下呗");
                    Toast.makeText(btn.getContext(), "哎呀，发生了点问题，请重试一下呗", Toast.LENGTH_SHORT).show();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tx.setVisibility(View.GONE);
                        }
                    }, 2000);
                }

            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                httpCode = HttpURLConnection.HTTP_OK;
                String token = mdata.optString("token");
                content = "";

                String salt = mdata.optString("salt");
                int styleId = btn.style_id;
                String url = mdata.optString("ai_huashu_gen_url");
                if (url == null || url.isEmpty()) {
                    url = "https://service.example/Api/TalkAi/ai_huashu";
                }

                HttpURLConnection conn = null;

                try {
                    String encodedPrompt = URLEncoder.encode(prompt, "UTF-8");
                    String postData = "prompt=" + encodedPrompt + "&style=" + encodedPrompt + "&style_id=" + styleId;
                    URL url1 = new URL(url);
                    String protocol = url1.getProtocol();
                    if (protocol.toLowerCase().equals("https")) {
                        conn = (HttpsURLConnection) url1.openConnection();
                    } else {
                        conn = (HttpURLConnection) url1.openConnection();
                    }

                    String time = String.valueOf(System.currentTimeMillis() / 1000);
                    String key = md5(time + salt);

                    // Set request headers
                    conn.setRequestProperty("token", token);
                    conn.setRequestProperty("time", time);
                    conn.setRequestProperty("key", key);
                    conn.setRequestProperty("app", "keyboard");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(60000);
                    conn.setDoOutput(true);

                    OutputStream os = conn.getOutputStream();
                    os.write(postData.getBytes("UTF-8"));
                    os.flush();
                    os.close();

                    httpCode = conn.getResponseCode();

                    if (httpCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        int chrData;

                        while ((chrData = reader.read()) != -1) {
                            content+=String.valueOf((char) chrData);
                            if (maiCallback != null) {
                                maiCallback.loadText(String.valueOf((char) chrData));
                            }
                        }
                        reader.close();
                    }
                } catch (Exception e) {
                    httpCode = 506; //app 错误
                    e.printStackTrace();
                } finally {
                    Message message = Message.obtain();
                    handler.sendMessage(message);

                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }


    public static String md5(String string) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
            StringBuilder hexString = new StringBuilder();

            for (byte b : hash) {
                hexString.append(String.format("%02x", b));
            }

            return hexString.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //宽度定了，层高度也就定了
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        final int count = getChildCount();

        //item尺寸
        itemWidth = (widthSize - horizontalSpacing * 2) / 3-4;
        itemHeight = (heightSize - verticalSpacing * 2) / 3;
        //测量每一个item
        measureChildren(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));

        if (mode == MeasureSpec.EXACTLY) {
            //如果你设置精确值就使用你的
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            //计算层高度
            int rowCount = (Math.min(count, MAX_CHILDREN_COUNT) - 1) / 3 + 1;
            int height = rowCount * (itemHeight + verticalSpacing) - verticalSpacing + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(widthSize, height);
        }
    }

    //为每个按钮设置文字和样式id
    public void setItemList(List<JSONObject> list){
        for (int i = 0; i < list.size(); i++) {
            JSONObject item = list.get(i);
            HuashuDefaultBtn child = (HuashuDefaultBtn) getChildAt(i);
            String emoji = item.optString("emoji");
            String title = item.optString("title");
            String text = emoji + title;
            try {
                child.style_id = item.optInt("id");
                child.custom_id = 0;
            }catch (Exception e){
            }

            child.tv.setText(text);
        }
    }
}
