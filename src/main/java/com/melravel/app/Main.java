/*
 * Bridges script calls from the Weex/uni-app page to native Android features. These features
 * include starting the input-method host and floating windows, requesting overlay permission,
 * opening system settings pages and reading a cached back-to-app record. init stores the page's
 * callback in Callback and the current Activity in the static mContext and Mainactivity fields,
 * which many later methods read. So init, init_member or checkPermission has to run before those
 * methods. Results reach the page as JSON objects with code, type and msg through sendEvent and
 * detailData, or through the callback passed to a call. Overlay permission requests return through
 * onActivityResult with request code 123.
 */
package com.melravel.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.fastjson.JSONObject;
import com.luckinput.imemodule.application.ImeHostInitCoordinator;
import com.luckinput.imemodule.application.ImeSdkApplication;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each module instance is bound to one page instance through mWXSDKInstance and mUniSDKInstance,
 * but mContext and Mainactivity are static and shared by all instances, so whichever call set them
 * last wins.
 */
public class Main extends WXModule  {

    /**
     * Set only in init; it stays null if init was not called or FloatKeyboard.getInstance threw,
     * and showBig and show then do nothing.
     */
    private FloatKeyboard floatKeyboard = null;
    /**
     * The static context fields are rewritten by init, init_member, checkPermission and
     * requestPermission, each time from the current page context.
     */
    public static Context mContext;
    public static Activity Mainactivity;
    /**
     * Long-lived callback from init; sendEvent and onActivityResult send through it kept alive, so
     * it can fire many times.
     */
    private JSCallback Callback;
    int mScreenHeight,mScreenWidth;
    /**
     * Runs on the UI thread. The success event is sent before the IME host and float windows are
     * set up, so it does not mean those steps worked. An Exception before them is reported as an
     * init event with code -1; the two float-window steps catch Throwable on their own and only
     * log.
     */
    @JSMethod(uiThread = true)
    public void init(JSONObject dic, JSCallback callback) {
        try{
            ClipBoardUtil.setEventCallBack(callback);
            mContext = mWXSDKInstance.getContext();
            // The cast assumes the page context is an Activity; if it is not, the
            // ClassCastException lands in the outer catch.
            Mainactivity = (Activity) mWXSDKInstance.getContext();
            this.Callback =callback;
            if(dic == null){
                dic = new JSONObject();
            }
            // configJson falls back to "{}" if serializing throws, so the host always receives
            // JSON text.
            String configJson = "{}";
            try {
                configJson = dic.toJSONString();
            } catch (Throwable e) {
                Log.e("LiaoRenMain", "serialize init options failed", e);
                configJson = "{}";
            }
            this.sendEvent("init", 0, "success");
            Uri rootUri = Uri.parse("/");
            // The page instance rewrites the root URI with the file scheme, and the resulting path
            // is cached through ClipBoardUtil for later use.
            Uri uri = mUniSDKInstance.rewriteUri(rootUri, "file");
            String path = uri.getPath();
            Log.e("AAA", uri.getPath());
            ClipBoardUtil.saveDocPathToCache(mContext, path);
            // The IME SDK application gets the same callback and page instance so it can report to
            // the page; submit then passes it the application context and the serialized options.
            ImeSdkApplication imeSdkApp = ImeSdkApplication.prepareForImeService(mContext);
            imeSdkApp.setUniAppCallback(callback);
            imeSdkApp.setUniSDKInstance(this.mUniSDKInstance);
            ImeHostInitCoordinator.submit(mContext.getApplicationContext(), configJson, imeSdkApp);
            // 初始化悬浮键盘
            try {
                // updateContext runs before init(dic), the same order show uses before init().
                floatKeyboard = FloatKeyboard.getInstance(mContext,this.Callback);
                floatKeyboard.updateContext(mContext);
                floatKeyboard.init(dic);
            } catch (Throwable t) {
                Log.e("LiaoRenMain", "initialize float keyboard failed", t);
            }

            // 初始化截屏悬浮窗口
            try {
                // Kept in its own try so a failure in the keyboard step does not stop the
                // screenshot window from being set up.
                ShituFloat.getInstance(mContext,Callback).init(dic);
            } catch (Throwable t) {
                Log.e("LiaoRenMain", "initialize screenshot float failed", t);
            }

        }catch (Exception e)
        {
            // If the exception has no message, msg is sent as null.
            this.sendEvent("init", -1, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * One-shot callback for requestPermission; onActivityResult answers it once and clears it, and
     * a new request overwrites any pending one.
     */
    private JSCallback permissionCallback;

    /**
     * Saves the whole options object as JSON text under member_config in the private preferences
     * file "data", so a null dic is stored as "{}". Unlike init, it reports success through
     * ClipBoardUtil.sendEvent with the current time instead of through Callback.
     */
    @JSMethod(uiThread = true)
    public void init_member(JSONObject dic, JSCallback callback) {
        if (dic == null) {
            dic = new JSONObject();
        }
        String configFileContentStr = dic.toJSONString();
        SharedPreferences prefs = mUniSDKInstance.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("member_config", configFileContentStr);
        // commit writes synchronously, so the value is stored before the success event goes out.
        editor.commit();
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity) mWXSDKInstance.getContext();
        ClipBoardUtil.sendEvent("init_member", 0, "success", System.currentTimeMillis());
    }

    /**
     * Example: sendEvent("init", 0, "success") sends an object with code 0, type "init" and msg
     * "success". If Callback was never set, detailData only logs an error.
     */
    public void sendEvent(String type, int code, String msg) {
        JSONObject data = new JSONObject();
        data.put("code", code);
        data.put("type",type);
        data.put("msg", msg);
        detailData(Callback,true,data);
    }
    /**
     * isKeepAlive true uses invokeAndKeepAlive so the same callback can be called again later;
     * false uses invoke for a single reply. A null callback is logged and skipped.
     */
    public static void detailData(JSCallback callback, boolean isKeepAlive, JSONObject bodyObj) {
        if(callback==null){
            Log.e("#####", "error: callback is null ");
            return ;
        }
        String json = bodyObj.toJSONString();
        Log.e("#####", json + " ");
        if (isKeepAlive) {
            callback.invokeAndKeepAlive(bodyObj);
        } else {
            callback.invoke(bodyObj);
        }
    }
    /**
     * Returns whether the large keyboard was shown: false when init never created floatKeyboard,
     * or when a retry of init() still leaves it uninitialized.
     */
    @JSMethod(uiThread = false)
    public boolean showBig() {
        if(floatKeyboard==null){
            return false;
        }
        if (!floatKeyboard.isInitialized()) {
            floatKeyboard.init();
        }
        if (!floatKeyboard.isInitialized()) {
            return false;
        }
        floatKeyboard.showBig();
        return true;
    }

    /**
     * Refreshes the static context fields, so it can be called before init; the result is just the
     * overlay permission of the current Activity.
     */
    @JSMethod(uiThread = false)
    public boolean checkPermission() {
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity) mWXSDKInstance.getContext();
        // 检查悬浮窗权限
        if (hasOverlayPermission(Mainactivity)) {
            return true;
        }
        return false;
    }

    /**
     * Compares the brand field against two names and the manufacturer field against one, ignoring
     * case. The result picks which Intent requestPermission builds.
     */
    private boolean isOppoDevice() {
        return Build.BRAND.equalsIgnoreCase("oppo") // 检查制造商为OPPO
                || Build.MANUFACTURER.equalsIgnoreCase("oneplus") // 检查制造商为一加
                || Build.BRAND.equalsIgnoreCase("realme"); // 检查制造商为Realme
    }

    /**
     * Stores the callback for onActivityResult, then opens an overlay-permission screen with
     * request code 123. For brands matched by isOppoDevice it uses the standard overlay action
     * with a package extra. For others it names a settings sub-page component with fragment
     * extras. If starting throws, the catch uses the standard action with a package: data URI.
     */
    @JSMethod(uiThread = true)
    public void requestPermission(JSCallback callback) {
        permissionCallback = callback;
        final String packageName = ((Activity) mWXSDKInstance.getContext()).getPackageName();

        // 检查是否为OPPO设备
        boolean isOppo = isOppoDevice();

            try {
                Intent intent;
                if (isOppo) {
                    // 针对OPPO设备的特定Intent
                    intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.putExtra("package", packageName);
                } else {
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.SubSettings"));
                    intent.putExtra(":settings:show_fragment", "com.android.settings.applications.appinfo.DrawOverlayDetails");
                    intent.putExtra(":settings:show_fragment_as_subsetting", true);
                    Bundle args = new Bundle();
                    args.putString("package", Mainactivity.getPackageName());
                    intent.putExtra(":settings:show_fragment_args", args);
                    intent.putExtra(":settings:show_fragment_title", "悬浮窗权限");
                }
                // 启动Activity以请求权限
                mContext = mWXSDKInstance.getContext();
                // 123 is the request code that onActivityResult checks.
                Mainactivity.startActivityForResult(intent, 123);
            } catch (Exception e) {
                // 如果Intent无法解析，则回退到通用方法
                e.printStackTrace();
                // The catch re-reads the Activity, because the try may have failed while
                // Mainactivity was still unset.
                mContext = mWXSDKInstance.getContext();
                Mainactivity = (Activity) mWXSDKInstance.getContext();
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + Mainactivity.getPackageName()));
                Mainactivity.startActivityForResult(intent, 123);
            }
    }

    /**
     * Handles only request code 123 and ignores resultCode; permission is re-read with
     * Settings.canDrawOverlays. The object {"Permission": true or false} goes once to
     * permissionCallback, which is then cleared, and also to the kept-alive Callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 123 ){

            JSONObject dic = new JSONObject();
            boolean canDraw = hasOverlayPermission(Mainactivity);
            dic.put("Permission", canDraw);
            if (permissionCallback != null) {
                detailData(permissionCallback,false,dic);
                permissionCallback = null;
            }
            if(Callback!=null){
                detailData(Callback,true,dic);
            }
        }
    }

    public boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }


    /**
     * dic and callback are not used. Before init it does nothing; after, it refreshes content,
     * retries init() if needed and leaves the choice to showIfNeeded.
     */
    @JSMethod(uiThread = true)
    public void show(JSONObject dic, JSCallback callback) {
        if(floatKeyboard!=null){
            floatKeyboard.updateContext(mContext);
            if (!floatKeyboard.isInitialized()) {
                floatKeyboard.init();
            }
            floatKeyboard.showIfNeeded();
        }
    }

    /**
     * Returns the record in preferences file backAppTime and then clears it, so each record is
     * returned once. A second call gets code 0, empty type and msg, and timestamp 0, the same
     * shape as when no context is found. The context is taken from the Weex instance first, then
     * the uni instance, then the static mContext.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getBackAppData(JSONObject dic) {
        Context context = null;
        if (mWXSDKInstance != null) {
            context = mWXSDKInstance.getContext();
        } else if (mUniSDKInstance != null) {
            context = mUniSDKInstance.getContext();
        } else {
            context = mContext;
        }
        JSONObject response = new JSONObject();
        if (context == null) {
            response.put("code", 0);
            response.put("type", "");
            response.put("msg", "");
            response.put("timestamp", 0);
            return response;
        }
        context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences preferences = context.getSharedPreferences("backAppTime", Context.MODE_PRIVATE);
        long timestamp = preferences.getLong("timestamp", 0L);
        String type = preferences.getString("type", "");
        int code = preferences.getInt("code", 0);
        String msg = preferences.getString("msg", "");

        response.put("code", code);
        response.put("type", type);
        response.put("msg", msg);
        response.put("timestamp", timestamp);

        // Clear cache after reading.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("type", "");
        editor.putInt("code", 0);
        editor.putString("msg", "");
        editor.putLong("timestamp", 0L);
        // commit writes synchronously, so a call right after sees the cleared values.
        editor.commit();
        // Refreshes the floating keyboard with the application context here, not with mContext.
        if (floatKeyboard != null) {
            floatKeyboard.updateContext(context);
        }

        return response;
    }




    // 登录
    @JSMethod(uiThread = true)
    public void login(String jwt) {
        // Passes the token straight to floatKeyboard, which init must have created first.
        floatKeyboard.login(jwt);
    }
    // 退出
    @JSMethod(uiThread = true)
    public void close() {
        floatKeyboard.close();
    }

    /**
     * Tries the available-virtual-keyboards page by naming the settings component and fragment. If
     * startActivity throws, for example when that component does not exist, it opens the generic
     * input method settings action.
     */
    @UniJSMethod
    public void openInputSetting() {
        Context context = mUniSDKInstance.getContext();
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.SubSettings"));
            intent.putExtra(":settings:show_fragment", "com.android.settings.inputmethod.AvailableVirtualKeyboardFragment");
            intent.putExtra(":settings:show_fragment_as_subsetting", true);
            context.startActivity(intent);
        } catch (Exception ignored) {
            context.startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
        }
    }

    @UniJSMethod
    public void openAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", Mainactivity.getPackageName(), null);
        intent.setData(uri);
        Mainactivity.startActivity(intent);
    }
    @UniJSMethod
    public void openKeyboardSetting() {
        Context context = mUniSDKInstance.getContext();
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.SubSettings"));
            intent.putExtra(":settings:show_fragment", "com.android.settings.inputmethod.AvailableVirtualKeyboardFragment");
            intent.putExtra(":settings:show_fragment_as_subsetting", true);
            context.startActivity(intent);
        } catch (Exception ignored) {
            context.startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
        }
    }

    @UniJSMethod
    public void selectKeyboard() {
        InputMethodManager imm = (InputMethodManager) (mContext.getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.showInputMethodPicker();
        new InputMethodChangeObserver(mContext,new Handler(Looper.getMainLooper()), () -> {
            isKeyboardSelected();
            sendEvent("select_keyboard_event",0,"success");
            Map<String,Object> map = new HashMap<>();
            map.put("code",0);
            mUniSDKInstance.fireGlobalEventCallback("select_keyboard_event", map );
        }).register();
    }

    @UniJSMethod
    public boolean isOpenKeyboard() {
        String name;
        InputMethodManager imm = (InputMethodManager) (mContext.getSystemService(Context.INPUT_METHOD_SERVICE));
        List<InputMethodInfo> inputMethodInfo = imm.getEnabledInputMethodList();
        String packageName = mContext.getPackageName();
        for (InputMethodInfo info : inputMethodInfo) {
            name = info.getPackageName();
            if (name.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
    @UniJSMethod
    public void isOpen(UniJSCallback callback) {
        try {
            boolean result = isOpenKeyboard();
            if (callback != null) {
                callback.invoke(result);
            }
        } catch (Exception ignored) {
            // The page still gets an answer when the check itself fails.
            if (callback != null) {
                callback.invoke(false);
            }
        }
    }
    @UniJSMethod
    public void isNotifyEnabled(UniJSCallback callback) {
        boolean enabled = false;
        try {
            enabled = NotificationUtils.isNotifyEnabled(mContext);
        } catch (Exception ignored) {
        }
        callback.invoke(enabled);
    }

    @UniJSMethod
    public void openNoticeSetting(UniJSCallback callback) {
        boolean opened = false;
        try {
            opened = NotificationUtils.openNoticeSetting(mContext);
        } catch (Exception ignored) {
        }
        callback.invoke(opened);
    }

    @UniJSMethod
    public boolean isHyper() {
        String deviceManufacturer = Build.MANUFACTURER;
        if ("xiaomi".equalsIgnoreCase(deviceManufacturer)) {
            return ClipBoardUtil.isHyperOSByIncremental();
        } else {
            return false;
        }
    }

    @UniJSMethod(uiThread = false)
    public void openMiPrivacySafe() {
        ClipBoardUtil.openMiPrivacySafe(mContext);
    }

    @UniJSMethod(uiThread = false)
    public void openMiPrivacySafe2() {
        ClipBoardUtil.openMiPrivacySafe2(mContext);
    }

    @UniJSMethod(uiThread = false)
    public boolean isKeyboardSelected() {
        try {
            return ClipBoardUtil.isKeyboardEnabledAndSelected(mContext);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @UniJSMethod(uiThread = false)
    public boolean hasScreenPrivacy() {
        Context context = mUniSDKInstance.getContext();
        return ClipBoardUtil.hasScreenPrivacy(context);
    }

    @UniJSMethod(uiThread = false)
    public void openPrivacySafe() {
        Context context = mUniSDKInstance.getContext();
        ClipBoardUtil.openPrivacySafe(context);
    }

}
