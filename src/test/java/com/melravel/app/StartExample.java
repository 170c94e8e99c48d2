/*
 * Runs the app's page-facing module and its input method once, in one pass under Robolectric,
 * against a local ApiServer, and prints what each step returns. The page half binds Main to an
 * activity, calls init before show with options that point every URL at the local server, then
 * opens the second float with showBig and logs in. The Android half creates MyInputMethodService,
 * starting it in the order the system uses, and prints the visible text of its input view. The UTS
 * half streams an AI reply, saves a media file and looks up a screenshot, then stops the server.
 */
package com.melravel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lzf.easyfloat.EasyFloat;
import com.melravel.floatkeyboard.MyInputMethodService;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import io.dcloud.uts.UTSAndroid;
import kotlin.Unit;
import localapi.ApiServer;
import uts.sdk.modules.luckAi.AIStreamRequest;
import uts.sdk.modules.luckFile.FileUtil;
import uts.sdk.modules.luckPicker.ScreenshotUtil;

/**
 * The start example: does the page's part and Android's part once and prints what comes back.
 * Run: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // The token and salt given here must match the ones placed in the options and in the
        // stream header, or the server has no matching account.
        ApiServer api = ApiServer.start(0, "demo-salt").addAccount("demo-token", 20);
        System.out.println("local API: " + api.base());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The UTS calls below read the app context from UTSAndroid, so it is set before any of
        // them runs.
        UTSAndroid.INSTANCE.setAppContext(activity.getApplicationContext());
        // Overlay permission is granted in the shadow so EasyFloat is allowed to add its floating
        // views.
        ShadowSettings.setCanDrawOverlays(true);

        // The page: its module instance, bound to the page, and a callback that prints.
        Main main = new Main();
        // The module is bound to the page before init and show, which both run against that page.
        main.bind(new WXModule.PageInstance(activity));
        JSCallback page = new JSCallback() {
            public void invoke(Object data) { System.out.println("page <- " + data); }
            public void invokeAndKeepAlive(Object data) { System.out.println("page <- " + data); }
        };
        JSONObject options = new JSONObject();
        options.put("token", "demo-token");
        options.put("salt", "demo-salt");
        options.put("gender", 1);
        options.put("search_url", api.base() + "/search");
        options.put("ai_url", api.base() + "/ai");
        options.put("ai_domain", api.base());
        options.put("prologue_url", api.base() + "/prologue");
        options.put("ai_huashu_gen_url", api.base() + "/huashu_gen");
        options.put("ai_huashu_url", api.base() + "/huashu");
        options.put("prologue_cate", JSONArray.parseArray("[{\"type_id\":1,\"title\":\"开场\"},{\"type_id\":2,\"title\":\"邀约\"}]"));
        options.put("styles", JSONArray.parseArray("[{\"style_id\":1,\"custom_id\":0,\"emoji\":\"😄\",\"title\":\"幽默\"},"
                + "{\"style_id\":2,\"custom_id\":0,\"emoji\":\"🌸\",\"title\":\"温柔\"}]"));
        // init receives the same options object before show.
        main.init(options, page);
        main.show(options, page);
        // The floats are added through main-looper tasks, so the looper is run before the float
        // view is looked up.
        idle();
        System.out.println("float button shown: " + (EasyFloat.getFloatView(FloatKeyboard.TAG) != null));
        System.out.println("showBig: " + main.showBig());
        idle();
        System.out.println("panel shown: " + (EasyFloat.getFloatView(FloatKeyboard.TAG2) != null));
        main.login("demo-jwt");
        idle();

        // Android: the input method as the system starts it.
        MyInputMethodService ime = Robolectric.buildService(MyInputMethodService.class).create().get();
        // The calls follow the system's order: the input view is created first, then input starts
        // on a plain-text editor, then the input view starts.
        View input = ime.onCreateInputView();
        EditorInfo editor = new EditorInfo();
        editor.inputType = InputType.TYPE_CLASS_TEXT;
        ime.onStartInput(editor, false);
        ime.onStartInputView(editor, false);
        idle();
        StringBuilder shown = new StringBuilder();
        texts(input, shown);
        System.out.println("keyboard shows: " + shown);

        // The page's UTS calls.
        StringBuilder streamed = new StringBuilder();
        HashMap<String, Object> header = new HashMap<>();
        // The time is in whole seconds. The key is the MD5 of the time followed by the salt, so a
        // time of "100" gives md5("100demo-salt").
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        header.put("token", "demo-token");
        header.put("time", time);
        header.put("key", ApiServer.md5(time + "demo-salt"));
        AIStreamRequest.INSTANCE.requestStream(api.base() + "/ai/stream?content=hello", header,
                chunk -> { streamed.append(chunk); return Unit.INSTANCE; },
                done -> { System.out.println("stream: " + streamed); return Unit.INSTANCE; },
                error -> { System.out.println("stream error: " + error); return Unit.INSTANCE; });
        // This polls up to 50 times, 100 ms apart (about 5 s at most), until the first chunk
        // arrives. Each pass runs the main looper so posted chunk callbacks get delivered.
        for (int i = 0; i < 50 && streamed.length() == 0; i++) { Thread.sleep(100); idle(); }
        // After the first chunk, the remaining chunks and the done callback are given a short
        // while to arrive before the looper runs again.
        Thread.sleep(300);
        idle();
        // Image-read permission is granted before the media and screenshot calls, which read
        // images.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        File image = new File(activity.getFilesDir(), "demo.png");
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        System.out.println("saveMediaFile: " + FileUtil.INSTANCE.saveMediaFile(activity, image.getPath(), "image", "demo.png"));
        System.out.println("getLatestScreenshot: " + ScreenshotUtil.getLatestScreenshot(activity, 15, activity.getCacheDir().getPath()));
        // The server is stopped only after every request above has finished.
        api.stop();
    }

    /**
     * Advances the main looper's clock by 200 ms, running every task that falls due in that
     * window.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    /**
     * Walks the tree depth-first and appends each visible, non-empty TextView's text in brackets.
     * A hidden view drops its whole subtree, so a layout holding "a", an empty view and a hidden
     * "b" yields "[a]".
     */
    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append('[').append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
