/*
 * Runs a singleton overlay assistant: a small floating button (TAG) with an action bar, a larger
 * panel (TAG2) where the user pastes a message, picks a reply style and gets server suggestions
 * plus a streamed AI answer, and short toast floats (TAG3). Settings such as the token, both
 * endpoints, the style list and the feature flags come from init, either from a passed JSON object
 * or from the copy saved in shared preferences, and show and showBigModel build their views from
 * whatever is loaded at that moment. A paste or style tap fills the input and calls getData, which
 * starts getList and getAi on worker threads; both post back through the main handler into
 * showList and showAi, which resize the scroll area through updateScroll. The static Loading flag
 * is shared by all these paths: it blocks new work while set, and clearing it ends the AI stream.
 * Results go to the JS side through the kept-alive Weex callback in sendEvent, and many actions
 * also hand off to ClipBoardUtil.backApp.
 */
package com.melravel.app;

import com.melravel.floatkeyboard.CustomAdapter2;

import com.melravel.floatkeyboard.CustomAdapter;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.anim.DefaultAnimator;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnInvokeView;
import com.taobao.weex.bridge.JSCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

// 应用类，管理悬浮窗逻辑、配置缓存和 AI 交互。
public class FloatKeyboard implements CustomAdapter.OnItemClickListener, CustomAdapter2.OnItemClickListener{
    /**
     * Single shared instance created by getInstance and cleared by close; every entry point works
     * on this one object.
     */
    private static FloatKeyboard instance;
    public static String clipboardText = "";

    /**
     * Tag of the small floating button with its action bar; every EasyFloat call in this class
     * addresses a float by one of these three tags.
     */
    public static final String TAG = "liaoren_float1";
    /**
     * Tag of the large panel built by showBigModel.
     */
    public static final String TAG2 = "liaoren_float2";
    /**
     * Tag of the toast float; toastX dismisses any existing one first, so at most one toast is
     * shown.
     */
    public static final String TAG3 = "liaoren_float3";

    /**
     * Login token sent as the token header; null or empty counts as logged out in resetView and
     * readPaste, and showList clears it on code -100.
     */
    private String Token = "";
    /**
     * Static so static helpers such as getScreenHeight, openAppSetting and
     * RequestBackgroundPopupRunnable can reach it; the floats, dialogs and intents here are all
     * built from it.
     */
    public static Context mContext;
    /**
     * Weex callback that receives every event from sendEvent; getInstance only replaces it with a
     * non-null value, and close leaves it in place.
     */
    private static JSCallback Callback;
    /**
     * Sent as the gender form field to both endpoints; init overwrites it only when the key is
     * present.
     */
    private int gender = 1;

    /**
     * Polling task created by switchInput, kept in a field so InputMethodChangeReceiver can cancel
     * it.
     */
    private Runnable runnable;
    /**
     * When false, getData skips the AI request and resetView hides the style grid.
     */
    private Boolean enableAi = true;
    /**
     * Decides what a tap on the floating icon does: toggle the action bar when true, go straight
     * to the input method picker flow when false.
     */
    private Boolean useFloatKeyboard = true;
    
    /**
     * Volatile so isInitialized sees the value written inside the synchronized init from any
     * thread.
     */
    private volatile boolean initialized = false;

    private String ai_url = "";
    private String search_url = "";
    /**
     * Mixed with the timestamp to build the key header; init replaces it only when the config has
     * the key.
     */
    private String salt = "";
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the singleton and
     * throws on a thread without one; all posted UI work runs on that thread.
     */
    Handler handler = new Handler();
    /**
     * Separate handler for clipboard follow-ups and toast dismissal, so toastX can cancel
     * cancelToast without touching other posts.
     */
    Handler handler2 = new Handler();
    /**
     * Replaced on each switchInput call, so the receiver always cancels the poll through the
     * newest handler.
     */
    Handler task_handler = new Handler();
    /**
     * Re-entry guard for copyText; static, so it outlives close.
     */
    private static boolean copyIng = false;
    /**
     * Number of reposts made by the input method poll; reset to 0 by each switchInput and by an
     * input method change.
     */
    private int run_num = 0;
    private RecyclerView recyclerView;
    private RecyclerView recyclerView2;
    /**
     * Position of the selected reply style in alist; getAi reads the style title and ids at this
     * position, and close resets it to 0.
     */
    public static int index = 0;
    public CustomAdapter adapter;
    private CustomAdapter2 adapter2;
    /**
     * Style list from the styles key of the config; shown in the grid and indexed by index.
     */
    private JSONArray alist;
    /**
     * Suggestion list from the search endpoint; when null or empty getData fetches again, and both
     * the paste button and the clear button reset it to an empty array.
     */
    private JSONArray alist2;

    private LinearLayout aiL;
    private LinearLayout loginL;
    private LinearLayout gridL;
    private LinearLayout changeBar;
    private NestedScrollView scrollView;
    private Button swith;
    private TextView editText;
    private ImageButton clearButton;
    private TextView aiT;
    private LinearLayout aiGetB;
    private Button pasteB;
    private Button loginB;
    private LinearLayout editL;
    private LinearLayout editL2;
    /**
     * Stored in dp, not pixels, by updateScroll; showList grows the area by adding 50 to it.
     */
    private int scrollheight = 0; //当前滚动布局的高度

    private InputMethodChangeReceiver mReceiver;
    private BroadcastReceiver receiver;

    /**
     * Set while a clipboard read or AI request is in progress; onItemClick, getData and readPaste
     * refuse new work while it is set, and getAi stops streaming as soon as it turns false.
     */
    public static boolean Loading = false;
    /**
     * Set from the config or by the dialog's confirm button; while true, the screenshot button
     * skips the screen privacy warning on Xiaomi and Redmi devices.
     */
    private static boolean isCloseScreenPrivacy = false;

    /**
     * Private so instances come only from getInstance.
     */
    private FloatKeyboard() {
    }

    /**
     * Refreshes the floating button and ends the active-input poll once the system reports an
     * input method change, so the picker flow started by switchInput finishes early.
     */
    public class InputMethodChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // 检查广播的action
            String action = intent.getAction();
            Log.e("action", action);
            if (action.equals(Intent.ACTION_INPUT_METHOD_CHANGED)) {
                // 输入法变更后刷新悬浮窗并停止轮询
                EasyFloat.update2(TAG);
                // Removing the current runnable from the current task_handler stops the reposting
                // loop.
                task_handler.removeCallbacks(runnable);
                run_num = 0;
            }
        }
    }

    /**
     * Returns the shared static context, or null before getInstance or updateContext has set it.
     */
    public Context getContext(){
        if (mContext != null){
            return mContext;
        }else{
            return null;
        }
    }

    /**
     * Creates the singleton on the first call and stores the context only then; later calls keep
     * the old context, so updateContext is the way to swap it. A null callback keeps the previous
     * one, so callers can fetch the instance without losing the JS listener.
     */
    public static FloatKeyboard getInstance(Context context, JSCallback callback) {
        if (instance == null) {
            instance = new FloatKeyboard();
            mContext = context;
        }
        if (callback != null) {
            Callback = callback;
        }
        return instance;
    }

    /**
     * Replaces the shared context used by all later floats, dialogs and intents.
     */
    public void updateContext(Context context) {
        mContext = context;
    }

    /**
     * 从持久化的配置初始化
     */
    public synchronized void init() {
        if (mContext == null) {
            Log.e("LiaorenFloat", "init skipped: context is null");
            return;
        }
        // Reads the JSON string saved under key "value" in the private "data" preferences; a
        // missing or blank string ends init without touching current settings.
        String persistedConfig = mContext.getSharedPreferences("data", Context.MODE_PRIVATE).getString("value", null);
        if (persistedConfig == null || persistedConfig.trim().isEmpty()) {
            Log.w("LiaorenFloat", "init skipped: persisted config is empty");
            return;
        }
        try {
            // Any parse or conversion failure is caught as a Throwable, so a corrupt saved config
            // only logs and leaves initialized at its earlier value.
            init(JSONObject.parseObject(persistedConfig));
        } catch (Throwable t) {
            Log.e("LiaorenFloat", "parse persisted float config failed", t);
        }
    }

    /**
     * Token, both URLs and the styles array are overwritten unconditionally, so a config without
     * them sets them to null; the flags, salt and gender change only when their keys are present
     * and otherwise keep earlier values. Synchronized together with the no-argument init, which
     * delegates here.
     */
    public synchronized void init(JSONObject options) {
        if (options == null) {
            Log.w("LiaorenFloat", "init skipped: options are null");
            return;
        }
        Token = options.getString("token");
        ai_url = options.getString("ai_url");
        search_url = options.getString("search_url");
        alist = options.getJSONArray("styles");

        if (options.containsKey("enableAi"))
            enableAi = options.getBoolean("enableAi");
        if (options.containsKey("useFloatKeyboard"))
            useFloatKeyboard = options.getBoolean("useFloatKeyboard");

        if (options.containsKey("salt"))
            salt = options.getString("salt");
        // gender is unboxed from getInteger, so a present but null value throws out of this
        // method.
        if (options.containsKey("gender"))
            gender = options.getInteger("gender");
        // A close_screen_privacy value that fastjson cannot turn into a boolean falls back to
        // false instead of aborting init.
        try {
        if (options.containsKey("close_screen_privacy"))
            isCloseScreenPrivacy = options.getBoolean("close_screen_privacy");
        } catch (Exception e) {
            isCloseScreenPrivacy = false;
        }
        // Reached only after every field was read; an exception above leaves the flag unchanged.
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Binds the big panel's views into the fields, wires every button, builds both lists and calls
     * resetView to pick the first layout. Runs each time showBigModel inflates the layout, so the
     * fields point to the newest panel.
     */
    private void initView(View view) {
        // 在这里初始化视图，可以使用 EasyFloat 提供的 view 参数

        swith = view.findViewById(R.id.swith);
        editL = view.findViewById(R.id.editL);
        editL2 = view.findViewById(R.id.editL2);
        loginL = view.findViewById(R.id.loginL);
        gridL = view.findViewById(R.id.gridL);
        aiL = view.findViewById(R.id.aiL);

        loginB = view.findViewById(R.id.loginB);
        recyclerView = view.findViewById(R.id.recycler_view);

        recyclerView2 = view.findViewById(R.id.listView);
        recyclerView2.setVisibility(View.VISIBLE);

        scrollView = view.findViewById(R.id.scrollView);
        clearButton = view.findViewById(R.id.clearButton);
        aiT = view.findViewById(R.id.aiT);
        // The AI row starts hidden and empty; resetView and showAi decide when it reappears.
        aiL.setVisibility(View.GONE);
        aiT.setText("");

        aiGetB = view.findViewById(R.id.aiGetB);
        editText = view.findViewById(R.id.editText);
        pasteB = view.findViewById(R.id.pasteB);

        // The grid adapter is created here, before any grid click can reach onItemClick.
        initGridView();
        initListView();


        // Opens a purchase flow when the AI text contains one of three phrases after its first
        // character; indexOf(...) > 0 means a phrase at position 0 does not count. getAi appends
        // hint texts holding these phrases, so the tap works after such a reply.
        aiT.setOnClickListener(v -> {
            CharSequence txt = aiT.getText();
            if(txt != null && txt.toString().indexOf("充值") > 0){
                sendEvent("recharge", 0, "充值导师次数包");
                ClipBoardUtil.backApp(mContext, "recharge", 0, "充值导师次数包");
            }else if(txt != null && txt.toString().indexOf("开通VIP") > 0){
                sendEvent("openvip", 0, "充值导师次数包");
                ClipBoardUtil.backApp(mContext, "openvip", 0, "充值导师次数包");
            }else if(txt != null && txt.toString().indexOf("升级VIP") > 0){
                sendEvent("openvip", 0, "充值导师次数包");
                ClipBoardUtil.backApp(mContext, "openvip", 0, "充值导师次数包");
            }
        });


        loginB.setOnClickListener(v -> {
            toLogin();
        });
        // Switches from the big panel back to the small floating button.
        swith.setOnClickListener(v -> {
            EasyFloat.update2(TAG2);

            EasyFloat.hide(TAG2);
            EasyFloat.show(TAG);

        });
        // Paste button uses mode 1, which clears the old suggestion list before querying.
        pasteB.setOnClickListener(v -> {
            readPaste(1);
        });
        // Tapping the empty input row uses mode 2, which keeps the list and swaps to the filled
        // edit row.
        editL.setOnClickListener(v -> {
            readPaste(2);
        });

        // Clearing while Loading is set also stops a running AI stream, because getAi checks the
        // flag after every character.
        clearButton.setOnClickListener(v -> {

            if (Loading){
                Loading = false;
                adapter.notifyDataSetChanged();
            }

            editText.setText("");
            editL2.setVisibility(View.GONE);
            editL.setVisibility(View.VISIBLE);
            aiL.setVisibility(View.GONE);
            aiT.setText("");
            // An empty array rather than null, so getData fetches suggestions again and resetView
            // sees no list.
            alist2 = new JSONArray();

            // The panel refresh is posted 30 ms later, so it runs after this click has finished
            // changing visibilities.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EasyFloat.update2(TAG2);
                }
            }, 30);

            // 清空输入与结果后刷新界面
            resetView();
        });


        // Copies the whole AI answer through copyText.
        aiGetB.setOnClickListener(v -> {
            copyText(aiT.getText().toString());
        });

        resetView();

    }

    /**
     * Builds a new full-width big panel float under TAG2 with text input enabled and runs initView
     * on the inflated layout. It does not check for an existing TAG2 float; callers such as the
     * change_float button do that.
     */
    public void showBigModel(){
        EasyFloat.with(mContext)
                .setAnimator(new DefaultAnimator())
                .setShowPattern(ShowPattern.ALL_TIME)
                .hasEditText(true)
                .setTag(TAG2)
                .setMatchParent(true, false)
                .setSidePattern(SidePattern.DEFAULT).setLayoutChangedGravity(Gravity.END)
                .setLayout(R.layout.melravel_float_keyboard_layout, view -> {
                    // 在这里初始化视图，可以使用 EasyFloat 提供的 view 参数
                    initView(view);
                })
                .show();

    }

    /**
     * Reads the display height in pixels from the shared context, or returns 500 when the window
     * manager is unavailable. Example: on a 2400-pixel display toastX places its toast at 2400 / 2
     * - 100 = 1100.
     */
    static public int getScreenHeight(){
        WindowManager wm = (WindowManager) (mContext.getSystemService(Context.WINDOW_SERVICE));
        DisplayMetrics outMetrics = new DisplayMetrics();
        int heightPixels = 500;
        if(wm!=null){
            wm.getDefaultDisplay().getMetrics(outMetrics);
            heightPixels = outMetrics.heightPixels;
        }
        return heightPixels;
    }

    /**
     * Builds the small floating button under TAG, snapping to the side after a drag, and wires the
     * action bar buttons; the registered callbacks only log. Each call builds a new float, so
     * showIfNeeded is the entry that reuses an existing one.
     */
    public void show(){
        getScreenHeight();

        EasyFloat.with(mContext).setTag(TAG)
                .setAnimator(new DefaultAnimator())
                .setShowPattern(ShowPattern.ALL_TIME)
                .setSidePattern(SidePattern.RESULT_SIDE).hasEditText(true)
                .registerCallbacks(new OnFloatCallbacks() {
                    @Override
                    public void createdResult(boolean b, String s, View view) {
                        Log.e("registerCallbacks", "createdResult");
                    }

                    @Override
                    public void dismiss() {
                        Log.e("registerCallbacks", "dismiss");
                    }

                    @Override
                    public void dragEnd(View view) {
                        Log.e("registerCallbacks", "dragEnd");
                    }

                    @Override
                    public void touchEvent(View view, MotionEvent motionEvent) {
                        Log.e("registerCallbacks", "touchEvent");
                    }

                    @Override
                    public void drag(View view, MotionEvent motionEvent) {
                        Log.e("registerCallbacks", "motionEvent");
                    }

                    @Override
                    public void show(View view) {
                        Log.e("registerCallbacks", "show");
                    }

                    @Override
                    public void hide(View view) {
                        Log.e("registerCallbacks", "hide");
                    }
                })
               .setLayout(R.layout.melravel_float_custom, new OnInvokeView() {
            @Override
            public void invoke(View view) {

                // The icon either toggles the action bar or, with useFloatKeyboard off, starts the
                // input method picker flow directly.
                view.findViewById(R.id.float_icon).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // 处理点击事件
                        if(useFloatKeyboard){
                            if(view.findViewById(R.id.change_bar).getVisibility() == View.VISIBLE){
                                view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                            }else{
                                view.findViewById(R.id.change_bar).setVisibility(View.VISIBLE);
                            }

                            // The float refresh is posted 30 ms after the visibility change
                            // instead of running inline.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EasyFloat.updateFloat(TAG);
                                }
                            }, 30);
                        }else{

                            view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                            // Unlike switchInput, this path only notifies and does not open the
                            // system input method settings.
                            if (!isOpenKeyboard()) {
                                toastX("您还未启用聊天回复宝典输入法哦");
                                sendEvent("open_keyboard_setting", 0, "请先启用输入法哦");

                                ClipBoardUtil.backApp(mContext, "open_keyboard_setting", 0, "请先启用输入法哦");
                            }else{
                                switchInput(view);
                            }
                         }

                    }
                });

                view.findViewById(R.id.change_input).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // 处理点击事件
                        switchInput(view);
                    }
                });


                view.findViewById(R.id.change_float).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 处理点击事件
                        // 切换为大界面
                        view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                        // Reuses an existing big panel; otherwise builds one, which also reruns
                        // initView.
                        if (EasyFloat.getFloatView(TAG2) != null) {
                            EasyFloat.show(TAG2);
                        }else{
                            showBigModel();
                        }
                        EasyFloat.updateFloat(TAG);

                    }
                });

                // 截图分析
                view.findViewById(R.id.jietu_fenxi).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When NotificationUtils reports notifications as off, it is asked to
                        // create one before the screenshot flow continues.
                        if (!NotificationUtils.isNotifyEnabled(mContext)) {
                            NotificationUtils.createNotification(mContext);
                        }
                        //检查是否有隐藏内容，小米设备，并且被录屏防护检测出有隐藏内容，
                        String brand=Build.MANUFACTURER; // 获取设备厂商
                        // Only Xiaomi and Redmi manufacturers get the screen privacy check; the
                        // comparison ignores case.
                        if ("xiaomi".equalsIgnoreCase(brand) || "redmi".equalsIgnoreCase(brand)) {
                            //是小米设备

                            ClipBoardUtil.isMiuiPopupAllowed(mContext);

                            String app_name = ClipBoardUtil.getAppName(mContext);
                            // The warning appears only while ClipBoardUtil reports a mask and the
                            // user has not confirmed turning the protection off.
                            boolean has_mask = ClipBoardUtil.hasScreenPrivacy(mContext);
                            if(!isCloseScreenPrivacy && has_mask){
                                String tips = "由于系统安全限制，微信聊天截图模糊或黑屏，导致AI无法识别，需要您【关闭】【屏幕共享防护】功能。如您对该权限忌讳，可手动截图，返【"+app_name+"】App，点击【我的】页面，开启自动检测最新截图功能，自动获取最新截图进行AI识图";

                                AlertDialog dialog = new AlertDialog.Builder(mContext)
                                        .setTitle("AI截屏分析权限说明")
                                        .setMessage(tips)
                                        .setPositiveButton("去关闭屏幕共享防护", (dialogInterface, i) -> {
                                            ClipBoardUtil.openMiPrivacySafe(mContext);
                                        })
                                        .setNeutralButton("我已关闭", (dialogInterface, i) -> {
                                            // Confirming sets the static flag and re-clicks this
                                            // button after 100 ms; the second click skips the
                                            // dialog and goes on to the capture flow.
                                            isCloseScreenPrivacy = true;
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    view.findViewById(R.id.jietu_fenxi).callOnClick();
                                                }
                                            }, 100);

                                        })
                                        .setNegativeButton("取消", null)
                                        .create();

                                // The overlay window type lets the dialog appear from a
                                // non-activity context; this type needs API 26 or later and the
                                // overlay permission.
                                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                dialog.show();
                                return;
                            }
                        }



                        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                        // context that is not an activity.
                        Intent intent = new Intent(mContext, ProjectionPermissionActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        view.findViewById(R.id.change_bar).setVisibility(View.GONE);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EasyFloat.updateFloat(TAG);
                            }
                        }, 30);
                        
                        // The floating button is hidden and the activity started 200 ms later,
                        // after the 30 ms bar refresh has run.
                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        // 隐藏悬浮窗
                                        EasyFloat.hide(TAG);

                                        // 跳转
                                        mContext.startActivity(intent);
                                    }
                                },
                                200);

                    }
                });


                // The search and deep_seek buttons share one flow: read the clipboard, reject an
                // empty string, then pass the text to ClipBoardUtil.backApp with "float_search" or
                // "deep_seek" as the action.
                view.findViewById(R.id.change_search).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                        EasyFloat.updateFloat(TAG);

                        EasyFloat.update(TAG);
                        // Loading is held only for the clipboard read; both callbacks clear it.
                        Loading = true;

                        ClipboardServiceHelper.readClipboard(mContext, new ClipboardServiceHelper.ClipboardReadCallback() {
                            @Override
                            public void onClipboardReadSuccess(String content) {
                                Loading = false;
                                EasyFloat.update2(TAG);
                                // Only the empty string is rejected; a null content passes both
                                // checks and is forwarded.
                                if (content != null && content.equals("")) {
                                    toastX("请先复制Ta说的话");
                                    return;
                                }

                                // The hand-off is posted 10 ms later on handler2, and the empty
                                // check repeats there with another message; content is final, so
                                // both checks see the same value.
                                handler2.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Loading = false;
                                        if (content != null && content.equals("")) {
                                            toastX("请先复制对方说的话");
                                            return;
                                        }
                                        ClipBoardUtil.backApp(mContext, "float_search", 0, content);

                                    }
                                }, 10);

                            }

                            @Override
                            public void onClipboardReadError() {
                                Loading = false;
                                // On a read failure a dialog explains the clipboard permission and
                                // offers the app's settings page through openAppSetting.
                                EasyFloat.update2(TAG2);

                                AlertDialog dialog = new AlertDialog.Builder(mContext)
                                        .setTitle("开启粘贴板读写权限")
                                        .setMessage("您的权限设置错误，请前往：\n权限管理 → 其他权限 → 读取粘贴板/写入粘贴板 → 勾选始终允许")
                                        .setPositiveButton("立即前往", (dialogInterface, i) -> {
                                            openAppSetting();
                                        })
                                        .setNegativeButton("取消", null)
                                        .create();

                                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                dialog.show();

                            }
                        });


                    }
                });

                // Same flow as change_search; only the action name passed to backApp differs.
                view.findViewById(R.id.deep_seek).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                        EasyFloat.updateFloat(TAG);

                        EasyFloat.update(TAG);
                        Loading = true;
                        ClipboardServiceHelper.readClipboard(mContext, new ClipboardServiceHelper.ClipboardReadCallback() {
                            @Override
                            public void onClipboardReadSuccess(String content) {
                                Loading = false;
                                EasyFloat.update2(TAG);

                                if (content != null && content.equals("")) {
                                    toastX("请先复制Ta说的话");
                                    return;
                                }

                                handler2.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Loading = false;
                                        if (content != null && content.equals("")) {
                                            toastX("请先复制对方说的话");
                                            return;
                                        }
                                        ClipBoardUtil.backApp(mContext, "deep_seek", 0, content);
                                    }
                                }, 10);

                            }

                            @Override
                            public void onClipboardReadError() {
                                Loading = false;
                                EasyFloat.update2(TAG2);

                                AlertDialog dialog = new AlertDialog.Builder(mContext)
                                        .setTitle("开启粘贴板读写权限")
                                        .setMessage("您的权限设置错误，请前往：\n权限管理 → 其他权限 → 读取粘贴板/写入粘贴板 → 勾选始终允许")
                                        .setPositiveButton("立即前往", (dialogInterface, i) -> {
                                            openAppSetting();
                                        })
                                        .setNegativeButton("取消", null)
                                        .create();

                                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                dialog.show();


                            }
                        });


                    }
                });



                // 是否显示导航条
                if(useFloatKeyboard)
                    view.findViewById(R.id.change_bar).setVisibility(View.VISIBLE);


            }
        })
        .setGravity(Gravity.END, 0, 360)
        .show();
    }

    /**
     * Shows the existing floating button when EasyFloat still holds one under TAG, and otherwise
     * builds it with show.
     */
    public void showIfNeeded(){
        if (EasyFloat.getFloatView(TAG) != null) {
            EasyFloat.show(TAG);
        }else{
            show();
        }

    }


    /**
     * Checks that this app's input method is enabled, and if not opens the input method settings
     * and stops. When enabled it hides the bar and the big panel, opens the system picker after
     * 200 ms, and polls imm.isActive until the input method stops being active or changes.
     */
    public void switchInput(View view) {
        // If the enabled check itself throws, the exception is swallowed and the picker flow
        // continues.
        try{
           if (!isOpenKeyboard()) {
               toastX("您还未启用聊天回复宝典输入法哦");
               sendEvent("open_keyboard_setting", 0, "请先启用输入法哦");
               openKeyboardSetting();

               ClipBoardUtil.backApp(mContext, "open_keyboard_setting", 0, "请先启用输入法哦");
               return;
           }
        }catch (Exception e){

        }

        view.findViewById(R.id.change_bar).setVisibility(View.GONE);
        EasyFloat.updateFloat(TAG);
        // 隐藏大图
        if (EasyFloat.getFloatView(TAG2) != null) {
            EasyFloat.hide(TAG2);
        }

        EasyFloat.update(TAG);


        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // 延时
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.showInputMethodPicker();
            }
        }, 200);

        // A new handler on each call, so the receiver cancels through the one that holds the
        // current poll.
        task_handler = new Handler();
        // 定义一个简单的任务
        runnable = new Runnable() {
            @Override
            public void run() {
                // 每 500 毫秒检查一次输入法是否仍处于活动状态，最多 10 次
                boolean isActive = imm.isActive();
                Log.e("showInputMethodPicker", "isActive:" + isActive);
                // Trace: the first check runs at 500 ms with run_num 0, and each active check
                // reposts and increments, so while input stays active the checks run at 500, 1000
                // … 6000 ms; the twelfth finds run_num 11 and ends with update2.
                if (isActive && run_num <= 10){
                    task_handler.postDelayed(runnable, 500);
                    run_num++;
                }else{
                    EasyFloat.update2(TAG);
                    task_handler.removeCallbacks(this);

                }

            }
        };
        // 第一次执行任务
        run_num = 0;
        task_handler.postDelayed(runnable, 500);

        // Refreshes the floating button 3 s after the call, whatever the poll is doing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EasyFloat.update2(TAG);
            }
        }, 3000);
    }



    /**
     * Stores the token and switches the big panel to the logged-in grid layout at 122 dp; the
     * panel views must already exist from initView.
     */
    public void login(String token) {
        Token = token;

        loginL.setVisibility(View.GONE);
        gridL.setVisibility(View.VISIBLE);
        aiL.setVisibility(View.GONE);
        recyclerView2.setVisibility(View.GONE);
        updateScroll(61 + 61);
    }

    /**
     * Sends a login event with code -1, closes the big panel and hands off to backApp.
     */
    public void toLogin(){
        toastX("请先登录");
        sendEvent("login", -1, "not login");

        EasyFloat.dismiss(TAG2);
        ClipBoardUtil.backApp(mContext, "login", 0, "请先启用输入法哦");
    }

    /**
     * After 10 ms refreshes and shows any existing big panel, then builds another one with
     * showBigModel; always returns true.
     */
    public boolean showBig(){
        // 处理点击事件
        Log.e("showBig", "aaa");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EasyFloat.update2(TAG2);
                EasyFloat.show(TAG2);
                showBigModel();
            }
        }, 10);
        return true;
    }

    /**
     * Replaces any current toast with a full-width, non-draggable float at half the screen height
     * minus 100 pixels, and schedules its removal.
     */
    private void toastX(String str){
        // Removing the pending cancelToast first keeps an older timer from dismissing the new
        // toast early.
        if (EasyFloat.getFloatView(TAG3) != null) {
            handler2.removeCallbacks(cancelToast);
            EasyFloat.dismiss(TAG3);
        }

        int sh = getScreenHeight();
        EasyFloat.with(mContext).setAnimator(null)
                .setShowPattern(ShowPattern.ALL_TIME)
                .setTag(TAG3)
                .setMatchParent(true, false).setDragEnable(false)
                .setLocation(0, sh/2 - 100)
                .setSidePattern(SidePattern.AUTO_SIDE)
                .setLayout(R.layout.melravel_toast, view -> {
                    // 在这里初始化视图，可以使用 EasyFloat 提供的 view 参数
                    TextView toast = view.findViewById(R.id.toastT);
                    toast.setText(str);
                }).show();

        // Messages over 15 characters stay 3.5 s and shorter ones 2 s; a 16-character message gets
        // 3500 ms.
        if(str.length() > 15)
            handler2.postDelayed(cancelToast, 3500);
        else
            handler2.postDelayed(cancelToast, 2000);
    }

    /**
     * Shared dismiss task, kept in a field so toastX can cancel it by identity.
     */
    private Runnable cancelToast = new Runnable() {
        @Override
        public void run() {
            if (EasyFloat.getFloatView(TAG3) != null) {
                EasyFloat.dismiss(TAG3);
            }
        }
    };

    /**
     * Style grid tap: ignored while Loading; otherwise records the style, redraws the grid, and
     * reruns the query when the input already has text.
     */
    @Override
    public void onItemClick(int position) {
        if(Loading) return;

        // 处理点击事件
        index = position;
        adapter.notifyDataSetChanged();

        if(editText.getText().toString().equals("")) return;

        getData();
    }


    /**
     * Suggestion tap: copies the item's content and reports a copy event only for a positive id. A
     * missing id or a bad position throws into the empty catch; a missing id fails only after
     * copyText has run.
     */
    @Override
    public void onItemClick2(int position) {
        // 处理点击事件
        try {
            String content = alist2.getJSONObject(position).getString("content");
            copyText(content);
            int id = alist2.getJSONObject(position).getInteger("id");
            if (id > 0) {
                sendEvent("copy", id, content);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Guarded by copyIng; writes the text through ClipboardServiceHelper and reports the result
     * with a toast or a settings dialog.
     */
    private void copyText(String content){
        if(copyIng) return;
        copyIng = true;

        // A null argument stops here with a failure toast. Otherwise only one leading and one
        // trailing double quote are removed, so a reply wrapped in quotes is copied bare while
        // inner quotes stay.
        if(content == null){
            Log.e("##", "null");
            toastX("复制失败，没有内容可以复制");
            copyIng = false;
            return;
        }
        // 去除开头和结尾的引号
        String unquoted = content.replaceAll("^\"|\"$", "");
        EasyFloat.update(TAG2);



        ClipboardServiceHelper.writeClipboard(mContext, unquoted, new ClipboardServiceHelper.ClipboardWriteCallback() {

            @Override
            public void onClipboardWriteError() {
                EasyFloat.update2(TAG2);

                AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setTitle("开启粘贴板读写权限")
                        .setMessage("您的权限设置错误，请前往：\n权限管理 → 其他权限 → 读取粘贴板/写入粘贴板 → 勾选始终允许")
                        .setPositiveButton("立即前往", (dialogInterface, i) -> {
                            openAppSetting();
                        })
                        .setNegativeButton("取消", null)
                        .create();

                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                dialog.show();

            }

            @Override
            public void onClipboardWriteSuccess() {
                EasyFloat.update2(TAG2);
                toastX("复制成功");
            }
        });

        copyIng = false;
        Log.e("##", "null   " + content);
    }


    /**
     * Three-column vertical grid over alist with 10 and 10 spacing; this class is the click
     * listener.
     */
    private void initGridView() {
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 3, RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new SpaceItemDecoration(10, 10));

        // 设置点击事件监听器
        adapter = new CustomAdapter(mContext, alist, this);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Vertical list over alist2; showList later swaps in a new adapter instead of updating this
     * one.
     */
    private void initListView(){
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView2.setLayoutManager(layoutManager);
        recyclerView2.setVisibility(View.VISIBLE);
        adapter2 = new CustomAdapter2(alist2, this);
        recyclerView2.setAdapter(adapter2);
    }

    /**
     * Chooses the visible sections and the scroll height in dp: 158 for the login prompt, 158 when
     * suggestions or AI text exist, otherwise 122. lineCount is reset so showAi grows the area
     * from scratch.
     */
    private void resetView(){
        lineCount = 0;
        if(Token == null || Token.equals("")){
             scrollView.setVisibility(View.VISIBLE);
            loginL.setVisibility(View.VISIBLE);
            gridL.setVisibility(View.GONE);
            aiL.setVisibility(View.GONE);
            recyclerView2.setVisibility(View.GONE);
            updateScroll(58+100);
        } else{
            loginL.setVisibility(View.GONE);

            // With AI on, the AI row appears only when it has text, and the grid and scroll area
            // stay visible.
            if(enableAi){
                if (aiT.getText().toString().equals("")) {
                    aiL.setVisibility(View.GONE);
                } else {
                    aiL.setVisibility(View.VISIBLE);
                }
                gridL.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);
            }else{
                // With AI off the grid is hidden, and the scroll area shows only once the input
                // has text.
                if(editText.getText().toString().equals("")){
                    //不显示编辑组件
                    scrollView.setVisibility(View.GONE);
                } else{
                    //显示编辑组件
                    scrollView.setVisibility(View.VISIBLE);
                }
                gridL.setVisibility(View.GONE);
            }



            if (alist2 != null && !alist2.isEmpty()) {
                //如果有列表内容
                updateScroll(132+26);
            }
            else{
                //没有列表内容
                if(!aiT.getText().toString().equals("")){
                    // 如果有AI内容
                    updateScroll(132+26);

                }else{
                    // The list is hidden only when there are neither suggestions nor AI text.
                    recyclerView2.setVisibility(View.GONE);
                    updateScroll(122);
                }
            }

        }

    }

    /**
     * Starts the background requests for the current input; nothing happens while Loading is set
     * or the input is empty.
     */
    private void getData(){

        if (Loading) return;
        if(editText.getText().toString().equals("")) return;


        // Suggestions are fetched only when none are held, so picking another style reruns the AI
        // request but keeps the list.
        if (alist2 == null || alist2.isEmpty()){
            //获取联想列表
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 在子线程中执行网络请求
                    getList();
                }
            }).start();
        }

        // Each request runs on its own thread and returns to the UI through handler posts in
        // showList and showAi.
        if(enableAi){
            aiL.setVisibility(View.VISIBLE);
            showAi("正在思考中");


            new Thread(new Runnable() {
                @Override
                public void run() {
                    getAi();
                }
            }).start();
        }

    }

    /**
     * Parses the search reply. Code 0 replaces alist2 with the data array and a new adapter and
     * grows the scroll area by 50 dp; -100 logs the user out; any other code is sent as a search
     * event, with a toast for -1 and a VIP hand-off for -10 and -11. A parse failure shows a
     * generic retry toast.
     */
    private void showList(String json){
        try {
            JSONObject o = JSON.parseObject(json);
            // A reply without a code throws on unboxing and lands in the catch.
            int code = o.getInteger("code");

            if (o != null && code == 0) {
                // resetView runs with the old list; with no earlier list and no AI text it sets
                // 122 dp, and the later update then sets 172 dp.
                resetView();
                recyclerView2.setVisibility(View.VISIBLE);
                alist2 = o.getJSONArray("data");

                Log.e("###showList ", alist2.size() + " ");
                adapter2 = new CustomAdapter2(alist2, this);
                recyclerView2.setAdapter(adapter2);
                updateScroll(scrollheight + 50);
            } else {
                if (code == -100) {
                    // Clearing the token makes resetView show the login prompt.
                    Token = "";
                    resetView();
                    toastX("请重新登录");

                    ClipBoardUtil.backApp(mContext, "login", 0, "请重新登录");
                }else{
                    sendEvent("search", code, o.getString("data"));
                    if (code == -1){
                        toastX("发生错误了");
                    }
                    if(code == -10 || code == -11){
                        ClipBoardUtil.backApp(mContext, "openvip", 0, "请升级会员");
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            toastX("出现点问题，请稍后再试吧");
        }
    }

    /**
     * Highest AI line count seen since the last resetView, so the scroll area only grows.
     */
    private int lineCount = 0;
    /**
     * Shows text in the AI row 20 ms later and does nothing unless Loading is set, so stopping the
     * stream stops updates. When the text wraps onto more lines than before, the area becomes 242
     * + 16 per line in dp; 3 lines give 290 dp.
     */
    private void showAi(String str){
        if(!Loading) return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                aiL.setVisibility(View.VISIBLE);
                aiT.setText(str);
                int newLineCount = aiT.getLineCount();
                if (newLineCount > lineCount){
                    lineCount = newLineCount;
                    Log.e("###lineCount ", lineCount + "");

                    updateScroll(242 + lineCount * 16); // line 为新的行数

                }
                // The style grid is redrawn on every AI update.
                adapter.notifyDataSetChanged();

            }
        }, 20);

    }

    /**
     * Records the height in dp and applies full-width params with a 12 dp top margin 30 ms later.
     * Example at density 3.0: 122 dp becomes 366 pixels and the margin 36.
     */
    private void updateScroll(int height){
        Log.e("#####  updateScroll ", height + " ");
        scrollheight = height;
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) dip2px(mContext, height));
        params2.setMargins(0, (int) dip2px(mContext, 12), 0, 0);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.setLayoutParams(params2);
            }
        }, 30);

    }

    /**
     * Fixed 128 dp scroll height with the same 12 dp top margin.
     */
    private void noLogin(){
        // 手动设置宽高
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, // 宽度
                (int) dip2px(mContext, 128) // 高度（dp）
        );
        params.setMargins(0, (int) dip2px(mContext, 12), 0, 0);
        // 设置 NestedScrollView 的布局参数
        scrollView.setLayoutParams(params);

    }

    /**
     * Sizes the list at 68 dp per entry, so three entries give 204 dp; alist2 must not be null.
     */
    private void updateList(){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, // 宽度
                (int) dip2px(mContext, 68 * alist2.size()) // 高度（dp）
        );
        recyclerView2.setLayoutParams(params);

    }

    /**
     * Converts dp to pixels by the display density, adding 0.5 so the int cast rounds to the
     * nearest pixel; 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
     */
    public static float dip2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (dp * scale + 0.5f);
    }

    /**
     * Hex MD5 of the string's default-charset bytes, 32 lowercase characters; returns an empty
     * string if hashing fails.
     */
    public String md5(String str) {
        String md5Hash = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(str.getBytes());

            StringBuilder md5StringBuilder = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so each byte gives exactly two characters.
                md5StringBuilder.append(String.format("%02x", b));
            }

            md5Hash = md5StringBuilder.toString();
        } catch (Exception e) {
            md5Hash = "";
        }
        return md5Hash;
    }


    /**
     * Does nothing without a Weex callback. Otherwise sends code, type and msg as JSON, keeps the
     * callback alive for later events, and, for the AI answer's own event when the grid adapter
     * exists, clears Loading and redraws the grid 10 ms later; other events leave a running answer
     * alone.
     */
    public void sendEvent(String type, int code, String msg){
        if(Callback == null) return;
        JSONObject result = new JSONObject();
        result.put("code",code);
        result.put("type", type);
        result.put("msg", msg);


        detailData(Callback, true, result);

        if(adapter != null && "ai".equals(type))
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Loading = false;
                    adapter.notifyDataSetChanged();
                }
            }, 10);
    }

    /**
     * Runs on a worker thread. Posts keyword and gender to search_url with the signed headers,
     * reads the whole reply, and hands it to showList on the main handler; on failure result keeps
     * its empty literal and nothing is posted.
     */
    public void getList() {
        String keyword;
        String result = "";

        String token = Token;

        keyword = editText.getText().toString();
        try {
            // URL-encoding turns a space into a plus, so "a b" is sent as a+b.
            keyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        String params = "keyword=" + keyword + "&gender=" + gender;

        Log.e("Requst", search_url);

        HttpURLConnection connection = null;
        try {
            URL url = new URL(search_url);

            // 区分http与https
            String protocol = url.getProtocol();
            // Both branches open the connection the same way; the cast to HttpsURLConnection
            // applies only to https URLs.
            if (protocol.toLowerCase().equals("https")) {

                connection = (HttpsURLConnection) url.openConnection();

            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            connection.setRequestMethod("POST");


            // time is Unix time in seconds and key is md5(time + salt), so a request at second
            // 1000 with salt "x" carries the MD5 of "1000x".
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String keyString = md5(timestamp + salt);

            connection.setRequestProperty("token", token);
            connection.setRequestProperty("time", timestamp);
            connection.setRequestProperty("key", keyString);
            connection.setRequestProperty("app", "float");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();
            byte[] input = params.getBytes("UTF-8");
            os.write(input, 0, input.length);
            os.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            // readLine drops line endings, so a newline is added back after each line and the
            // result ends with one.
            while ((line = in.readLine()) != null) {
                response.append(line);
                response.append("\n"); // 添加换行
            }
            in.close();
            // 将响应转换为字符串
            result = response.toString();

        } catch (Exception e) { // 显示异常信息
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        Log.e("final", result);

        String finalString = result;
        if (finalString != "") {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 更新UI
                    showList(finalString);
                }
            }, 10);
        }

    }

    /**
     * Worker-thread AI request. Reads the style at index in alist, posts prompt, style title,
     * gender and both ids to ai_url with the signed headers, and streams the reply into the AI row
     * one character at a time. It then reports the outcome through sendEvent and clears Loading.
     */
    public void getAi() {
        HttpURLConnection connection = null;

        String text= "";
        int responseCode = 0;
        try {
            String token = Token;

            String params;
            String prompt = editText.getText().toString();

            // Any failure before streaming, such as an index outside alist or a missing style_id
            // or custom_id, falls into the catch and shows the network error text.
            String style = alist.getJSONObject(index).getString("title");

            String p1 = URLEncoder.encode(prompt, "UTF-8");
            String p2 = URLEncoder.encode(style, "UTF-8");
            int style_id = alist.getJSONObject(index).getInteger("style_id");
            int custom_id = alist.getJSONObject(index).getInteger("custom_id");

            params = "prompt=" + p1 +"&style=" + p2 + "&gender=" +gender + "&style_id=" + style_id + "&custom_id=" + custom_id;

            Log.i("params", params);



            System.out.println("Requst: " + ai_url);

            URL url = new URL(ai_url);
            // 区分http与https
            String protocol = url.getProtocol();

            // Set before the connection opens; showAi ignores text while the flag is false, so
            // this also gates the display.
            Loading = true;
            showAi("正在思考中...");
            if (protocol.toLowerCase().equals("https")) {

                connection = (HttpsURLConnection) url.openConnection();

            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            // 以时间戳加盐的 md5 作为签名
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String keyString = md5(timestamp + salt);

            connection.setRequestProperty("token", token);
            connection.setRequestProperty("time", timestamp);
            connection.setRequestProperty("key", keyString);
            connection.setRequestProperty("app", "float");


            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            connection.setRequestMethod("POST");
            // Connection must open within 5 s; the 60 s read timeout covers gaps between streamed
            // characters.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);

            OutputStream out = connection.getOutputStream();
            out.write(params.getBytes("UTF-8"));
            out.flush();
            out.close();

            // 获取响应
            responseCode = connection.getResponseCode();
            // getInputStream throws on an HTTP error status, so an error reply reaches the catch
            // with responseCode already set and text still empty.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            int ch;

            // 读取数据
            while ((ch = in.read()) != -1) {
                // Each character rebuilds the string and posts an update, so the row always gets
                // the full text so far.
                text += (char) ch;

                Log.i("content:", text);

                // Clearing Loading, for example by the clear button, disconnects and returns; the
                // finally block still runs, but the events and cleanup after the try are skipped.
                if (Loading == false) {
                    connection.disconnect();
                    return;
                }
                showAi(text);

            }

            Log.e("#####", "" + text);
            in.close();

            // Hint texts for the three purchase phrases are appended here for aiT's click handler
            // to find; if several match, the last shown text carries only the last hint.
            if (text.indexOf("充值次数包") >= 0) {
                showAi(text + "【点击充值恋爱导师次数包】");
            }
            if (text.indexOf("开通VIP") >= 0) {
                showAi(text + "【点击开通VIP会员】");
            }
            if (text.indexOf("永久VIP") >= 0) {
                showAi(text + "【点击升级VIP会员】");
            }


            System.out.println("Response Code: " + responseCode);
            System.out.println("Response Text: " + text);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("22", "sss");
            showAi("网络异常，请稍后再试");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // responseCode stays 0 when the request fails before any reply, which is then reported as
        // an ai event with code 0 and whatever text was read.
        if (responseCode != 200) {
            sendEvent("ai", responseCode, text);
        }

        if (responseCode == 200) {
            sendEvent("ai", 0, "done");
        }

        // sendEvent already posts a reset when a callback exists; this also covers the case
        // without one.
        if (Loading) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Loading = false;
                    adapter.notifyDataSetChanged();
                }
            }, 10);
        }
    }



    /**
     * Sends JSON to the Weex callback; invokeAndKeepAlive leaves the callback usable for later
     * events, while invoke is for one delivery. A null callback only logs.
     */
    public static void detailData(JSCallback jsCallbackObject,boolean keepAlive, JSONObject temp) {
        if (jsCallbackObject == null) {
            Log.e("#####", "error: callback is null ");
            return;
        }
        Log.e("#####", temp.toJSONString() + " ");
        if (keepAlive) {
            jsCallbackObject.invokeAndKeepAlive(temp);
        } else {
            jsCallbackObject.invoke(temp);
        }
    }


    /**
     * Reads the clipboard into the input and runs getData. t = 2 is the empty input row, which
     * also swaps to the filled edit row; any other value is the paste button, which empties alist2
     * first so suggestions are fetched again. Refuses while Loading and sends logged-out users to
     * toLogin.
     */
    public void readPaste(int t) {
        if (Loading){
            toastX("请稍后..");
            return;
        }

        if(Token == null || Token.equals("")){
            toLogin();
        }else{
            

            EasyFloat.update(TAG2);
            // Loading blocks other clicks during the read; both callbacks clear it first.
            Loading = true;

            ClipboardServiceHelper.readClipboard(mContext, new ClipboardServiceHelper.ClipboardReadCallback() {
                @Override
                public void onClipboardReadSuccess(String content) {
                    Loading = false;
                    EasyFloat.update2(TAG2);
                    if (content != null && content.equals("")) {
                        toastX("请先复制Ta说的话，再点击粘贴");
                        return;
                    }

                    // The UI update is posted 10 ms later on handler2.
                    handler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Loading = false;
                            if (content != null && content.equals("")) {
                                toastX("请先复制Ta说的话，再点击粘贴");
                                return;
                            }

                            if (t == 2){
                                editL.setVisibility(View.GONE);
                                editL2.setVisibility(View.VISIBLE);
                                editText.setText(content);
                                getData();
                            }else{
                                alist2 = new JSONArray();

                                editText.setText(content);
                                getData();
                            }
                        }
                    }, 10);

                }

                @Override
                public void onClipboardReadError() {
                    Loading = false;
                    EasyFloat.update2(TAG2);

                    AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .setTitle("开启粘贴板读写权限")
                            .setMessage("您的权限设置错误，请前往：\n权限管理 → 其他权限 → 读取粘贴板/写入粘贴板 → 勾选始终允许")
                            .setPositiveButton("立即前往", (dialogInterface, i) -> {
                                openAppSetting();
                            })
                            .setNegativeButton("取消", null)
                            .create();

                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    dialog.show();

                }
            });
        }
    }


    /**
     * True when any enabled input method belongs to this app's package name.
     */
    public boolean isOpenKeyboard(){
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> imeList = imm.getEnabledInputMethodList();
        boolean isEnable = false;
        String packageName = mContext.getPackageName();
        for (InputMethodInfo info : imeList) {
            if (info.getPackageName().equals(packageName)) {
                isEnable = true;
            }
        }
        return isEnable;
    }

    /**
     * Clears the clipboard through ClipBoardUtil; a false result or an exception shows a toast and
     * opens the app's settings page.
     */
    public void clearPaste(){
        try{

            if(ClipBoardUtil.clear(mContext)){

            }else{
                toastX("写入粘贴版失败，检查权限是否始终允许写入粘贴板！");
                openAppSetting();
            }

        }catch (Exception e){

            toastX("写入粘贴版失败，检查权限是否始终允许写入粘贴板！");
            openAppSetting();
            e.printStackTrace();
        }
    }

    /**
     * Opens the system input method settings; NEW_TASK because the context may not be an activity.
     */
    public void openKeyboardSetting(){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_INPUT_METHOD_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Static so dialog buttons can call it; opens this app's details page through a package: URI.
     */
    public static void openAppSetting(){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
        mContext.startActivity(intent);
    }


    /**
     * Dismisses both floats, resets the selected style and Loading, and drops the singleton so the
     * next getInstance builds a new object with the context passed then. The toast float, the
     * callback, the context and the copy guard are left as they are.
     */
    public void close(){
        EasyFloat.dismiss(TAG2);
        EasyFloat.dismiss(TAG);
        index = 0;
        Loading = false;
        instance = null;
    }


}
