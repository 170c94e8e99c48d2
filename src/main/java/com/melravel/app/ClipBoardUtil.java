/*
 * Static helpers shared across the app: clipboard read and clear, delivery of events to one stored
 * page callback, a cached document path, and opening system or vendor settings screens. An event
 * from backApp or sendEvent is built as an org.json object. detailData converts it to a fastjson
 * object and hands it to the callback, which stays alive so it can fire again. setEventCallBack
 * must run before sendEvent for events to arrive, since until then they are dropped. Two private
 * preference files are used: one holds the cached path and the other holds the last backApp event.
 */
package com.melravel.app;

import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.taobao.weex.bridge.JSCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for clipboard access, results sent to the page callback, cached preferences and
 * permission screens. One callback reference is shared by all callers.
 */
public class ClipBoardUtil {
    /**
     * Static, so a later registration from any caller replaces it for all of them; no shown code
     * sets it back to null.
     */
    private static JSCallback eventCallback;

    /**
     * The callback passed last replaces any earlier one. sendEvent drops events while it is null.
     */
    public static void setEventCallBack(JSCallback callback) {
        eventCallback = callback;
    }
    /**
     * Preference file and key for the cached document path, read and written only by
     * saveDocPathToCache and getDocPathFromCache.
     */
    private static final String PREF_NAME = "cache_pref";
    private static final String KEY_DOC_PATH = "doc_path";
    /**
     * 粘贴
     *
     * @param context
     * @return 返回粘贴内容
     */
    public static String paste(Context context) throws Exception {
        try {
            // Returns "" when the service is unavailable; otherwise the steps below tell an empty
            // clipboard apart from one the app may not read.
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // When no clip is reported, an empty plain-text clip is written and the check is
                // repeated. If a clip now shows, the clipboard was simply empty and "" is
                // returned. If it still reports none, reading is treated as blocked and an
                // exception is thrown to the caller.
                if(!clipboard.hasPrimaryClip()){
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, ""));
                    if(!clipboard.hasPrimaryClip()){
                        Log.e("no perssion", "paste no perssion");
                        //因为无法读取内容，所以也无法
                        throw new Exception();//这里抛出异常
                    }
                    return "";
                }
                // Only the first item of the clip is read. An empty clip, empty text or an item
                // without text, such as a URI, all give "".
                if (clipboard.getPrimaryClip().getItemCount() > 0) {
                    String content = Objects.toString(clipboard.getPrimaryClip().getItemAt(0).getText(), "");
                    if (!TextUtils.isEmpty(content)) {
                        return content;
                    } else return "";
                } else return "";
            }
            return "";
        } catch (Exception error) {
            throw error;
        }
    }
    /**
     * Overwrites the primary clip with an empty plain-text clip rather than removing it, so a
     * later paste finds a clip whose first item is "" and returns "". Returns true whenever it
     * does not throw.
     */
    public static boolean clear(Context context) throws Exception {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
        return true;
    }


    /**
     * Copies array[start, end) into a new list, with end exclusive. For example, (arr, 9, 18)
     * copies indexes 9 to 17. If start >= end the list is empty.
     */
    public static List subArray(JSONArray array, int start, int end) {
        // opt returns null for an index past the array's end, so an end beyond the length adds
        // null entries instead of throwing.
        List arr = new ArrayList<>();
        for( ; start < end; start++){
            arr.add(array.opt(start));
        }
        return arr;
    }

    /*保存值*/
    public static void backApp(Context context, String eventType, int code, String msg) {
        // Brings the app's own launch activity to the front with the event as extras, records the
        // same event in the backAppTime preferences, then delivers it through sendEvent. The
        // timestamp here is in seconds (12345678 ms becomes 12345), while the callback receives
        // sendEvent's own time in milliseconds.
        long timestamp = System.currentTimeMillis() / 1000L;
        // Requires the package to declare a launcher activity; getLaunchIntentForPackage returns
        // null otherwise.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra("type", eventType);
        intent.putExtra("code", code);
        intent.putExtra("msg", msg);
        intent.putExtra("timestamp", timestamp);

        // 设置启动方式为 FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK, added above.
        context.startActivity(intent);

        SharedPreferences sharedPreferences = context.getSharedPreferences("backAppTime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("type", eventType);
        editor.putInt("code", code);
        editor.putLong("timestamp", timestamp);
        editor.putString("msg", msg);
        // commit writes synchronously, so the record is stored before the event is sent;
        // saveDocPathToCache uses apply instead.
        editor.commit();
        sendEvent(eventType, code, msg);
    }
    public static void sendEvent(String eventType, int code, String msg) {
        // Stamps the event with the current time in milliseconds.
        sendEvent(eventType, code, msg, System.currentTimeMillis());
    }
    public static void sendEvent(String eventType, int code, String msg, long time) {
        // A null msg becomes "" so the "msg" key is always present, because JSONObject.put with a
        // null value removes the key. A null eventType likewise leaves out "event".
        if (msg == null) {
            msg = "";
        }
        JSONObject ret = new JSONObject();
        // These puts use literal keys and int or long values, so none of them throws, and the
        // empty catch never leaves ret partly built.
        try {
            ret.put("code", code);
            ret.put("event", eventType);

            ret.put("msg", msg);
            ret.put("timestamp", time);
        } catch (Exception err) {

        }

        // Without a registered callback the event is dropped silently.
        if (eventCallback == null) return;
        ClipBoardUtil.detailData(eventCallback, true, ret);
    }
    /*发送事件*/
    public static void detailData(JSCallback callback, boolean keepCallback, JSONObject ret) {
        if (callback == null) return;
        try {
            Log.e("#####", ret.toString() + " ");
            // Re-parses the org.json text with fastjson so the callback receives a fastjson object
            // rather than an org.json one.
            Object data = com.alibaba.fastjson.JSON.parseObject(ret.toString());
            // invokeAndKeepAlive leaves the callback usable for further calls, while invoke is a
            // one-shot reply.
            if (keepCallback) {
                callback.invokeAndKeepAlive(data);
            } else {
                callback.invoke(data);
            }
        } catch (Exception error1) {

        }
    }
    public static void saveDocPathToCache(Context context, String docPath) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_DOC_PATH, docPath);
        // apply writes to disk asynchronously. A following getDocPathFromCache in the same process
        // still sees the new value, because the in-memory copy is updated at once.
        editor.apply();
    }
    public static String getDocPathFromCache(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns null until saveDocPathToCache has stored a path.
        return sharedPreferences.getString(KEY_DOC_PATH, null);
    }
    /**
     * Picks a settings intent by Build.MANUFACTURER, compared ignoring case. Any maker outside the
     * checked branches goes straight to this app's system details page, which is also the fallback
     * if the chosen screen cannot be started.
     */
    public static void requestBackgroundPopupPermission(Context context) {
        Intent intent = new Intent();
        String manufacturer = Build.MANUFACTURER;

        if ("xiaomi".equalsIgnoreCase(manufacturer) || "redmi".equalsIgnoreCase(manufacturer)) {
            try {
                intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.putExtra("extra_pkgname", context.getPackageName());
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"));
                context.startActivity(intent);
            } catch (Exception e) {
                // If the first launch throws, the intent is filled with the same action, class and
                // package extra and is launched by the shared step below.
                intent.setAction("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                intent.putExtra("extra_pkgname", context.getPackageName());
            }
        } else if ("huawei".equalsIgnoreCase(manufacturer)) {
            // Each vendor branch targets a named component in a preinstalled security app; if that
            // component is absent, startActivity throws and the catch below takes over.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("packageName", context.getPackageName());
            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.permissionmanager.ui.MainActivity"));
        } else if ("oppo".equalsIgnoreCase(manufacturer)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("packageName", context.getPackageName());
            intent.setComponent(new ComponentName("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity"));
        } else if ("vivo".equalsIgnoreCase(manufacturer)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName("com.iqoo.secure",
                    "com.iqoo.secure.safeguard.SoftPermissionDetailActivity"));
        } else {
            // Default: the standard application details screen for this package.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
        }

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // 如果无法启动特定的设置页面，就启动通用的应用程序详情页
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
        }
    }

    /**
     * Reads the popup_window value through a vendor secure-settings class found by reflection.
     * Only 1 gives true; a missing class or method, or a failed call, gives false.
     */
    public static boolean isMiuiPopupPermissionGranted(Context context) {
        try {
            // Get the secure settings container class.
            Class<?> miuiSettingsClass = Class.forName("android.provider.MiuiSettings$Secure");
            Method getIntValMethod = miuiSettingsClass.getMethod("getInt", ContentResolver.class, String.class);
            // invoke takes a null receiver because getInt is called as a static method; a null
            // return fails the unboxing cast and ends in the catch as false.
            int val = (int) getIntValMethod.invoke(null, context.getContentResolver(), "popup_window");
            return val == 1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isMiuiPopupAllowed(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            // 通过反射调用 checkOpNoThrow，检查 op 编号 10021 是否允许
            Method checkOpMethod = appOpsManager.getClass().getMethod("checkOpNoThrow", int.class, int.class, String.class);
            // checkOpNoThrow is reached by reflection because it is not callable with these
            // arguments through the public API. A missing method or failed call gives false.
            Integer result = (Integer) checkOpMethod.invoke(appOpsManager, 10021, Process.myUid(), context.getPackageName());
            // result is unboxed for the comparison, so a null return throws and is turned into
            // false by the catch.
            return result == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            Log.e("xiaomi_popup", "not support");
            return false;
        }
    }

    /** HyperOS builds name their incremental version "OS…", MIUI builds "V…". */
    public static boolean isHyperOSByIncremental() {
        String incremental = Build.VERSION.INCREMENTAL;
        // A null incremental string gives false, and the prefix check is case-sensitive, so a
        // lowercase "os" does not match.
        return incremental != null && incremental.startsWith("OS");
    }

    /** Screen-share protection hides chat content from captures; the vendor stores it as a secure setting. */
    public static boolean hasScreenPrivacy(Context context) {
        // A missing setting reads as the default 0, so only an explicit 1 gives true.
        return Settings.Secure.getInt(context.getContentResolver(), "screen_share_protection_on", 0) == 1;
    }

    /** The vendor's screen-share protection page, or the privacy settings where it is missing. */
    public static void openMiPrivacySafe(Context context) {
        openFirst(context, new Intent().setClassName("com.miui.securitycenter",
                "com.miui.permcenter.privacymanager.ScreenShareProtectionActivity"),
                new Intent(Settings.ACTION_PRIVACY_SETTINGS));
    }

    /** The vendor's security center, or the security settings where it is missing. */
    public static void openMiPrivacySafe2(Context context) {
        // getLaunchIntentForPackage returns null when the package is not installed. openFirst then
        // throws on addFlags inside its try and opens the security settings instead.
        openFirst(context, context.getPackageManager().getLaunchIntentForPackage("com.miui.securitycenter"),
                new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }

    public static void openPrivacySafe(Context context) {
        // Generic privacy settings, or the main settings screen if that action cannot be started.
        openFirst(context, new Intent(Settings.ACTION_PRIVACY_SETTINGS), new Intent(Settings.ACTION_SETTINGS));
    }

    /**
     * Adds NEW_TASK so contexts that are not activities can launch. Any exception, including one
     * from a null intent, switches to the fallback, whose own failure is not caught.
     */
    private static void openFirst(Context context, Intent intent, Intent fallback) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            context.startActivity(fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** True when this app's input method is both enabled and the current default. */
    public static boolean isKeyboardEnabledAndSelected(Context context) {
        String pkg = context.getPackageName();
        String current = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (android.view.inputmethod.InputMethodInfo info : imm.getEnabledInputMethodList()) {
            // Matches only an enabled input method whose package is this app and whose id equals
            // the default input method setting; a null setting never matches because equals(null)
            // is false.
            if (info.getPackageName().equals(pkg) && info.getId().equals(current)) {
                return true;
            }
        }
        return false;
    }

    public static String getAppName(Context context) {
        // loadLabel gives the label from the manifest, or the package name when no label is set.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
