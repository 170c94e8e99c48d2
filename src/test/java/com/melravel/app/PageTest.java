/*
 * Drives Main as the page would, through init, show, showBig, login, close and the settings and
 * status calls. Each test checks the effects: stored preferences, the JSON the page callbacks
 * receive, the floating views EasyFloat holds, the clipboard, and the intents started back into
 * the host app. Each test starts from the fresh state PageHost sets up and calls init first. It
 * then uses idle or waitFor to let main-looper work and replies from the local server arrive
 * before asserting.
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
import android.net.Uri;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import localapi.ApiServer;

/** The page's calls of Main and the floating assistant, against the local API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PageTest extends PageHost {

    @Test
    public void initStoresSettingsSetsUpTheFloatsAndAnswersThePage() {
        // init stores the options as JSON under value in the data preferences and sets up both
        // floats.
        main.init(options("t1"), pageCallback);
        String stored = app.getSharedPreferences("data", Context.MODE_PRIVATE).getString("value", null);
        assertEquals(api.base() + "/ai", JSONObject.parseObject(stored).getString("ai_url"));
        // The page hears back on its kept callback, with the init result as the first entry.
        assertEquals("keep {\"msg\":\"success\",\"code\":0,\"type\":\"init\"}", page.get(0));
        assertTrue(FloatKeyboard.getInstance(activity, null).isInitialized());
        assertTrue(ReflectionHelpers.<Boolean>getField(ShituFloat.getInstance(activity, null), "initialized"));

        JSONObject member = JSONObject.parseObject("{\"list\":[{\"id\":7,\"level_name\":\"月卡\",\"price\":30}]}");
        // init_member keeps its list as given under member_config and tells the page through an
        // init_member event.
        main.init_member(member, null);
        assertEquals(member, JSONObject.parseObject(app.getSharedPreferences("data", 0).getString("member_config", "")));
        assertTrue(page.get(page.size() - 1).matches("keep \\{.*\"event\":\"init_member\".*"));
    }

    @Test
    public void permissionRequestOpensTheOverlayScreenAndAnswersOnce() {
        main.init(options("t1"), pageCallback);
        // Refusing overlays after init makes checkPermission report false, so requestPermission
        // has to go through the settings screen.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(main.checkPermission());
        main.requestPermission(callback("req "));
        assertEquals(123, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(main.checkPermission());
        page.clear();
        // Two results arrive with the same request code. The request's own callback gets one once
        // answer, on the first result, while the page callback gets a kept answer each time.
        main.onActivityResult(123, Activity.RESULT_OK, null);
        main.onActivityResult(123, Activity.RESULT_OK, null);
        assertEquals(List.of("req once {\"Permission\":true}", "keep {\"Permission\":true}", "keep {\"Permission\":true}"), page);
        // A result with another request code is ignored, leaving the three entries.
        main.onActivityResult(5, Activity.RESULT_OK, null);
        assertEquals(3, page.size());
    }

    @Test
    public void showMakesTheButtonWhoseBarGoesBackToTheAppWithTheClipboard() throws Exception {
        main.init(options("t1"), pageCallback);
        // After a short idle the button window appears with its change bar open; tapping the icon
        // folds the bar.
        main.show(null, null);
        idle(100);
        assertEquals(View.VISIBLE, bar(R.id.change_bar).getVisibility());
        bar(R.id.float_icon).performClick();
        assertEquals(View.GONE, bar(R.id.change_bar).getVisibility());

        clip("在吗");
        // With text on the clipboard, the search bar goes back to the app, passes the text as msg
        // and remembers the type in backAppTime.
        bar(R.id.change_search).performClick();
        idle(100);
        Intent back = backApp();
        assertEquals("float_search", back.getStringExtra("type"));
        assertEquals("在吗", back.getStringExtra("msg"));
        assertEquals("float_search", app.getSharedPreferences("backAppTime", 0).getString("type", ""));

        clip("");
        // An empty clipboard keeps the deep bar from leaving the keyboard and shows a toast
        // instead.
        bar(R.id.deep_seek).performClick();
        idle(100);
        assertNull(backApp());
        assertEquals("请先复制Ta说的话", toast());

        // This keyboard is not enabled: the bar sends the user to the keyboard settings.
        bar(R.id.change_input).performClick();
        idle(100);
        assertEquals("open_keyboard_setting", backApp().getStringExtra("type"));

        // The float switch opens the big panel window TAG2.
        bar(R.id.change_float).performClick();
        idle(100);
        assertNotNull(floatView(FloatKeyboard.TAG2));
    }

    /** Pastes into the big panel and waits for both answers. */
    View pasteIntoBigPanel(String token, String text) throws Exception {
        main.init(options(token), pageCallback);
        main.showBig();
        idle(100);
        View panel = floatView(FloatKeyboard.TAG2);
        clip(text);
        // The paste button takes the clipboard text into the panel and starts the requests. This
        // returns at once, and each test waits for the replies it needs.
        panel.findViewById(R.id.pasteB).performClick();
        return panel;
    }

    @Test
    public void showBigGetsSuggestionsAndTheStreamedAnswerAndCopiesASuggestion() throws Exception {
        View panel = pasteIntoBigPanel("t1", "周末去哪");
        RecyclerView list = panel.findViewById(R.id.listView);
        TextView ai = panel.findViewById(R.id.aiT);
        // Both the ai answer reaching the page and the suggestion list getting its adapter must
        // have happened, and either can come first.
        waitFor(() -> page.stream().anyMatch(e -> e.contains("\"type\":\"ai\"")) && list.getAdapter() != null);
        idle(100);
        assertEquals("周末去哪", ((TextView) panel.findViewById(R.id.editText)).getText().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        // The server's answer names the first style and counts the text: 周末去哪 has 4 characters,
        // hence 4个字.
        assertEquals("（幽默）收到你说的「周末去哪」，4个字我都记住啦。", ai.getText().toString());
        assertTrue(page.contains("keep {\"msg\":\"done\",\"code\":0,\"type\":\"ai\"}"));

        // onItemClick2 takes a suggestion by position, copies it and reports it to the page as
        // type copy with code 2.
        FloatKeyboard.getInstance(activity, null).onItemClick2(1);
        idle(100);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("周末去哪？那我们下次一起试试吧", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(page.contains("keep {\"msg\":\"周末去哪？那我们下次一起试试吧\",\"code\":2,\"type\":\"copy\"}"));
    }

    @Test
    public void copyingASuggestionLetsTheStreamedAnswerFinish() throws Exception {
        CountDownLatch rest = new CountDownLatch(1);
        // A streamed route that sends its first piece and then blocks on the latch, so the test
        // can act while the answer is half done.
        api.route("/ai_half", true, call -> {
            call.piece("先说一半，");
            rest.await();
            call.piece("再说完。");
        });
        JSONObject options = options("t1");
        options.put("ai_url", api.base() + "/ai_half");
        main.init(options, pageCallback);
        main.showBig();
        idle(100);
        View panel = floatView(FloatKeyboard.TAG2);
        clip("周末去哪");
        panel.findViewById(R.id.pasteB).performClick();
        TextView ai = panel.findViewById(R.id.aiT);
        FloatKeyboard floats = FloatKeyboard.getInstance(activity, null);
        // alist2 holds the suggestions. The copy below must come while they are present and the
        // answer shows only the first piece.
        waitFor(() -> {
            JSONArray suggestions = ReflectionHelpers.getField(floats, "alist2");
            return "先说一半，".equals(ai.getText().toString()) && suggestions != null && suggestions.size() == 3;
        });
        floats.onItemClick2(0);
        idle(100);
        // Releasing the latch after the copy shows the copy did not end the stream: the second
        // piece still arrives and the page gets done.
        rest.countDown();
        waitFor(() -> page.contains("keep {\"msg\":\"done\",\"code\":0,\"type\":\"ai\"}"));
        idle(100);
        assertEquals("先说一半，再说完。", ai.getText().toString());
    }

    @Test
    public void aClipWithoutTextIsNotPasted() {
        main.init(options("t1"), pageCallback);
        main.showBig();
        idle(100);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newRawUri("t", Uri.parse("content://media/1")));
        // A clip holding only a URI has no text, so pasting shows a toast and leaves the edit box
        // empty.
        floatView(FloatKeyboard.TAG2).findViewById(R.id.pasteB).performClick();
        idle(100);
        assertEquals("请先复制Ta说的话，再点击粘贴", toast());
        assertEquals("", ((TextView) floatView(FloatKeyboard.TAG2).findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void spentAndUnknownAccountsGoBackToTheAppToPayOrLogIn() throws Exception {
        // spent has 0 uses left, so the search answer is followed by a trip back to the app to
        // open VIP.
        View panel = pasteIntoBigPanel("spent", "你好");
        waitFor(() -> page.stream().anyMatch(e -> e.contains("\"type\":\"search\"")));
        assertEquals("openvip", backApp().getStringExtra("type"));
        // An answer offering VIP or a top-up after its first character opens the purchase.
        TextView ai = panel.findViewById(R.id.aiT);
        // Here the offer starts at index 0, so tapping starts nothing. The recharge text below has
        // it later in the text and goes back with recharge.
        ai.setText("开通VIP");
        ai.performClick();
        assertNull(backApp());
        ai.setText("次数已用完，充值次数包【点击充值恋爱导师次数包】");
        ai.performClick();
        assertEquals("recharge", backApp().getStringExtra("type"));

        // Closing the floats and clearing the log lets the second paste start over with an unknown
        // token.
        FloatKeyboard.getInstance(activity, null).close();
        page.clear();
        pasteIntoBigPanel("nobody", "你好");
        // The server rejects the unknown token with code 519 in the ai answer. After that a toast
        // asks the user to log in and the app is opened at login.
        waitFor(() -> page.contains("keep {\"msg\":\"\",\"code\":519,\"type\":\"ai\"}"));
        waitFor(() -> "请重新登录".equals(toast()));
        assertEquals("login", backApp().getStringExtra("type"));
    }

    @Test
    public void loggedOutPanelAsksToLogInAndLoginAndCloseWork() {
        // An empty token shows the login layer instead of the grid.
        main.init(options(""), pageCallback);
        main.showBig();
        idle(100);
        View panel = floatView(FloatKeyboard.TAG2);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.loginL).getVisibility());
        panel.findViewById(R.id.pasteB).performClick();
        // Pasting while logged out goes back to the app at login and closes the panel.
        assertEquals("login", backApp().getStringExtra("type"));
        assertNull(floatView(FloatKeyboard.TAG2));

        main.showBig();
        idle(100);
        // login with a token swaps the login layer for the grid in the open panel.
        main.login("t1");
        panel = floatView(FloatKeyboard.TAG2);
        assertEquals(View.GONE, panel.findViewById(R.id.loginL).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.gridL).getVisibility());
        main.close();
        // close removes both windows; the 1000 ms idle lets the removal work queued on the main
        // looper finish.
        idle(1000);
        assertNull(floatView(FloatKeyboard.TAG2));
        assertNull(floatView(FloatKeyboard.TAG));
    }

    @Test
    public void backAppDataIsReturnedOnceThenCleared() {
        main.init(options("t1"), pageCallback);
        // backApp records its type, code and message, which getBackAppData returns together with a
        // timestamp.
        ClipBoardUtil.backApp(activity, "store", 3, "m");
        JSONObject first = main.getBackAppData(null);
        assertEquals("store", first.getString("type"));
        assertEquals(3, first.getIntValue("code"));
        assertEquals("m", first.getString("msg"));
        assertTrue(first.getLongValue("timestamp") > 0);
        // The second read gets the cleared defaults. Comparing reparsed JSON compares contents
        // only.
        assertEquals(JSONObject.parseObject("{\"code\":0,\"type\":\"\",\"msg\":\"\",\"timestamp\":0}"), JSONObject.parseObject(main.getBackAppData(null).toJSONString()));
    }

    @Test
    public void settingsOpenersStartTheirScreens() {
        main.init(options("t1"), pageCallback);
        main.openInputSetting();
        // Each opener starts a screen. Most go through the application context, but openAppSetting
        // goes through the activity.
        assertEquals("com.android.settings.SubSettings", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        main.openKeyboardSetting();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        main.openAppSetting();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        List<Object> answers = new ArrayList<>();
        // openNoticeSetting also answers its callback with true, the only answer the list
        // receives.
        main.openNoticeSetting(uni(answers));
        assertNotNull(shadowOf(app).getNextStartedActivity());
        main.openMiPrivacySafe();
        assertEquals("com.miui.securitycenter", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        main.openMiPrivacySafe2();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        main.openPrivacySafe();
        assertEquals(Settings.ACTION_PRIVACY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(List.of(true), answers);
    }

    @Test
    public void selectKeyboardReportsTheNextInputMethodChange() {
        main.init(options("t1"), pageCallback);
        // selectKeyboard starts watching the default input method setting.
        main.selectKeyboard();
        page.clear();
        // The first change is reported both to the kept page callback and as a global event on the
        // page instance.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "x/.Ime");
        idle(100);
        assertEquals(List.of("keep {\"msg\":\"success\",\"code\":0,\"type\":\"select_keyboard_event\"}"), page);
        WXModule.PageInstance instance = main.mUniSDKInstance;
        assertEquals("select_keyboard_event", instance.globalEvents.get(0)[0]);
        // A second change adds nothing: only the first change after selectKeyboard is reported.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "y/.Ime");
        idle(100);
        assertEquals(1, page.size());
    }

    @Test
    public void statusCallsAnswerFromTheDevice() {
        main.init(options("t1"), pageCallback);
        // Under Robolectric none of these device states is set, so each reads false.
        assertFalse(main.isOpenKeyboard());
        assertFalse(main.isKeyboardSelected());
        assertFalse(main.isHyper());
        assertFalse(main.hasScreenPrivacy());
        // Setting screen_share_protection_on to 1 is enough for hasScreenPrivacy to report true.
        Settings.Secure.putInt(app.getContentResolver(), "screen_share_protection_on", 1);
        assertTrue(main.hasScreenPrivacy());
        List<Object> answers = new ArrayList<>();
        main.isOpen(uni(answers));
        main.isNotifyEnabled(uni(answers));
        // isOpen answers false, while isNotifyEnabled may answer either way, so only its type is
        // checked.
        assertEquals(false, answers.get(0));
        assertTrue(answers.get(1) instanceof Boolean);
        // Even when built with null, the runnable opens the app's details settings.
        new RequestBackgroundPopupRunnable(null).run();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
