package com.melravel.app;

import com.melravel.floatkeyboard.DefaultBtn;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.anim.DefaultAnimator;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.taobao.weex.bridge.JSCallback;

import io.noties.markwon.Markwon;
import io.noties.markwon.html.HtmlPlugin;

import java.util.ArrayList;
import java.util.List;

public class ShituFloat {

    /**
     * Static context, set only on the first getInstance call; every overlay, dialog and
     * SharedPreferences read below uses it.
     */
    private static Context mContext;
    /**
     * EasyFloat tag of the main window, built from the package name so each host package gets its
     * own tags.
     */
    public static String tag = "";
    private static String tag_deep = "";
    private View mainView;
    private View deepView;
    private View memberView;
    private View manageStyleView;
    private View adView;
    public JSONObject initData;

    /**
     * Static callback; a later getInstance call with a non-null callback replaces it, and a null
     * callback leaves the previous one in place.
     */
    private static JSCallback Callback;
    private String Token = "";
    private String search_url = "";
    private int gender = 1;
    private Boolean enableAi = true;
    private static ShituFloat instance;
    private Boolean useFloatKeyboard = true;
    /**
     * Volatile so a show() on another thread sees the flag; it becomes true only after
     * init(JSONObject) has copied a non-null config.
     */
    private volatile boolean initialized = false;
    private String ai_url = "";
    private String salt = "";
    private int member = 0;
    /**
     * Filled from the optional close_screen_privacy key; falls back to false when that value
     * cannot be read as a boolean.
     */
    private static boolean isCloseScreenPrivacy;
    private ShituStyleAdapter shituStyleAdapter;
    private RecyclerView messageRecyclerView;
    private ViewPager styleViewPager;
    private String screenPath = "";
    private String screenBase64 = "";
    /**
     * Screenshot passed in before show(); initView puts it into the preview image only when it is
     * non-null.
     */
    private Bitmap screenBitmap;
    private int width;
    private int height;
    private static String tag_member = "";
    public static int optionIndex;
    private ShituMessageAdapter shituMessageAdapter;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the instance, and the
     * delayed tasks posted through it run there.
     */
    Handler handler = new Handler();
    private Context getContext() {
        return mContext;
    }
    public void setPicPath(String picPath) {
        screenPath = picPath;
    }
    public void setPicBase64(String picBase64) {
        screenBase64 = picBase64;
    }
    public void setPicBitmap(Bitmap bitmap) {
        screenBitmap = bitmap;
    }
    public void setWidth(int width) {
        this.width = width;
    }
    public void setHeight(int height) {
        this.height = height;
    }
    /**
     * Re-entry guard for copyText2, so a second tap during the 100 ms delay is ignored until the
     * first copy finishes.
     */
    private boolean copyIng = false;
    private JSONArray alist;
    /**
     * Regions from the last analysis; analysisEnd treats null here as a failed parse, and each
     * reply event sends them along.
     */
    private JSONArray regions;
    private JSONArray alist2;
    static Markwon markwon;
    private ShituDeepSeek shituDeepSeek;
    /**
     * Backing list for the message adapter; initAnswer wraps it in a new adapter on each main
     * window and clears the adapter's data.
     */
    List<ShituMessage> messages = new ArrayList<>();
    TextView deepContentView;
    TextView reasonContentView;
    private Button deepButton;
    /**
     * Streamed answer and reasoning text; a non-empty deepContent makes initDeepView redraw the
     * stored text instead of asking for a new run.
     */
    String deepContent = "";
    String reasonContent = "";
    /**
     * True between the stream's connect event and its done, error or try_again event.
     */
    boolean is_deeping = false;
    View deepLine;

    // 私有构造函数
    private ShituFloat() {

    }

    /**
     * Builds the singleton lazily; context, tags and the Markdown renderer are set only on the
     * first call, so a context passed later is ignored. With package name a.b the main tag becomes
     * a.bshitu_float.
     */
    public static ShituFloat getInstance(Context context, JSCallback callback) {

        if (instance == null) {
            String packageName = context.getPackageName();
            instance = new ShituFloat();
            mContext = context;
            tag = packageName + "shitu_float";
            tag_deep = packageName + "shitu_deep_float";
            tag_member = packageName + "shitu_member_float";

            // Renders Markdown plus inline HTML into the deep-answer TextView.
            markwon = Markwon.builder(mContext).usePlugin(HtmlPlugin.create()).build();
        }



        if(callback != null)
        {
            Callback = callback;
        }
        return instance;
    }

    /**
     * Prompt for the deep analysis, stored by setAnalysisResult and handed to ShituDeepSeek before
     * each request.
     */
    private String deep_prompt;

    /**
     * Reads the JSON string under key value in the data preferences. A missing or blank value
     * leaves initialized false, so the next show() tries again; a parse error is logged and
     * dropped.
     */
    public synchronized void init() {
        Context context = mContext;
        if (context == null) {
            Log.e("LiaorenShituFloat", "init skipped: context is null");
            return;
        }
        android.content.SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        String jsonStr = sp.getString("value", null);
        if (jsonStr == null || jsonStr.trim().isEmpty()) {
            Log.w("LiaorenShituFloat", "init skipped: persisted config is empty");
            return;
        }
        try {
            JSONObject data = JSONObject.parseObject(jsonStr);
            init(data);
        } catch (Throwable e) {
            Log.e("LiaorenShituFloat", "parse persisted config failed", e);
        }
    }

    /**
     * Copies settings from the config. token, ai_url, search_url and styles are always
     * overwritten, even with null when the key is absent, while the optional keys keep their
     * previous values when missing.
     */
    public synchronized void  init(JSONObject config) {
        if (config == null) {
            Log.w("LiaorenShituFloat", "init skipped: options are null");
            return;
        }
        initData = config;
        Token = config.getString("token");
        ai_url = config.getString("ai_url");
        search_url = config.getString("search_url");
        alist = config.getJSONArray("styles");
        if (config.containsKey("enableAi")) {
            enableAi = config.getBoolean("enableAi");
        }
        if (config.containsKey("useFloatKeyboard")) {
            useFloatKeyboard = config.getBoolean("useFloatKeyboard");
        }
        if (config.containsKey("salt")) {
            salt = config.getString("salt");
        }
        if (config.containsKey("gender")) {
            gender = config.getInteger("gender");
        }
        if (config.containsKey("member")) {
            member = config.getInteger("member");
        }
        // This key alone is guarded, so an unreadable value resets the flag to false instead of
        // aborting init.
        try
        {
            if (config.containsKey("close_screen_privacy")) {
                isCloseScreenPrivacy = config.getBoolean("close_screen_privacy");
            }
        }catch (Exception e)
        {
            isCloseScreenPrivacy = false;
        }
        initialized = true;
    }

    /**
     * Loads the stored config if needed, then opens the main overlay at full width and height with
     * dragging off. The BOTTOM side pattern makes getAnimator slide the window up from below, and
     * initView runs once the layout is inflated.
     */
    public void show() {
        if (!initialized) {
            init();
        }
        EasyFloat.with(mContext).setAnimator(getAnimator()).setShowPattern(ShowPattern.ALL_TIME).hasEditText(true).setTag(tag).setMatchParent(true, true).setSidePattern(SidePattern.BOTTOM).setGravity(Gravity.TOP).setDragEnable(false).setLayoutChangedGravity(Gravity.END)
                .setLayout(R.layout.melravel_shitu, view -> {
                    // Lets the overlay content lay out behind the status bar.
                    view.getRootView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    );

                    // 使用 GestureDetector 识别右滑手势
                    GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
                        private static final int MIN_DISTANCE = 100; // 最小滑动距离
                        private static final int MIN_VELOCITY = 100; // 最小滑动速度

                        // Counts a fling as a right swipe when horizontal travel dominates,
                        // exceeds 100 px to the right and the horizontal speed exceeds 100.
                        // Example: dx 150, dy 40, vx 800 is detected; like close_btn it stops
                        // the analysis and dismisses the window.
                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                            float distanceX = e2.getX() - e1.getX();
                            float distanceY = e2.getY() - e1.getY();

                            // 判断是否为右滑（水平方向滑动，右滑的条件）
                            if (Math.abs(distanceX) > Math.abs(distanceY) && distanceX > MIN_DISTANCE && Math.abs(velocityX) > MIN_VELOCITY) {
                                Log.d("FloatGesture", "右滑 detected");
                                ShituAnalysis.getInstance(mContext, initData).stop();
                                EasyFloat.dismiss(tag);
                                return true;
                            }
                            return false;
                        }
                    });

                    // Hands every touch on the root to the detector; a false result lets the event
                    // continue to child views.
                    view.setOnTouchListener((v, event) -> {
                        // 处理触摸事件
                        return gestureDetector.onTouchEvent(event);  // 返回true表示事件已处理，false则继续传递
                    });
                    initView(view);
                }).show();
    }



    /**
     * Enter animation for BOTTOM windows moves translationY from the view's height to 0 over 300
     * ms. The exit override covers only TOP; every window that uses this animator is BOTTOM, so
     * exit falls to the library default.
     */
    public DefaultAnimator getAnimator() {


        return new DefaultAnimator() {
            @Override
            public Animator enterAnim(View targetView, WindowManager.LayoutParams wmLayoutParams, WindowManager mWindowManager, SidePattern sidePattern) {
                // 这个表示的是出现时的动画
                if (sidePattern == SidePattern.BOTTOM) {

                    // Height is read when the animation starts; an unmeasured view reports 0 and
                    // the window appears without travel.
                    ObjectAnimator bottomAnimator = ObjectAnimator.ofFloat(targetView, "translationY", targetView.getHeight(), 0f);
                    bottomAnimator.setDuration(300);
                    return bottomAnimator;
                }
                return super.enterAnim(targetView, wmLayoutParams, mWindowManager, sidePattern);
            }
            @Override
            public Animator exitAnim(View targetView, WindowManager.LayoutParams wmLayoutParams, WindowManager mWindowManager, SidePattern sidePattern) {
                // 这个表示的是消失时的动画
                if (sidePattern == SidePattern.TOP) {
                    ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(targetView, "translationY", 0f, -targetView.getHeight());
                    hideAnimator.setDuration(300);
                    return hideAnimator;
                }
                return super.exitAnim(targetView, wmLayoutParams, mWindowManager, sidePattern);
            }
        };
    }

    /**
     * Opens the deep-analysis overlay under its own tag, so it can be dismissed apart from the
     * main window.
     */
    public void show_deep()
    {
        EasyFloat.with(mContext).setAnimator(getAnimator()).setShowPattern(ShowPattern.ALL_TIME).hasEditText(true).setTag(tag_deep).setMatchParent(true, true).setSidePattern(SidePattern.BOTTOM).setGravity(Gravity.TOP).setDragEnable(false).setLayoutChangedGravity(Gravity.END)
                .setLayout(R.layout.melravel_shitu_deep, view -> {
                    initDeepView(view);
                }).show();
    }

    /**
     * Caches the deep window's views, which the stream callback from initView later updates. Needs
     * initView to have run first, because shituDeepSeek is created there. It redraws cached text
     * when a run already produced an answer; otherwise it clears the views and starts a new
     * request.
     */
    public void initDeepView(View view)
    {
        deepView = view;
        deepContentView = deepView.findViewById(R.id.deep_content);
        reasonContentView = deepView.findViewById(R.id.reason_content);
        deepLine = deepView.findViewById(R.id.deep_line);
        deepAreaView = deepView.findViewById(R.id.deep_area);
        deepContentView.setVisibility(View.GONE);
        deepLine.setVisibility(View.GONE);
        reasonContentView.setVisibility(View.GONE);
        deepAreaView.setVisibility(View.VISIBLE);

        ImageView loadingAnimation = deepView.findViewById(R.id.deep_loading_animation);
        // The application context keeps the GIF load from being tied to the overlay view's
        // context.
        Glide.with(mContext.getApplicationContext())
                .asGif()
                .load(R.drawable.shitu_text_loading)
                .into(loadingAnimation);



        deepView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EasyFloat.dismiss(tag_deep);
            }
        });

        // Tapping the answer dims it to half alpha for 100 ms as press feedback, then copies the
        // rendered text, not the raw Markdown.
        deepContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setAlpha(0.5f);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setAlpha(1.0f);
                    }
                }, 100);

                copyText(view.getContext(), deepContentView.getText().toString(), tag_deep);
            }
        });
        reasonContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setAlpha(0.5f);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setAlpha(1.0f);
                    }
                }, 100);

                copyText(view.getContext(), reasonContentView.getText().toString(), tag_deep);
            }
        });




        // A previous stream in this main window already filled the buffers, so everything is shown
        // at once and the loading GIF is hidden.
        if(!"".equals(deepContent))
        {

            reasonContentView.setText(reasonContent);
            deepLine.setVisibility(View.VISIBLE);
            reasonContentView.setVisibility(View.VISIBLE);
            deepContentView.setVisibility(View.VISIBLE);

            markwon.setMarkdown(deepContentView, deepContent);
            deepAreaView.requestLayout();

            //滚动到最底层
            deepAreaView.fullScroll(View.FOCUS_DOWN);

            loadingAnimation.setVisibility(View.GONE);
        }
        else
        {
            deepContentView.setText("");
            reasonContentView.setText("");
            loadingAnimation.setVisibility(View.VISIBLE);

            // The prompt is set again here because setAnalysisResult usually runs after initView
            // created ShituDeepSeek.
            shituDeepSeek.setDeepPrompt(deep_prompt);
            shituDeepSeek.get();
        }
    }
    private ArrayList<Membership> memberships;
    /**
     * Wires the main window: the close button, the loading GIF and scan line, the style pager and
     * reply list, the deep stream callback, and a delayed start of the balance query and
     * screenshot analysis. The setPic*, setWidth and setHeight calls must come before show(),
     * because the values are read here and in the delayed task.
     */
    public void initView(View view) {

        mainView = view.findViewById(R.id.floating_container);
        mainView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            // Closing stops the running analysis and dismisses only the main window; an open deep
            // or member window stays.
            @Override
            public void onClick(View view) {
                ShituAnalysis shituAnalysis = ShituAnalysis.getInstance(mContext, initData);
                shituAnalysis.stop();
                EasyFloat.dismiss(tag);

            }
        });

        mainView.findViewById(R.id.shitu_jiexi_loading).setVisibility(View.VISIBLE);

        // AnimatedImageDrawable exists only from API 28, so older devices show the loading block
        // without the animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageView shitu_jiexi_loading_gif = mainView.findViewById(R.id.shitu_jiexi_loading_gif);

            shitu_jiexi_loading_gif.setVisibility(View.VISIBLE);
            Drawable drawable = mContext.getResources().getDrawable(R.drawable.shitu_chidoudou, null);
            if (drawable instanceof AnimatedImageDrawable) {
                AnimatedImageDrawable animatedImageDrawable = (AnimatedImageDrawable) drawable;
                shitu_jiexi_loading_gif.setImageDrawable(animatedImageDrawable);
                animatedImageDrawable.start();
            }
        }
        // Starts the scan line after 100 ms; startScanAnimation posts again so the preview height
        // is measured by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScanAnimation();
            }
        }, 100);


        ImageView imageView = mainView.findViewById(R.id.image_preview);
        if(screenBitmap!=null)
        {
            imageView.setImageBitmap(screenBitmap);
        }
        // initStyle must run before analysisEnd, which reads shituStyleAdapter; initAnswer creates
        // the adapter that setNeedParam receives later.
        initStyle();
        initAnswer();
        TextView balanceView = mainView.findViewById(R.id.balance_num);
        deepButton = mainView.findViewById(R.id.deep_button);
        // Passes the current deep_prompt, which may still belong to an earlier analysis;
        // initDeepView sets the fresh one before requesting.
        shituDeepSeek = ShituDeepSeek.getInstance(mContext, initData,mainView, deep_prompt);



        // Clearing the buffers makes the first deep window opened for this screenshot start a new
        // stream instead of showing the old answer.
        deepContent = "";
        reasonContent = "";

        adView = mainView.findViewById(R.id.image_ad);

        // Hidden at first; the view is handed to ShituBalance below, and its click opens the
        // membership window.
        adView.setVisibility(View.GONE);

        manageStyleView = mainView.findViewById(R.id.manage_text);
        manageStyleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setAlpha(0.5f);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setAlpha(1.0f);
                    }
                }, 100);

                // Closes the main window and calls ClipBoardUtil.backApp with action sort.
                EasyFloat.dismiss(tag);
                ClipBoardUtil.backApp(mContext, "sort",0,"");
            }
        });
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setAlpha(0.5f);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setAlpha(1.0f);
                    }
                }, 100);
                show_member();

            }
        });


        deepButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                show_deep();
            }
        });

        // Receives one JSON message per chunk with fields event, word and is_reason. connect
        // resets the buffers, msg appends the word to the reasoning or answer buffer, and done
        // sends the whole result on. A message without is_reason fails unboxing and is dropped by
        // the catch.
        shituDeepSeek.setLoadAiCallback(new ShituDeepSeek.loadAiCallback() {
            @Override
            public void loadText(String data) {

                try {
                        System.out.println("接收到完整 JSON: " + data);
                        // 解析每一条消息
                        JSONObject messageObject = JSONObject.parseObject(data);
                        String event = messageObject.getString("event");
                        String content = messageObject.getString("word");
                        boolean is_reason = messageObject.getBoolean("is_reason");

                        if("connect".equals(event))
                        {
                            reasonContent = "";
                            deepContent = "";
                            is_deeping = true;
                        }


                        if("error".equals(event))
                        {
                            is_deeping = false;
                        }

                        if("msg".equals(event))
                        {
                            if(is_reason)
                            {
                                // Each chunk is appended and the whole buffer redrawn: chunks A
                                // then B show A, then AB.
                                reasonContent += content;

                                // The view update is posted so it runs on the UI thread, whatever
                                // thread delivers the chunk.
                                reasonContentView.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        reasonContentView.setVisibility(View.VISIBLE);
                                        reasonContentView.setText(reasonContent);
                                        deepAreaView.requestLayout();
                                        deepAreaView.fullScroll(View.FOCUS_DOWN);

                                    }
                                });
                            }
                            else
                            {
                                deepContent += content;

                                reasonContentView.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        deepLine.setVisibility(View.VISIBLE);
                                        deepContentView.setVisibility(View.VISIBLE);
                                        // The full answer is re-rendered as Markdown on each
                                        // chunk, so partial syntax fixes itself as more text
                                        // arrives.
                                        markwon.setMarkdown(deepContentView, deepContent);

                                        deepAreaView.requestLayout();
                                        deepAreaView.fullScroll(View.FOCUS_DOWN);

                                    }
                                });

                            }
                        }

                        if("try_again".equals(event))
                        {
                            is_deeping = false;
                        }

                        if("done".equals(event))
                        {
                            is_deeping = false;
                            // Sends the finished answer, reasoning and screenshot path as a
                            // shitu_deep_event JSON string.
                            JSONObject msg = new JSONObject();
                            msg.put("deep_answer", deepContent);
                            msg.put("deep_reason_answer", reasonContent);
                            msg.put("file_path", screenPath);
                            String msgStr = msg.toJSONString();
                            FloatKeyboard.getInstance(mContext, null).sendEvent("shitu_deep_event", 0, msgStr);
                            
                            reasonContentView.post(new Runnable() {
                                @Override
                                public void run() {
                                    deepView.findViewById(R.id.deep_loading_animation).setVisibility(View.GONE);

                                    Toast.makeText(mContext, "深度分析完成", Toast.LENGTH_SHORT).show();

                                }
                            });
                            
                        }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void clearText() {

            }
        });



        // After 10 ms, queries the balance only for non-members (member 0 or below), then starts
        // the screenshot analysis with the stored image data and size.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(member <= 0) {
                    ShituBalance shituBalance = ShituBalance.getInstance(mContext, initData, balanceView, adView);
                    shituBalance.get();
                }

                ShituAnalysis shituAnalysis = ShituAnalysis.getInstance(mContext, initData);

                shituAnalysis.analysis(screenBase64, screenPath, width, height);
            }
        }, 10);


        // The page dots stay hidden until analysisEnd shows the style pager.
        LinearLayout layout = mainView.findViewById(R.id.shituIndicatorLayout);

        layout.setVisibility(View.GONE);

    }
    private String regions_str = "";
    private String md5 = "";
    /**
     * Stores the analysis output that analysisEnd reads; call it before analysisEnd, since null
     * regions or a null prompt there mean failure.
     */
    public void setAnalysisResult(JSONArray regions, String deep_prompt,String regions_str,String md5){
        this.regions = regions;
        this.md5 = md5;
        this.regions_str = regions_str;
        this.deep_prompt = deep_prompt;
    }

    /**
     * Shows the error as a system overlay dialog, which needs no activity window. Confirming
     * closes the main window; cancelling leaves it open.
     */
    public void analysisError(String msg)
    {
        mainView.findViewById(R.id.shitu_jiexi_loading).setVisibility(View.GONE);
        AlertDialog alertDialog =  new AlertDialog.Builder(mContext)
                .setTitle("AI识图失败")
                .setMessage(msg)
                .setPositiveButton("我知道了",(dialog, which) -> {
                   EasyFloat.dismiss(tag);
                })//设置确定按钮和监听事件
                .setNegativeButton("取消",null)//设置取消按钮和监听事件
                .create();
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        alertDialog.show();
    }

    /**
     * Ends the loading state and sizes the image area to 500 px, then reveals the replies, pager
     * and dots. Without regions or a prompt it shows a toast and shrinks the image to 300 px. On
     * success it clicks the first style page's buttons to generate replies and shows the deep
     * button.
     */
    public void analysisEnd()
    {
        //取消loading 动画,
        mainView.findViewById(R.id.shitu_jiexi_loading).setVisibility(View.GONE);

        //改变 shitu_image 高度为500
        View shitu_image_View = mainView.findViewById(R.id.shitu_image);
        ViewGroup.LayoutParams tParams = shitu_image_View.getLayoutParams();
        tParams.height = 500;
        shitu_image_View.setLayoutParams(tParams);

        //显示 shitu_replay_text
        mainView.findViewById(R.id.shitu_replay_text).setVisibility(View.VISIBLE);
        //显示 shitu_menu
        mainView.findViewById(R.id.shituViewPage).setVisibility(View.VISIBLE);
        //显示 shitu_messages
        mainView.findViewById(R.id.shitu_messages).setVisibility(View.VISIBLE);
        //显示 shituIndicatorLayout
        LinearLayout layout = mainView.findViewById(R.id.shituIndicatorLayout);
        layout.setVisibility(View.VISIBLE);


        stopScanAnimation();




        mainView.requestLayout();

        if(regions == null || deep_prompt == null)
        {
            toastX("解析失败，请确认是否是聊天截图。");
            ViewGroup.LayoutParams tParams2 = shitu_image_View.getLayoutParams();
            tParams2.height = 300;
            shitu_image_View.setLayoutParams(tParams2);
            mainView.requestLayout();
            return;
        }

        //我要触发敲定 接口,自动添加3个选项
        ShituStyleLayout shituStyleLayout = shituStyleAdapter.getPageLayouts().get(0);
        shituStyleAdapter.setNeedParam(regions_str,md5,shituMessageAdapter,messageRecyclerView);
        List<DefaultBtn> shituBtnList = shituStyleLayout.getBtnList();
               // Clicks at most the first three buttons (indexes 0 to 2); a page with two buttons
               // gets both clicked. isAdd is cleared and loading reset before each click.
               for (int i = 0;i < shituBtnList.size();i++)
               {
                   //循环3次就行了
                   if(i <= 2)
                   {
                       DefaultBtn btn = shituBtnList.get(i);
                       btn.isAdd = false;
                       shituStyleLayout.setIsLoading(false);
                       btn.callOnClick();

                   }else{
                       break;
                   }
               }

        deepButton.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a vertical list over messages and empties any leftover data, so each main window
     * starts with no replies.
     */
    public void initAnswer() {

        messageRecyclerView = mainView.findViewById(R.id.shitu_messages);


        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        messageRecyclerView.setLayoutManager(layoutManager);
        shituMessageAdapter = new ShituMessageAdapter(messages);

        if (shituMessageAdapter.getDataList() != null && shituMessageAdapter.getDataList().size() > 0)
        {
            shituMessageAdapter.getDataList().clear();
            shituMessageAdapter.notifyDataSetChanged();
        }

        messageRecyclerView.setAdapter(shituMessageAdapter);
    }


    /**
     * Attaches the style pager and keeps the dots in sync with the selected page. Each time the
     * adapter reports a new reply, the entire reply list is sent on, not just the new one.
     */
    public void initStyle() {
        shituStyleAdapter = new ShituStyleAdapter( initData,mainView);
        styleViewPager = mainView.findViewById(R.id.shituViewPage);
        styleViewPager.setAdapter(shituStyleAdapter);

        // 设置回调来处理页面变化
        shituStyleAdapter.setPageIndicatorCallback(new ShituStyleAdapter.PageIndicatorCallback() {
            @Override
            public void onPageChanged(int position, int totalPages) {
                updateIndicators(position, totalPages);
            }
        });

        styleViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Page changes go through the adapter's callback, which ends in updateIndicators.
                shituStyleAdapter.pageIndicatorCallback.onPageChanged(position, shituStyleAdapter.getCount());
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // 初始化 Indicators
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateIndicators(0, shituStyleAdapter.getCount());
            }
        }, 500);


        shituStyleAdapter.setLoadAiCallback(new ShituStyleAdapter.loadAiCallback() {
            @Override
            public void loadText(ShituMessage shituMessage) {
                //把 shituMessageAdapter.getDataList() 的 getContent 放到一个list中
                try
                {
                    List<ShituMessage> dataList = shituMessageAdapter.getDataList();
                    // An empty or missing list sends nothing; otherwise only replies with
                    // non-empty text go out, each with its emoji and style, together with regions
                    // and the screenshot path.
                    if(dataList == null)
                    {
                        return;
                    }
                    if(dataList.size() == 0)
                    {
                        return;
                    }
                    List<JSONObject> contentList = new ArrayList<>();
                    for (ShituMessage shituMessage1 : dataList) {
                        if(shituMessage1.getContent() != null && !"".equals(shituMessage1.getContent()))
                        {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("text", shituMessage1.getContent());
                            jsonObject.put("emoji", shituMessage1.getEmoji());
                            jsonObject.put("style", shituMessage1.getStyle());
                            contentList.add(jsonObject);
                        }
                    }
                    JSONObject msg = new JSONObject();
                    msg.put("msg_list", contentList);
                    msg.put("regions", regions);
                    msg.put("file_path", screenPath);
                    String msgStr = JSONObject.toJSONString(msg);

                    FloatKeyboard.getInstance(mContext, null).sendEvent("shitu_huifu_event", 0, msgStr);
                }catch (Exception e)
                {

                }

            }

            @Override
            public void clearText() {
            }
        });
    }

    /**
     * Rebuilds the dots from scratch: one 12 x 12 px oval per page with 8 px side margins, purple
     * for the selected page. Position 1 of 3 gives grey, purple, grey; zero pages leave the layout
     * empty.
     */
    private void updateIndicators(int selectedPosition, int totalPages) {
        LinearLayout indicatorLayout = mainView.findViewById(R.id.shituIndicatorLayout);
        if (indicatorLayout == null) {
            return;
        }

        // 清空现有视图
        indicatorLayout.removeAllViews();

        // 添加圆点指示器
        for (int i = 0; i < totalPages; i++) {
            View dot = new View(mContext);
            int selectedColor = mContext.getColor(R.color.purple_500);
            int unselectedColor = mContext.getColor(R.color.grep);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(i == selectedPosition ? selectedColor : unselectedColor);

            dot.setBackground(drawable);

            // 设置宽度、高度和间距
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12, 12);
            params.setMargins(8, 0, 8, 0); // 设置每个圆点之间的间距
            dot.setLayoutParams(params);

            // 添加到布局
            indicatorLayout.addView(dot);
        }
    }


    /**
     * Reads the ro.miui.ui.version.name system property; a non-empty value means true.
     */
    private static boolean isMIUI() {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    /**
     * Calls the hidden android.os.SystemProperties.get through reflection; any reflection failure
     * returns an empty string.
     */
    private static String getSystemProperty(String propName) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            return (String) systemProperties.getMethod("get", String.class).invoke(null, propName);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Strips one leading and one trailing double quote, so "hi" in quotes becomes hi. The write
     * goes through ClipboardServiceHelper between EasyFloat.update and update2 on the given tag. A
     * failed write opens an overlay dialog that leads to the app's permission settings.
     */
    public void copyText(Context context, String str, String float_tag)
    {
        String copyStr = str.replaceAll("^\"|\"$", "");


        EasyFloat.update(float_tag);



        ClipboardServiceHelper.writeClipboard(mContext, copyStr, new ClipboardServiceHelper.ClipboardWriteCallback(){
            @Override
            public void onClipboardWriteError() {
                EasyFloat.update2(float_tag);

                AlertDialog alertDialog =  new AlertDialog.Builder(context)
                        .setTitle("开启粘贴板读写权限")
                        .setMessage("您的权限设置错误，请前往：\n权限管理 → 其他权限 → 读取粘贴板/写入粘贴板 → 勾选始终允许")
                        .setPositiveButton("立即前往",(dialog, which) -> {
                            FloatKeyboard fk = FloatKeyboard.getInstance(mContext,null);
                            fk.openAppSetting();
                        })//设置确定按钮和监听事件
                        .setNegativeButton("取消",null)//设置取消按钮和监听事件
                        .create();
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                alertDialog.show();
            }

            @Override
            public void onClipboardWriteSuccess() {

                EasyFloat.update2(float_tag);

                toastX("复制成功");
            }
        });
        // The guard is cleared right after the write is started, not in the callbacks.
        copyIng = false;
    }

    /**
     * Copies through ClipboardManager on the main looper after 100 ms, with the float view first
     * set to immersive full screen. copyIng blocks repeat calls until the finally block resets it.
     * A null string ends early with a toast.
     */
    public void copyText2(Context context, String str, String float_tag)
    {

        if (copyIng) return;

        copyIng = true;
        if(str == null)
        {
            Log.e("##", "null");
            toastX("复制失败，没有内容可以复制");
            copyIng = false;
            return;
        }

        String copyStr = str.replaceAll("^\"|\"$", "");
        Log.e("##", "null   " + str);
        EasyFloat.update(float_tag);
        final View float1 = EasyFloat.getFloatView(float_tag);
        float1.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {

            try{
                EasyFloat.update(float_tag);
                ClipboardManager clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    ClipData clipData = ClipData.newPlainText(null, copyStr);
                    clipboardManager.setPrimaryClip(clipData);
                    Log.d("copyText", "Text copied to clipboard: " + copyStr);

                    EasyFloat.update2(float_tag);
                    toastX("复制成功");
                } else {
                    Log.e("copyText", "ClipboardManager is null.");
                }
            }catch (Exception e)
            {
                e.printStackTrace();
                EasyFloat.update2(float_tag);

                // On failure it shows a toast, then opens the app settings after 1 s.
                toastX("复制失败，请检查是否开启了始终允许读取粘贴板权限");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FloatKeyboard.openAppSetting();
                    }
                }, 1000);

            }finally {

                EasyFloat.update2(float_tag);
                copyIng = false;
            }




        }, 100);

    }

    /**
     * Removes the toast overlay if it is still showing.
     */
    private Runnable cancelToast = new Runnable() {
        @Override
        public void run() {


            if (EasyFloat.getFloatView("liaoren_float3") != null) {
                EasyFloat.dismiss("liaoren_float3");
            }


        }
    };

    /**
     * Shows a one-line toast as an overlay at half screen height and full width, replacing any
     * toast already shown. Text over 15 characters stays 3.5 s, otherwise 2 s; a 4-character text
     * gets 2000 ms.
     */
    private void toastX(String content) {
        //防止toast队列堆积
        if (EasyFloat.getFloatView("liaoren_float3") != null) {
            handler.removeCallbacks(cancelToast);
            EasyFloat.dismiss("liaoren_float3");
        }
        int screenHeight = getScreenHeight();
        EasyFloat.with(mContext).setAnimator(null).setShowPattern(ShowPattern.ALL_TIME).setTag("liaoren_float3").setMatchParent(true, false).setDragEnable(false).setLocation(0, screenHeight / 2).setSidePattern(SidePattern.AUTO_SIDE)
                .setLayout(R.layout.melravel_toast, view -> {
                    TextView toastT = view.findViewById(R.id.toastT);

                    toastT.setText(content);

                }).show();

        if (content.length() > 15) {
            handler.postDelayed(cancelToast, 3500);
        } else {
            handler.postDelayed(cancelToast, 2000);
        }
    }

    /**
     * Pixel height of the default display, or 800 when no WindowManager is returned.
     */
    public static int getScreenHeight() {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(metrics);
            return metrics.heightPixels;
        }
        return 800;

    }

    private ObjectAnimator scanAnimator;
    private boolean isScanning = false; // 标记扫描动画是否正在进行

    /**
     * Moves the scan line from 30 px above the preview down to its height and back, 1 s each way,
     * linearly and without end. isScanning tells stopScanAnimation whether to cancel.
     */
    private void startScanAnimation() {
        View scanLine = mainView.findViewById(R.id.scan_line);
        View imagePreview = mainView.findViewById(R.id.image_preview);

        isScanning = false; // 初始化时设置为未扫描

        scanLine.setVisibility(View.VISIBLE);

        // The animator is built in a post so the preview's height has been measured and is not 0.
        // An earlier one, left running when the window closed during an analysis, is cancelled.
        imagePreview.post(() -> {
            if (scanAnimator != null) scanAnimator.cancel();
            scanAnimator = ObjectAnimator.ofFloat(scanLine, "translationY", -30f, imagePreview.getHeight());
            scanAnimator.setDuration(1000);
            scanAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scanAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            scanAnimator.setInterpolator(new LinearInterpolator());

            // 启动动画
            if (!isScanning) {
                scanAnimator.start();
                isScanning = true; // 更新状态为正在扫描
            }
        });
    }

    /**
     * Cancels only a running animator, but always hides the line, so it is safe to call before any
     * start.
     */
    private void stopScanAnimation() {
        if (scanAnimator != null && isScanning) {
            scanAnimator.cancel(); // 停止动画
            isScanning = false; // 更新状态为未扫描
        }
        mainView.findViewById(R.id.scan_line).setVisibility(View.GONE); // 隐藏横线
    }


   /**
    * Builds the membership window from the JSON under member_config. With no stored config it
    * returns before any item or click handler is set up. At most the first three plans are shown,
    * and tapping one moves the selected background to it.
    */
   public  void initMemberView(View view){

       Context context = view.getContext();

       memberView = view.findViewById(R.id.float_shitu_member);
       
       LinearLayout layout = view.findViewById(R.id.shitu_memberships_layout); 
       //读取后台传来的membership列表
       
       android.content.SharedPreferences sp = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
       String config = sp.getString("member_config", null);
       if (config == null) {
           return;
       }
       memberships = new ArrayList<>();

       com.alibaba.fastjson.JSONObject configJson = JSONObject.parseObject(config);

       com.alibaba.fastjson.JSONArray memberJsonArray = configJson.getJSONArray("list");

       for(int i = 0;i < memberJsonArray.size();i++)
       {   
           if (i <= 2) {
               com.alibaba.fastjson.JSONObject memberJson = memberJsonArray.getJSONObject(i);
               int id = memberJson.getIntValue("id");
               String level_name = memberJson.getString("level_name");
               float price = memberJson.getFloat("price");
               float cost = memberJson.getFloat("cost");
               // Savings are cost minus price, truncated: price 19.9 and cost 39.9 give 20.
               String description = "立减" + (int) (cost - price);
               // Percentage saved is 100 minus the truncated price share: 100 * 19.9 / 39.9 =
               // 49.87, truncated to 49, gives 51%.
               String discount = "立省" + (100 - (int) (100 * price / cost)) + "%";
               Membership membership = new Membership(level_name, description, price, discount,id);
               memberships.add(membership);
           }

       }

       LayoutInflater inflater = LayoutInflater.from(context);

       for (Membership membership : memberships) {
           // 加载每个 membership 的布局
           View membershipView = inflater.inflate(R.layout.melravel_membership_item, layout, false);

           // 获取其中的文本视图并设置数据
           TextView prodcut_discount = membershipView.findViewById(R.id.prodcut_discount);
           TextView prodcut_name = membershipView.findViewById(R.id.prodcut_name);
           TextView prodcut_price = membershipView.findViewById(R.id.prodcut_price);
           TextView prodcut_save = membershipView.findViewById(R.id.prodcut_save);
           
           prodcut_discount.setText(membership.getDiscount());
           prodcut_name.setText(membership.getName());
           prodcut_price.setText("¥" + membership.getPrice());
           prodcut_save.setText(membership.getSave());

           // Whenever selectedMemberView is still null, the first item built gets the selected
           // background.
           if (selectedMemberView == null) {
               membershipView.setBackgroundResource(R.drawable.selection_indicator);
               selectedMemberView = membershipView;
           }else{
               membershipView.setBackgroundResource(R.drawable.shitu_member_unselect);
           }
           
           // 点击切换选中项，并将视图添加到布局
           membershipView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  if (selectedMemberView != null) {
                      selectedMemberView.setBackgroundResource(R.drawable.shitu_member_unselect);
                  }
                  v.setBackgroundResource(R.drawable.selection_indicator);
                  selectedMemberView = v;
               }
           });
           layout.addView(membershipView);
       }
       
       ImageView imageView = view.findViewById(R.id.melravel_shitu_member_header);

       imageView.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               EasyFloat.dismiss(tag_member);
           }
       });

       Button memberBuy = view.findViewById(R.id.member_buy);

       // Finds the plan whose name matches the selected item's name text, so with duplicate names
       // the first match wins. Then it clears the clipboard, ignoring failures, calls backApp with
       // action buy and the plan id, and closes all three overlays.
       memberBuy.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               final View view2 = v; // 声明一个final的View变量
               view2.setAlpha(0.5f);
               new Handler().postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       view2.setAlpha(1.0f);
                   }
               }, 100);
               //判断prodcut_name 是哪个标题
               String title = ((TextView) selectedMemberView.findViewById(R.id.prodcut_name)).getText().toString();

               Membership result = null;
               
               for (Membership membership : memberships) {
                   if (title.equals(membership.getName())) {
                       result = membership;
                       break;
                   }
               }
               
               if (result == null) {
                   return;
               }
               
               int id = result.getId();

               try
               {
                ClipBoardUtil.clear(mContext);
               }catch (Exception e)
               {

               }

               ClipBoardUtil.backApp(mContext, "buy",id,id+"");
               EasyFloat.dismiss(tag);
               EasyFloat.dismiss(tag_deep);
               EasyFloat.dismiss(tag_member);
           }
       });

   }


    /**
     * Opens the membership overlay under its own tag; initMemberView fills it.
     */
    public void show_member()
    {
        EasyFloat.with(mContext).setAnimator(getAnimator()).setShowPattern(ShowPattern.ALL_TIME).hasEditText(true).setTag(tag_member).setMatchParent(true, true).setSidePattern(SidePattern.BOTTOM).setGravity(Gravity.TOP).setDragEnable(false).setLayoutChangedGravity(Gravity.END)
                .setLayout(R.layout.melravel_shitu_member, view -> {
                   initMemberView(view);
                }).show();
    }



    /**
     * Currently highlighted membership item; the buy button reads the plan name from it.
     */
    private View selectedMemberView = null;
    /**
     * Scroll container of the deep window; the stream callback scrolls it to the bottom after each
     * update.
     */
    private ScrollView deepAreaView;


}
