/*
 * Shared fixture for the Robolectric tests. Before each test it clears the singletons and float
 * windows an earlier test may have left, starts a fresh local API server with two accounts,
 * creates an Activity and binds a new Main to it. After each test it stops the screenshot analysis
 * and drains pending work before stopping the server. Subclasses drive Main and read the results
 * through the recorded page callbacks, the main-looper helpers idle and waitFor, and lookups of
 * the EasyFloat windows and the started intents.
 */
package com.melravel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lzf.easyfloat.EasyFloat;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import localapi.ApiServer;

/** The page host for the tests: the local API stand-in, an Activity wrapped as the page, Main bound to it. */
public abstract class PageHost {
    ApiServer api;
    Activity activity;
    Application app;
    Main main;
    /** What the page's callbacks received: "keep " or "once " and the JSON. */
    final List<String> page = new ArrayList<>();

    /**
     * Records with no prefix, so its entries read plainly as "keep ..." or "once ...".
     */
    final JSCallback pageCallback = callback("");

    /**
     * The name is put before the kind, so callback("req ") records entries such as "req once
     * {...}".
     */
    JSCallback callback(String name) {
        return new JSCallback() {
            public void invoke(Object data) { page.add(name + "once " + data); }
            public void invokeAndKeepAlive(Object data) { page.add(name + "keep " + data); }
        };
    }

    /**
     * Both invoke kinds land in the same list, so a test sees the answers in order without telling
     * one-off answers from kept-alive ones.
     */
    static io.dcloud.feature.uniapp.bridge.UniJSCallback uni(List<Object> out) {
        return new io.dcloud.feature.uniapp.bridge.UniJSCallback() {
            public void invoke(Object data) { out.add(data); }
            public void invokeAndKeepAlive(Object data) { out.add(data); }
        };
    }

    @Before
    public void setUp() throws Exception {
        // FloatKeyboard and ShituFloat keep their single instances in static fields; nulling them
        // makes getInstance build fresh ones. The Loading flag is put back to false for this test.
        ReflectionHelpers.setStaticField(FloatKeyboard.class, "instance", null);
        ReflectionHelpers.setStaticField(FloatKeyboard.class, "Loading", false);
        ReflectionHelpers.setStaticField(ShituFloat.class, "instance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(EasyFloat.class, "windows")).clear();
        // The server is started with salt s1, the same salt that options() hands to Main. It holds
        // the accounts t1 with 5 and spent with 0; ShituTest later reads t1 drop from 5 to 4.
        api = ApiServer.start(0, "s1").addAccount("t1", 5).addAccount("spent", 0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = activity.getApplication();
        // Overlay permission is granted by default, and tests that need it refused turn it off
        // themselves.
        ShadowSettings.setCanDrawOverlays(true);
        // The host app's launch activity, which backApp starts.
        ResolveInfo launcher = new ResolveInfo();
        // Registering a launcher activity for this package lets the launch intent be resolved
        // under Robolectric.
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = app.getPackageName();
        launcher.activityInfo.name = "io.dcloud.PandoraEntry";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), launcher);
        main = new Main();
        main.bind(new WXModule.PageInstance(activity));
    }

    /** Lets requests still in flight finish inside this test, so none reaches the next one. */
    @After
    public void tearDown() throws InterruptedException {
        ShituAnalysis.getInstance(activity, null).stop();
        // The real sleep lets worker threads finish their requests. The 500 ms idle then runs the
        // results they posted to the main looper before the server goes away.
        Thread.sleep(300);
        idle(500);
        api.stop();
    }

    JSONObject options(String token) {
        JSONObject o = new JSONObject();
        o.put("token", token);
        o.put("salt", "s1");
        o.put("gender", 1);
        o.put("search_url", api.base() + "/search");
        o.put("ai_url", api.base() + "/ai");
        o.put("ai_domain", api.base());
        o.put("styles", JSONArray.parseArray("[{\"style_id\":3,\"custom_id\":0,\"emoji\":\"😄\",\"title\":\"幽默\"}]"));
        return o;
    }

    static void idle(long ms) {
        // The main looper is paused under Robolectric; this runs every task that falls due within
        // the next ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 20 ms real sleep plus 50 ms of looper time: about 4 s of wall
        // clock and 10 s of looper time before the assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    void clip(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", text));
    }

    /** The launch intent that backApp started last, or null. */
    Intent backApp() {
        // Started activities are queued. Entries without a type extra are skipped, and because the
        // queue is drained, a second call returns null until something new is started.
        Intent i = shadowOf(app).getNextStartedActivity();
        while (i != null && !i.hasExtra("type")) i = shadowOf(app).getNextStartedActivity();
        return i;
    }

    View floatView(String tag) {
        return EasyFloat.getFloatView(tag);
    }

    View bar(int id) {
        return floatView(FloatKeyboard.TAG).findViewById(id);
    }

    String toast() {
        View t = floatView(FloatKeyboard.TAG3);
        // TAG3 is the toast window; the result is null when none is showing, otherwise it is the
        // message text.
        return t == null ? null : ((TextView) t.findViewById(R.id.toastT)).getText().toString();
    }

}
