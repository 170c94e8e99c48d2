/*
 * Covers the screenshot path from the floating button to the replies. That path runs through
 * consent and capture in ProjectionPermissionActivity and CaptureService, then to the analysis
 * replies per style, the deep answer, the membership window, copying, and the ways the window
 * closes. Two shadows replace the system's media projection, so a granted consent yields a
 * projection whose virtual display posts one frame. Most tests skip capture by handing ShituFloat
 * a made bitmap and base64 through showShot. They then wait on the reply list or the page log.
 */
package com.melravel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lzf.easyfloat.EasyFloat;
import com.melravel.floatkeyboard.DefaultBtn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The screenshot recognition window (ShituFloat) and its deep answer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShituTest.ShadowProjectionManager.class, ShituTest.ShadowProjection.class})
public class ShituTest extends PageHost {

    /** The system's consent: a granted request yields a projection (Robolectric has none). */
    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // Any other result code gives null, as a refused consent would.
            return resultCode == Activity.RESULT_OK ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    /** The screen: the virtual display posts one frame into the capture surface. */
    @Implements(MediaProjection.class)
    public static class ShadowProjection {
        /**
         * Accepts the callback and never calls it.
         */
        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        }

        /**
         * Drawing and posting one empty canvas gives the capture surface a single frame.
         */
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            Canvas canvas = surface.lockCanvas(null);
            surface.unlockCanvasAndPost(canvas);
            return null;
        }

        /**
         * Does nothing when called.
         */
        @Implementation
        protected void stop() {
        }
    }

    JSONObject shituOptions() {
        JSONObject o = options("t1");
        // member 0 and four styles: replies come in the first three, and the fourth is left for a
        // style button.
        o.put("member", 0);
        o.put("styles", JSONArray.parseArray("[{\"style_id\":1,\"title\":\"幽默\"},{\"style_id\":2,\"title\":\"温柔\"},"
                + "{\"style_id\":3,\"title\":\"高冷\"},{\"style_id\":4,\"title\":\"撒娇\"}]"));
        return o;
    }

    View shitu() {
        return EasyFloat.getFloatView(ShituFloat.tag);
    }

    List<ShituMessage> replies() {
        RecyclerView list = shitu().findViewById(R.id.shitu_messages);
        // The replies the window's adapter currently shows.
        return ((ShituMessageAdapter) list.getAdapter()).getDataList();
    }

    /** The float's jietu_fenxi button through consent and capture to the analysed window. */
    void captureFromTheFloat(int consent) throws Exception {
        main.init(shituOptions(), pageCallback);
        main.show(null, null);
        idle(100);
        // Tapping jietu_fenxi starts the consent activity and hides the button window while the
        // screen is captured.
        bar(R.id.jietu_fenxi).performClick();
        idle(300);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(ProjectionPermissionActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(View.GONE, ((View) floatView(FloatKeyboard.TAG).getParent()).getVisibility());
        // The consent activity is built from the same intent. It in turn asks for the system's
        // consent with startActivityForResult, which is answered here with the given result.
        ProjectionPermissionActivity capture = Robolectric.buildActivity(ProjectionPermissionActivity.class, start).setup().get();
        Intent request = shadowOf(capture).getNextStartedActivityForResult().intent;
        shadowOf(capture).receiveResult(request, consent, new Intent());
        idle(100);
        // The consent activity finishes whatever the answer.
        assertTrue(capture.isFinishing());
        if (consent == Activity.RESULT_OK) {
            // Android starts the capture service from the intent that the activity sent (called
            // directly, since the controller's startCommand would also deliver the frame).
            Intent sent = shadowOf(app).getNextStartedService();
            CaptureService service = Robolectric.buildService(CaptureService.class, sent).create().get();
            service.onStartCommand(sent, 0, 1);
            // The service runs in the foreground with the capture channel's notification and the
            // media projection type that screen capture needs.
            Notification shown = shadowOf(service).getLastForegroundNotification();
            assertEquals("capture", shown.getChannelId());
            assertEquals("截屏通知", shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.getForegroundServiceType());
            idle(100);
            // After the one frame, the service leaves the foreground and stops itself.
            assertTrue(shadowOf(service).isForegroundStopped());
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
        // Whatever the consent, the button window is shown again at the end.
        assertEquals(View.VISIBLE, ((View) floatView(FloatKeyboard.TAG).getParent()).getVisibility());
    }

    // True once exactly n replies are listed and each one ends as a finished answer does, with 啦。.
    boolean answered(int n) {
        List<ShituMessage> list = replies();
        return list.size() == n && list.stream().allMatch(m -> m.getContent().endsWith("啦。"));
    }

    @Test
    public void captureAnalysesTheScreenAndRepliesInTheFirstThreeStyles() throws Exception {
        captureFromTheFloat(Activity.RESULT_OK);
        assertNotNull(((android.widget.ImageView) shitu().findViewById(R.id.image_preview)).getDrawable());
        waitFor(() -> answered(3));
        assertEquals("幽默", replies().get(0).getStyle());
        // The third reply uses the third style, 高冷, and quotes recognised text beginning with
        // 第5句（.
        assertTrue(replies().get(2).getContent().startsWith("（高冷）收到你说的「第5句（"));
        assertTrue(page.stream().anyMatch(e -> e.contains("shitu_huifu_event")));
        assertEquals(View.VISIBLE, shitu().findViewById(R.id.deep_button).getVisibility());
        // The pattern accepts either 4 or 5 as the remaining count.
        assertTrue(((TextView) shitu().findViewById(R.id.balance_num)).getText().toString().matches("剩余免费次数：[45]"));
    }

    @Test
    public void refusedConsentOnlyBringsTheButtonBack() throws Exception {
        captureFromTheFloat(Activity.RESULT_CANCELED);
        // A refused consent opens no window and starts no service.
        assertNull(shitu());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Shows the window for a made screenshot of the given size and content. */
    void showShot(int width, int height, String base64) {
        main.init(shituOptions(), pageCallback);
        ShituFloat sf = ShituFloat.getInstance(activity, null);
        // Setting the bitmap, base64, path and size by hand skips capture; show then starts the
        // analysis.
        sf.setPicBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        sf.setPicBase64(base64);
        sf.setPicPath("/x.png");
        sf.setWidth(width);
        sf.setHeight(height);
        sf.show();
    }

    @Test
    public void failedOrChatlessAnalysisIsReported() throws Exception {
        // An empty base64 makes the analysis fail with an alert, whose positive button closes the
        // window.
        showShot(100, 200, "");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("AI识图失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertNull(shitu());

        // A wide 300x100 shot gets an answer without a chat: a toast appears and the deep button
        // stays hidden.
        showShot(300, 100, "AAAA");
        waitFor(() -> "解析失败，请确认是否是聊天截图。".equals(toast()));
        assertEquals(View.GONE, shitu().findViewById(R.id.deep_button).getVisibility());
    }

    @Test
    public void anotherStyleAddsItsReplyAndRepliesAreCopied() throws Exception {
        showShot(100, 200, "AAAA");
        waitFor(() -> answered(3));
        ViewPager pager = shitu().findViewById(R.id.shituViewPage);
        // The buttons of the first style page, in style order; index 3 is the fourth style, 撒娇,
        // which has no reply yet.
        List<DefaultBtn> buttons = ((ShituStyleAdapter) pager.getAdapter()).getPageLayouts().get(0).getBtnList();
        buttons.get(3).performClick();
        waitFor(() -> answered(4));
        assertEquals("撒娇", replies().get(3).getStyle());
        // An empty button leads to the style management of the app.
        buttons.get(5).performClick();
        assertEquals("sort", backApp().getStringExtra("type"));

        ShituFloat sf = ShituFloat.getInstance(activity, null);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // copyText drops the quotes around the text: the clipboard gets the reply without them,
        // and a 复制成功 toast shows.
        sf.copyText(activity, "\"" + replies().get(3).getContent() + "\"", ShituFloat.tag);
        idle(100);
        assertEquals(replies().get(3).getContent(), cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", toast());
        // copyText2 copies its text as given.
        sf.copyText2(activity, "第二条", ShituFloat.tag);
        idle(200);
        assertEquals("第二条", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deepAnswerStreamsReasoningAndMarkdownThenReportsToThePage() throws Exception {
        showShot(100, 200, "AAAA");
        waitFor(() -> answered(3));
        // The deep button opens a second window into which the reasoning and the markdown stream;
        // the page is told with shitu_deep_event.
        shitu().findViewById(R.id.deep_button).performClick();
        idle(100);
        waitFor(() -> page.stream().anyMatch(e -> e.contains("shitu_deep_event")));
        idle(200);
        View deep = EasyFloat.getFloatView(ReflectionHelpersField.tagDeep());
        // The prompt built for this shot names its size, 100x200, and its 5 sentences.
        String prompt = "分析这段100x200的聊天截图中的5句对话";
        assertEquals("先看「" + prompt + "」的语气。", ((TextView) deep.findViewById(R.id.reason_content)).getText().toString());
        // The markdown body renders as 建议, a blank line and the prompt's character count; trim
        // drops whitespace around the rendered text.
        assertEquals("建议\n\n回应对方提到的" + prompt.length() + "个字", ((TextView) deep.findViewById(R.id.deep_content)).getText().toString().trim());
        // When the stream ends, the loading animation is hidden.
        assertEquals(View.GONE, deep.findViewById(R.id.deep_loading_animation).getVisibility());
    }

    /** Reads ShituFloat's private deep-window tag. */
    static class ReflectionHelpersField {
        static String tagDeep() {
            return org.robolectric.util.ReflectionHelpers.getStaticField(ShituFloat.class, "tag_deep");
        }
    }

    @Test
    public void adOpensTheMembershipWindowWhosePlanGoesBackToBuy() throws Exception {
        // Two plans are given; the second costs 98 against 360.
        main.init_member(JSONObject.parseObject("{\"list\":[{\"id\":7,\"level_name\":\"月卡\",\"price\":30,\"cost\":60},"
                + "{\"id\":8,\"level_name\":\"年卡\",\"price\":98,\"cost\":360}]}"), null);
        showShot(100, 200, "AAAA");
        View ad = shitu().findViewById(R.id.image_ad);
        waitFor(() -> ad.getVisibility() == View.VISIBLE);
        ad.performClick();
        View member = EasyFloat.getFloatView(org.robolectric.util.ReflectionHelpers.getStaticField(ShituFloat.class, "tag_member"));
        LinearLayout plans = member.findViewById(R.id.shitu_memberships_layout);
        assertEquals(2, plans.getChildCount());
        // The saving for the second plan is 1 - 98/360 = 0.728, shown rounded as 73%.
        assertEquals("立省73%", ((TextView) plans.getChildAt(1).findViewById(R.id.prodcut_save)).getText().toString());
        // Picking the second plan and then buying goes back to the app with type buy and the
        // plan's id, 8, as the code.
        plans.getChildAt(1).performClick();
        member.findViewById(R.id.member_buy).performClick();
        Intent buy = backApp();
        assertEquals("buy", buy.getStringExtra("type"));
        assertEquals(8, buy.getIntExtra("code", 0));
    }

    @Test
    public void closeOrRightSwipeStopsTheAnalysisAndManageGoesBackToSort() throws Exception {
        showShot(100, 200, "AAAA");
        // Runs the window's tasks one by one until the analysis has been asked for.
        for (int i = 0; i < 20 && api.accounts.get("t1") == 5; i++) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            Thread.sleep(50);
        }
        assertEquals(4, (int) api.accounts.get("t1"));
        // Closing while the answer is pending removes the window, and even after the 300 ms sleep
        // no reply event reaches the page.
        shitu().findViewById(R.id.close_btn).performClick();
        idle(1000);
        assertNull(shitu());
        Thread.sleep(300);
        idle(100);
        assertTrue(page.stream().noneMatch(e -> e.contains("shitu_huifu_event")));

        showShot(100, 200, "AAAA");
        long t = SystemClock.uptimeMillis();
        View root = shitu();
        // A swipe from x 10 to 300, with y moving only from 5 to 8, counts as a right swipe and
        // closes the window.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 6, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 8, 0));
        idle(1000);
        assertNull(shitu());

        showShot(100, 200, "AAAA");
        // manage_text goes back to the app at sort and closes the window.
        shitu().findViewById(R.id.manage_text).performClick();
        assertEquals("sort", backApp().getStringExtra("type"));
        idle(1000);
        assertNull(shitu());
    }
}
