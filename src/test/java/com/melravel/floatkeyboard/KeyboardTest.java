/*
 * Robolectric tests of the floating keyboard's input method against a local ApiServer. Each test
 * stores settings the way the page's init does, then starts the service the way Android does on an
 * EditText (open). It drives the keys by finding views through their visible text, clicking, or
 * dispatching touches with set event times. Server answers come back on other threads, so until
 * alternates real sleeps with main-looper time. Assertions check the editor text, which panel is
 * visible, the server's per-token counts, and the intents the keyboard starts to return to the
 * app.
 */
package com.melravel.floatkeyboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.luckinput.imemodule.application.ImeHostInitCoordinator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import localapi.ApiServer;

/**
 * Picker replaces the InputMethodManager shadow for every test in this class, so picker calls are
 * counted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyboardTest.Picker.class)
public class KeyboardTest {

    /** Records the system input method picker, which Robolectric's manager does not. */
    @Implements(InputMethodManager.class)
    public static class Picker extends ShadowInputMethodManager {
        /**
         * Static, so tests read it without reaching the shadow instance. setUp resets it to zero.
         */
        static int shown;

        @Implementation
        protected void showInputMethodPicker() {
            // The bar's "切换" key must raise this to 1, and launching KeyboardPickerActivity must
            // raise it to 2.
            shown++;
        }
    }

    private ApiServer api;
    private Activity activity;
    private EditText editor;
    private MyInputMethodService ime;
    private View root;
    private InputMethod im;
    private InputConnection ic;
    private EditorInfo info;

    @Before
    public void setUp() throws Exception {
        // Two accounts exist: "tok" with 50 uses, which a reply lowers to 49, and "spent" with
        // none. The tokens "nobody" and "late" have no account, and "late" gets one partway
        // through its test.
        api = ApiServer.start(0, "salt").addAccount("tok", 50).addAccount("spent", 0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These service lists are static, so they are emptied here to keep one test's phrases out
        // of the next.
        MyInputMethodService.huashuList = new org.json.JSONArray();
        MyInputMethodService.huashuTypeDataList.clear();
        Picker.shown = 0;
        // The app's launch activity, which ClipBoardUtil.backApp starts.
        ComponentName launcher = new ComponentName(activity.getPackageName(), "com.melravel.app.Launcher");
        // The launch activity is registered with a MAIN/LAUNCHER filter so that a query for the
        // app's launcher finds it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** Lets requests still in flight finish inside this test, so none reaches the next one. */
    @After
    public void tearDown() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // The server stops only after tearDown's waiting, so late requests still get answers.
        api.stop();
    }

    private JSONObject settings(String token) {
        JSONObject o = new JSONObject();
        o.put("token", token);
        o.put("salt", "salt");
        o.put("gender", 1);
        // The keyboard rereads the styles on a new start only when this value changes; one test
        // moves it from 100 to 200.
        o.put("time", 100);
        // Shown in the bar as "[37%]".
        o.put("love_value", 37);
        o.put("ai_url", api.base() + "/ai");
        o.put("prologue_url", api.base() + "/prologue");
        o.put("ai_huashu_url", api.base() + "/huashu");
        o.put("ai_huashu_gen_url", api.base() + "/huashu_gen");
        o.put("prologue_cate", JSONArray.parseArray("[{\"type_id\":1,\"title\":\"开场\"},{\"type_id\":2,\"title\":\"邀约\"}]"));
        o.put("styles", JSONArray.parseArray("[{\"style_id\":1,\"custom_id\":0,\"emoji\":\"😄\",\"title\":\"幽默\"},"
                + "{\"style_id\":2,\"custom_id\":0,\"emoji\":\"🌸\",\"title\":\"温柔\"}]"));
        return o;
    }

    /** Stores the options as the page's init does. */
    private void store(JSONObject options) {
        ImeHostInitCoordinator.submit(activity.getApplicationContext(), options.toJSONString(), null);
    }

    /** Starts the keyboard as Android does, on an editor holding text. */
    private void open(String text) {
        ServiceController<MyInputMethodService> service = Robolectric.buildService(MyInputMethodService.class);
        // As Android creates a service: its own context whose outer context is the service, so that
        // the views it inflates find the layout's android:onClick handlers on it (Robolectric lends
        // it the application's context).
        Context base = activity.getApplication().getBaseContext().createConfigurationContext(new Configuration(
                activity.getResources().getConfiguration()));
        // Both steps must happen before create, so that onCreate and everything after it use the
        // new base context.
        ReflectionHelpers.callInstanceMethod(base, "setOuterContext", from(Context.class, service.get()));
        ReflectionHelpers.setField(ContextWrapper.class, service.get(), "mBase", base);
        ime = service.create().get();
        editor = new EditText(activity);
        activity.setContentView(editor);
        editor.setText(text);
        editor.setSelection(text.length());
        info = new EditorInfo();
        // The editor fills info while making its connection, and the same info is passed to
        // startInput below.
        ic = onMainThread(editor.onCreateInputConnection(info));
        // Input is started through the service's InputMethod interface, the way the system calls
        // it.
        im = (InputMethod) ime.onCreateInputMethodInterface();
        // attachToken's window-context step needs the system server; the window gets its token directly.
        Object window = ReflectionHelpers.getField(ime, "mWindow");
        ReflectionHelpers.callInstanceMethod(window, "setToken", from(IBinder.class, new Binder()));
        im.startInput(ic, info);
        // showWindow builds the input view, so mainView is read only after it.
        ime.showWindow(true);
        root = ime.mainView;
        // Runs the tasks that are due now, such as view setup posted during start.
        idle(0);
    }

    /** Like the system's connection to an app's editor: calls from other threads run on the editor's thread. */
    private static InputConnection onMainThread(InputConnection ic) {
        Handler main = new Handler(Looper.getMainLooper());
        return (InputConnection) Proxy.newProxyInstance(InputConnection.class.getClassLoader(),
                new Class<?>[]{InputConnection.class}, (proxy, m, args) -> {
                    // On the main thread the call goes straight through and returns its real
                    // result.
                    if (Looper.myLooper() == Looper.getMainLooper()) return m.invoke(ic, args);
                    main.post(() -> {
                        try {
                            m.invoke(ic, args);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    // The posted call has not run yet, so boolean methods report success and every
                    // other method returns null.
                    return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
    }

    /** An 80 ms press, then 500 ms before the next one. */
    private void shortTap(View key) {
        // The event times (0, then 80) match the 80 ms of looper time between them, so the
        // keyboard measures an 80 ms press.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(80);
        key.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(500);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each round sleeps 20 ms of real time so server threads can answer, then runs 50 ms of looper
     * time so their posted results land. At most 200 rounds (about 4 s real) run before the test
     * fails with "timed out".
     */
    private void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private String shown() {
        StringBuilder out = new StringBuilder();
        texts(root, out);
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append('[').append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private View view(String text) {
        View v = find(root, text);
        // A label is often a plain TextView inside a clickable row, so the search climbs to the
        // first clickable ancestor.
        assertNotNull(text + " not shown in " + shown(), v);
        while (!v.isClickable()) v = (View) v.getParent();
        return v;
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // Only an exact text match counts, and the first match in depth-first order wins. Hidden
        // subtrees are never searched.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void click(String text) {
        view(text).performClick();
        idle(0);
    }

    private void tapRow(int list, int position) {
        ListView lv = root.findViewById(list);
        // A ListView holds children only for the rows on screen, so the child index is offset.
        // With the first visible row at 3, position 5 is child 2.
        lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, position);
        idle(0);
    }

    private String row(int position) {
        // Phrase rows are org.json objects, and the text shown is their "content" field.
        return ((org.json.JSONObject) ((ListView) root.findViewById(R.id.conListView)).getItemAtPosition(position)).optString("content");
    }

    private int rows() {
        return ((ListView) root.findViewById(R.id.conListView)).getCount();
    }

    private boolean visible(int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void paste(String text) {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
        // Clicking "粘贴" makes the keyboard read the clip set just above.
        click("粘贴");
    }

    private String text() {
        return editor.getText().toString();
    }

    /** The intent that the last return to the app started, checked against the prefs it wrote. */
    private Intent backToApp() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start.
        // A null result therefore means no further return happened.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertNotNull("no return to the app", intent);
        // The "type" extra must equal the type written to the "backAppTime" prefs.
        assertEquals(intent.getStringExtra("type"),
                activity.getSharedPreferences("backAppTime", Context.MODE_PRIVATE).getString("type", null));
        return intent;
    }

    @Test
    public void opensWithTheStoredSettingsOnItsFirstPanel() throws Exception {
        store(settings("tok"));
        open("");
        // Only the default panel shows at first. The love value and the stored styles appear in
        // the bar, followed by the "➕" key.
        assertTrue(visible(R.id.defaultView));
        assertFalse(visible(R.id.hiView) || visible(R.id.memberView));
        assertTrue(shown(), shown().contains("[37%]") && shown().contains("[粘贴TA说的话，帮你回][😄幽默][🌸温柔][➕]"));
        // The two categories come from prologue_cate in the settings.
        assertEquals(2, ((ListView) root.findViewById(R.id.categoryListView)).getCount());
        // The first category's phrases are fetched a second later.
        until(() -> rows() == 5);
        assertEquals("第1类开场白 1：今天过得怎么样？", row(0));
    }

    @Test
    public void withoutUsableSettingsTheInputViewIsNotMade() {
        // With nothing stored, opening fails with a NullPointerException.
        assertThrows(NullPointerException.class, () -> open(""));
        // A stored value that is not JSON makes open fail with a RuntimeException that wraps
        // org.json's JSONException.
        activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("value", "not json").commit();
        assertTrue(assertThrows(RuntimeException.class, () -> open("")).getCause() instanceof org.json.JSONException);
    }

    @Test
    public void aNewStartRereadsTheStylesOnlyWhenTheStoredTimeChanged() throws Exception {
        JSONObject options = settings("tok");
        store(options);
        open("");
        options.put("styles", JSONArray.parseArray("[{\"style_id\":3,\"emoji\":\"🎯\",\"title\":\"直接\"}]"));
        options.put("love_value", 80);
        store(options);
        // The stored time is still 100, so the restart keeps the old love value and styles.
        im.startInput(ic, info);
        idle(0);
        assertTrue(shown(), shown().contains("[37%]") && shown().contains("[😄幽默]"));
        options.put("time", 200);
        store(options);
        // With the time now 200, the restart shows 80% and the single new style.
        im.startInput(ic, info);
        idle(0);
        assertTrue(shown(), shown().contains("[80%]") && shown().contains("[🎯直接][➕]"));
    }

    @Test
    public void aTappedCategoryShowsItsPhrasesAndATappedPhraseReplacesTheEditorText() throws Exception {
        store(settings("tok"));
        open("你好");
        click("开场白");
        assertTrue(visible(R.id.hiView) && !visible(R.id.defaultView));
        until(() -> rows() == 5);
        // Tapping the second category loads that category's phrases.
        tapRow(R.id.categoryListView, 1);
        until(() -> row(0).startsWith("第2类"));
        // The third phrase of category 2 replaces the whole editor text "你好"; it is not appended.
        tapRow(R.id.conListView, 2);
        assertEquals("第2类开场白 3：今天过得怎么样？", text());
        click("返回");
        assertTrue(visible(R.id.defaultView) && !visible(R.id.hiView));
    }

    @Test
    public void phrasePagesAppendOnScrollAndACategoryOrRefreshStartsAgainAtPageOne() throws Exception {
        store(settings("tok"));
        open("");
        click("开场白");
        until(() -> rows() == 5);
        // A page holds 5 rows. Dragging to the last row appends the next 5, so row 5 holds the
        // sixth phrase.
        scrollToEnd();
        until(() -> rows() == 10);
        assertEquals("第1类开场白 6：今天过得怎么样？", row(5));
        tapRow(R.id.categoryListView, 1);
        until(() -> row(0).startsWith("第2类"));
        assertEquals(5, rows());
        scrollToEnd();
        until(() -> rows() == 10);
        // "换一批" starts again at page one and the list drops back to 5 rows.
        click("换一批");
        until(() -> rows() == 5);
        assertEquals("第2类开场白 1：今天过得怎么样？", row(0));
        // A category dragged to its end before its first page has arrived shows only its own phrases.
        ListView categories = root.findViewById(R.id.categoryListView);
        // Category 1 is chosen and the list is dragged at once, before its first page arrives.
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        scrollToEnd();
        until(() -> row(0).startsWith("第1类"));
        // Late answers are given time to land, so a stray page from category 2 would show up in
        // the check below.
        Thread.sleep(200);
        idle(100);
        for (int i = 0; i < rows(); i++) assertTrue(row(i), row(i).startsWith("第1类"));
    }

    /** A drag on the phrase list that ends at its last row, as a finger does. */
    private void scrollToEnd() {
        ListView lv = root.findViewById(R.id.conListView);
        // The last row is selected first, so the drag below ends at the list's end.
        lv.setSelection(lv.getCount() - 1);
        idle(0);
        long t = SystemClock.uptimeMillis();
        // The finger moves up from y 150 to 119 over 4 s, then lifts.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 150, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 120, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, 50, 119, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_UP, 50, 119, 0));
        idle(0);
    }

    @Test
    public void aFailedPhraseLoadDoesNotBlockTheNextRefresh() throws Exception {
        store(settings("late"));
        open("");
        click("开场白");
        // The first fetch runs a second after the panel opens, and it fails because "late" has no
        // account yet.
        idle(1100);
        click("换一批");
        // Once "late" has one use, the test presses refresh repeatedly until 5 rows appear. A
        // failed load must not leave refresh stuck.
        api.addAccount("late", 1);
        until(() -> {
            click("换一批");
            return rows() == 5;
        });
    }

    @Test
    public void aStyleTapPutsTheReplyToThePastedMessageIntoTheEditor() throws Exception {
        store(settings("tok"));
        open("旧的话");
        paste("hello");
        // The pasted message now shows before the styles.
        assertTrue(shown(), shown().contains("[hello][😄幽默]"));
        click("😄幽默");
        until(() -> text().equals("（幽默）收到你说的「hello」，5个字我都记住啦。"));
        // One reply costs one use: "tok" goes from 50 to 49.
        assertEquals(49, (int) api.accounts.get("tok"));
    }

    @Test
    public void styleTapsNeedAMessageOnEveryPageAndTheAddButtonOpensTheApp() throws Exception {
        JSONObject options = settings("tok");
        JSONArray styles = new JSONArray();
        // Ten styles, so "风格10" sits on a later page of the style bar.
        for (int i = 1; i <= 10; i++) styles.add(JSONObject.parseObject("{\"style_id\":" + i + ",\"emoji\":\"🎈\",\"title\":\"风格" + i + "\"}"));
        options.put("styles", styles);
        store(options);
        open("");
        click("🎈风格1");
        // A style tapped before anything is pasted only shows this toast.
        assertEquals("请先粘贴TA说的话", ((TextView) root.findViewById(R.id.customToast)).getText().toString());
        paste("在吗");
        click("🎈风格10");
        until(() -> text().equals("（风格10）收到你说的「在吗」，2个字我都记住啦。"));
        // Switching the tab drops the pasted message.
        click("帮你说");
        idle(2000);
        // The toast hides within two seconds.
        assertFalse(visible(R.id.customToast));
        click("🎈风格2");
        assertTrue(visible(R.id.customToast));
        ((ViewGroup) view("🎈风格10").getParent()).getChildAt(1).performClick();
        assertEquals("style", backToApp().getStringExtra("type"));
    }

    @Test
    public void aStyleTapWithAnUnknownTokenGoesBackToTheAppToLogIn() throws Exception {
        store(settings("nobody"));
        open("");
        paste("hello");
        click("😄幽默");
        until(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        Intent login = backToApp();
        assertEquals("login", login.getStringExtra("type"));
        // The server rejects the unknown token with code 519, which is passed back to the app
        // along with the type "login".
        assertEquals(519, login.getIntExtra("code", 0));
    }

    @Test
    public void phraseTypesLoadAndATypedPhraseIsGeneratedIntoTheEditor() throws Exception {
        store(settings("tok"));
        open("");
        click("话术");
        until(() -> shown().contains("[开场][邀约][情话]"));
        // No "全部" type is shown.
        assertFalse(shown().contains("[全部]"));
        click("邀约");
        assertTrue(shown(), shown().contains("[💬邀约1][💬邀约2]"));
        click("💬邀约1");
        until(() -> text().equals("【邀约1#21】想和你聊聊邀约1，有空吗？"));
    }

    @Test
    public void phraseTypesThatArriveAfterATapSelectTheirFirstType() throws Exception {
        CountDownLatch arrive = new CountDownLatch(1);
        // The route holds its answer until the latch opens, so the types arrive after both taps
        // below.
        api.route("/huashu_late", true, call -> {
            arrive.await();
            call.send(200, "{\"code\":0,\"data\":{\"type_list\":[{\"id\":0,\"title\":\"全部\"},{\"id\":1,\"title\":\"开场\"},"
                    + "{\"id\":2,\"title\":\"邀约\"}],\"item\":[{\"id\":11,\"type_id\":1,\"title\":\"开场1\",\"emoji\":\"💬\"}]}}");
        });
        JSONObject options = settings("tok");
        options.put("ai_huashu_url", api.base() + "/huashu_late");
        store(options);
        open("");
        click("话术");
        click("表白神器");
        arrive.countDown();
        until(() -> shown().contains("[开场][邀约][💬开场1]"));
        // The first type that arrived, "开场", is selected (#2196f3) even though the user tapped
        // before the types loaded; the other types keep #333333. The "全部" entry with id 0 is in
        // the response but not shown.
        assertEquals(Color.parseColor("#2196f3"), ((TextView) view("开场")).getCurrentTextColor());
        assertEquals(Color.parseColor("#333333"), ((TextView) view("邀约")).getCurrentTextColor());
    }

    @Test
    public void aPhraseTypeErrorGoesBackToTheAppOnceOrOpensTheMembershipPanel() throws Exception {
        store(settings("nobody"));
        open("");
        click("话术");
        // The types could not load, so the built-in ones are shown.
        click("聊天话术");
        click("🏔爬山邀约");
        until(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        // Another five seconds pass, and still only one return to the app may have started.
        idle(5000);
        assertEquals("login", backToApp().getStringExtra("type"));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        // With "spent", which has no uses, the same tap opens the membership panel and does not
        // return to the app.
        store(settings("spent"));
        open("");
        click("话术");
        click("聊天话术");
        click("🏔爬山邀约");
        until(() -> visible(R.id.memberView));
    }

    @Test
    public void theEditingKeysActOnTheEditor() throws Exception {
        store(settings("tok"));
        open("hello world!");
        View back = root.findViewById(R.id.back);
        // Held for a second: a delete at 200 ms, then one every 100 ms until the release.
        back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(1050);
        back.dispatchTouchEvent(MotionEvent.obtain(0, 1050, MotionEvent.ACTION_UP, 5, 5, 0));
        String held = text();
        // "hello world!" has 12 characters, so at 200, 300 … 1000 ms about nine go. The check
        // allows 2 to 5 left, to absorb timing drift.
        assertTrue(held, held.length() >= 2 && held.length() <= 5);
        idle(500);
        // No deletes happen after the release.
        assertEquals(held, text());
        editor.setText("hello");
        editor.setSelection(5);
        back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        back.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // A quick press deletes a single character.
        assertEquals("hell", text());
        editor.setSelection(1, 3);
        back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // With a selection from 1 to 3, one press deletes the selected "el", leaving "hl".
        back.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("hl", text());
        int[] action = {0};
        editor.setOnEditorActionListener((v, id, event) -> { action[0] = id; return true; });
        click("发送");
        assertEquals(EditorInfo.IME_ACTION_SEND, action[0]);
        click("清空");
        assertEquals("", text());
        // Pasting an empty clip shows the toast and leaves the copy prompt at its placeholder.
        paste("");
        assertTrue(visible(R.id.customToast));
        idle(2000);
        assertFalse(visible(R.id.customToast));
        assertEquals("粘贴TA说的话，帮你回", ((TextView) root.findViewById(R.id.copyText)).getText().toString());
        // Two short taps in a row delete twice, on the back key and on the 话术 tab's delete key.
        editor.setText("一二三四五");
        editor.setSelection(5);
        // The 500 ms gap in shortTap keeps the two taps apart, so each one deletes one character:
        // five become three.
        shortTap(back);
        shortTap(back);
        assertEquals("一二三", text());
        click("话术");
        shortTap(root.findViewById(R.id.huashuDel));
        shortTap(root.findViewById(R.id.huashuDel));
        assertEquals("一", text());
    }

    @Test
    public void theBarGoesBackToTheAppWithItsEventOrShowsThePicker() throws Exception {
        store(settings("tok"));
        open("");
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "搜这个"));
        View love = root.findViewById(R.id.love);
        // The controls line up with the events below, starting with the first child of the love
        // view's parent.
        View[] controls = {((ViewGroup) love.getParent()).getChildAt(0), love, view("商店"), view("风格"), view("搜索")};
        String[] events = {"style", "love_click", "store", "sort", "float_search"};
        for (int i = 0; i < controls.length; i++) {
            controls[i].performClick();
            assertEquals(events[i], backToApp().getStringExtra("type"));
        }
        // The search sent the clipboard text as its message.
        assertEquals("搜这个", activity.getSharedPreferences("backAppTime", Context.MODE_PRIVATE).getString("msg", null));
        // A clip without text, such as a link to a file, searches for nothing.
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newRawUri("", Uri.parse("content://media/1")));
        view("搜索").performClick();
        assertEquals("", backToApp().getStringExtra("msg"));
        // Only "切换" calls the picker here. Launching KeyboardPickerActivity calls it a second
        // time.
        click("切换");
        assertEquals(1, Picker.shown);
        Robolectric.buildActivity(KeyboardPickerActivity.class).setup();
        assertEquals(2, Picker.shown);
    }

    @Test
    public void theMembershipPanelOffersTheStoredPlansAndBuysTheChosenOne() throws Exception {
        // Four plans are stored, but only the first three appear on the panel.
        activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("member_config", "{\"list\":["
                + "{\"id\":7,\"level_name\":\"月卡\",\"price\":68,\"cost\":98},{\"id\":8,\"level_name\":\"季卡\",\"price\":168,\"cost\":294},"
                + "{\"id\":9,\"level_name\":\"年卡\",\"price\":398,\"cost\":1176},{\"id\":10,\"level_name\":\"终身\",\"price\":998,\"cost\":2000}]}").commit();
        store(settings("spent"));
        open("");
        paste("hello");
        click("😄幽默");
        // Spent uses (522) open the membership panel in place of the keyboard.
        until(() -> visible(R.id.memberView));
        assertFalse(visible(R.id.defaultView));
        // Each "立减" value is the cost minus the price: 98−68=30, 294−168=126 and 1176−398=778. The
        // savings shown (31%, 43% and 67%) are 30/98, 126/294 and 778/1176 rounded up.
        assertTrue(shown(), shown().contains("[立减30][月卡][¥68.0][立省31%][立减126][季卡][¥168.0][立省43%][立减778][年卡][¥398.0][立省67%][立即开通]"));
        assertFalse(shown().contains("终身"));
        click("季卡");
        click("立即开通");
        Intent buy = backToApp();
        assertEquals("buy", buy.getStringExtra("type"));
        // The chosen plan's id, 8, is sent both as the code and as the message text.
        assertEquals(8, buy.getIntExtra("code", 0));
        assertEquals("8", buy.getStringExtra("msg"));
        // Buying also clears the clipboard to an empty string.
        assertEquals("", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        click("返回键盘");
        // "返回键盘" hides the membership panel and brings back the default panel.
        assertTrue(visible(R.id.defaultView) && !visible(R.id.memberView));
    }
}
