/*
 * Drives the voice and video call screens under Robolectric against a StandInMediaServer to check
 * what a call does once it leaves the foreground. It covers four cases: minimizing to the floating
 * window and tapping back, the fallback without overlay permission and its tips notification, the
 * foreground ongoing-call notification with its timer, and screen off/on handling of the camera
 * publish. Each test opens a screen through open, which records the controller for tearDown. The
 * FloatWindowManager singleton outlives a test, so tearDown hides it to keep one test's window out
 * of the next. floatWindow picks the floating window out of the views the shadowed WindowManager
 * holds.
 */
package com.misanix.tools.call.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.misanix.tools.call.CallTestSupport;
import com.misanix.tools.call.R;
import com.misanix.tools.call.TestActivity;
import com.misanix.tools.call.helper.CallModuleHelper;
import com.misanix.tools.call.model.CallInfo;
import com.misanix.tools.call.model.UserInfo;
import com.misanix.tools.call.rtc.WebrtcManager;
import com.misanix.tools.call.service.CallStatusService;
import com.misanix.tools.call.ui.BaseActivity;
import com.misanix.tools.call.ui.ChatVideoCallActivity;
import com.misanix.tools.call.ui.ChatVoiceCallActivity;
import com.misanix.tools.call.ui.DialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mediaserver.StandInMediaServer;

/** Floating window, ongoing call notification, screen off/on. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenSystemTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records started and stopped activities and services as queues, which the tests
     * drain in order.
     */
    private final ShadowApplication shadowApp = shadowOf(app);
    private StandInMediaServer server;
    /**
     * Null until a test calls open, which is why tearDown checks it before use.
     */
    private ActivityController<? extends BaseActivity> controller;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test; it is stopped in the finally block so a failing cleanup step
        // still releases it.
        server = StandInMediaServer.start(0);
        // Sounds, permissions and cameras must be prepared before any call screen is created,
        // since the screens use them from onCreate onwards.
        CallTestSupport.registerSounds();
        CallTestSupport.grantMicAndCamera();
        CallTestSupport.addCameras();
        // Setting up TestActivity runs the app's own start-up, such as the network listening it
        // starts, before any call screen opens.
        Robolectric.buildActivity(TestActivity.class).setup();
    }

    @After
    public void tearDown() {
        try {
            // The hang-up test destroys its screen itself, so only a screen still alive is
            // destroyed here.
            if (controller != null && !controller.get().isDestroyed()) {
                controller.destroy();
            }
            FloatWindowManager.getInstance().hide();
        } finally {
            server.stop();
        }
    }

    /** Opens an incoming call screen of the given media type, as TestActivity's buttons do. */
    private <T extends BaseActivity> T open(Class<T> cls, int type) throws Exception {
        // The peer pulls from the server's WHEP address and the local user publishes to its WHIP
        // address; the peer's display name is what the notification texts asserted later are built
        // from.
        UserInfo peer = new UserInfo("peer", "测试2", "", server.whepUrl("peer"), "");
        UserInfo me = new UserInfo("me", "测试1", "", "", server.whipUrl("me"));
        CallInfo info = new CallInfo(type, 1, "r", "r", me, new ArrayList<>(Collections.singletonList(peer)));
        Intent intent = new Intent(app, cls).putExtra("call_info", info).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup runs create, start and resume; the controller is kept so tests can drive later
        // lifecycle steps and tearDown can destroy it.
        controller = Robolectric.buildActivity(cls, intent).setup();
        // Waits up to 10 s for the server to see the local stream published, so every test starts
        // from a live publish.
        assertTrue(CallTestSupport.idleUntil(() -> server.isPublished("me"), 10000));
        return cls.cast(controller.get());
    }

    private View floatWindow(BaseActivity screen) {
        WindowManager wm = (WindowManager) screen.getSystemService(android.content.Context.WINDOW_SERVICE);
        // The floating window is recognised by containing tvFloatDuration; null means no such
        // window is attached, which tests use to assert it was removed.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.tvFloatDuration) != null) {
                return view;
            }
        }
        return null;
    }

    private static String text(NotificationManager nm, int id) {
        // getNotification returns null for an id that was not posted, so this only suits
        // notifications the test expects to exist.
        return shadowOf(nm).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void backMinimizesVoiceCallToTheFloatingWindowAndTapReturns() throws Exception {
        // With overlay permission granted, leaving the call shows the floating window instead of
        // the permission fallback.
        ShadowSettings.setCanDrawOverlays(true);
        ChatVoiceCallActivity screen = open(ChatVoiceCallActivity.class, 1);

        // Back does not finish the call: it moves the task back and floats the window, which shows
        // the icon and the waiting text because nothing has answered yet.
        screen.onBackPressed();
        assertTrue(FloatWindowManager.getInstance().isFloating());
        assertTrue(shadowOf(screen).isTaskMovedToBack());
        assertEquals("通话继续在后台进行", ShadowToast.getTextOfLatestToast());
        View window = floatWindow(screen);
        assertEquals(View.VISIBLE, window.findViewById(R.id.ivFloatIcon).getVisibility());
        assertEquals(screen.getString(R.string.tip_float_waiting_for_answer),
                ((TextView) window.findViewById(R.id.tvFloatDuration)).getText().toString());
        // Pausing and stopping matches the screen really going to the background, so the later
        // newIntent, restart and resume follow the real return path.
        controller.pause().stop();

        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap with no movement, which the
        // window answers by starting the call screen again.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent back = shadowApp.getNextStartedActivity();
        assertEquals(ChatVoiceCallActivity.class.getName(), back.getComponent().getClassName());

        // Returning through newIntent and resume ends floating mode and detaches the window.
        controller.newIntent(back).restart().resume();
        assertFalse(FloatWindowManager.getInstance().isFloating());
        assertNull(floatWindow(screen));
    }

    @Test
    public void withoutOverlayPermissionLeavingTheCallToastsAndPostsTheTipsNotification() throws Exception {
        // Overlay permission is left ungranted here, so minimizing shows the guide dialog and no
        // floating window.
        ChatVoiceCallActivity screen = open(ChatVoiceCallActivity.class, 1);
        screen.findViewById(R.id.btnMinimize).performClick();
        assertFalse(FloatWindowManager.getInstance().isFloating());
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        // Closing the guide keeps the call on screen; only the pause that follows produces the
        // toast and tips notification 10002.
        guide.findViewById(R.id.ivClose).performClick();

        controller.pause();
        assertEquals("没有悬浮窗权限,进入最小化模式失败。", ShadowToast.getTextOfLatestToast());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification tips = shadowOf(nm).getNotification(10002);
        assertEquals(screen.getString(R.string.dialog_overlay_permission_description),
                tips.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Robolectric keeps the intent a PendingIntent wraps, so the tap is replayed by building
        // DialogActivity from it.
        Intent tap = shadowOf(tips.contentIntent).getSavedIntent();
        assertEquals(DialogActivity.class.getName(), tap.getComponent().getClassName());
        DialogActivity dialogActivity = Robolectric.buildActivity(DialogActivity.class, tap).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnGoSettings).performClick();
        // Idling runs the work posted by the button before the notification, finish and settings
        // launch are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(10002));
        assertTrue(dialogActivity.isFinishing());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(dialogActivity).getNextStartedActivity().getAction());
    }

    @Test
    public void ongoingNotificationRunsInTheForegroundCountsAndGoesOnHangUp() throws Exception {
        ChatVoiceCallActivity screen = open(ChatVoiceCallActivity.class, 1);
        // Opening a call only records the service start; the test builds CallStatusService itself
        // from that intent.
        Intent started = shadowApp.getNextStartedService();
        assertEquals(CallStatusService.class.getName(), started.getComponent().getClassName());
        CallStatusService service = Robolectric.buildService(CallStatusService.class, started).create().startCommand(0, 1).get();
        assertEquals(10001, shadowOf(service).getLastForegroundNotificationId());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Before an answer the ongoing notification carries the invitation text naming the peer.
        assertEquals("测试2邀请你语音通话", text(nm, 10001));

        JSONObject peer = CallTestSupport.user("peer", "测试2", server.whepUrl("peer"), "");
        // Answering starts the call timer, whose first shown value is 00:00.
        assertTrue(CallModuleHelper.getInstance().answerCall(peer, null));
        TextView duration = screen.findViewById(R.id.tvCallDuration);
        assertTrue(CallTestSupport.idleUntil(() -> "00:00".contentEquals(duration.getText()), 10000));
        // From 00:00, 2500 ms of clock holds two whole one-second ticks, so the text reads 00:02;
        // the extra 500 ms keeps the second tick from landing exactly on the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("与 测试2 通话中 00:02", text(nm, 10001));

        // Empties the stop queue so every stop read after the hang-up comes from it.
        while (shadowApp.getNextStoppedService() != null) {
            // drop the stops made on opening (the incoming-call service)
        }
        screen.findViewById(R.id.btnHangUp).performClick();
        assertTrue(screen.isFinishing());
        // Destroying the screen is what removes notification 10001 and stops CallStatusService.
        controller.pause().stop().destroy();
        assertNull(shadowOf(nm).getNotification(10001));
        List<String> stopped = new ArrayList<>();
        // Other services may stop as well, so the list is checked with contains rather than
        // compared whole.
        for (Intent i; (i = shadowApp.getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.contains(CallStatusService.class.getName()));
    }

    @Test
    public void screenOffStopsTheCameraAndScreenOnResumesAndReturnsFromTheVideoFloatingWindow() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Media type 2 opens the video screen, whose floating window shows video instead of the
        // icon.
        ChatVideoCallActivity screen = open(ChatVideoCallActivity.class, 2);
        screen.findViewById(R.id.btnMinimize).performClick();
        View window = floatWindow(screen);
        assertEquals(View.GONE, window.findViewById(R.id.ivFloatIcon).getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.flFloatVideo).getVisibility());
        // Before an answer the window's large renderer shows the camera stream and the small one nothing.
        View full = window.findViewById(R.id.svrFullVideo);
        View small = window.findViewById(R.id.svrFloatVideo);
        // Idling flushes the draws already queued, and clearing the flags means only frames drawn
        // from here on count.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(full).clearWasInvalidated();
        shadowOf(small).clearWasInvalidated();
        // The full renderer must redraw within 5 s while the small one stays untouched, since
        // before an answer only the camera stream is shown.
        assertTrue(CallTestSupport.idleUntil(() -> shadowOf(full).wasInvalidated(), 5000));
        assertFalse(shadowOf(small).wasInvalidated());
        // Drops earlier activity starts so the one read after screen-on is the relaunch.
        shadowApp.clearNextStartedActivities();

        assertTrue(WebrtcManager.getInstance().getRemoteStream("me").videoTracks.get(0).enabled());
        // Screen-off disables the video track of the stream kept under the local id.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WebrtcManager.getInstance().getRemoteStream("me").videoTracks.get(0).enabled());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen-on brings the call screen back from the floating window and publishes again.
        assertEquals(ChatVideoCallActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        String post = "POST /rtc/v1/whip/?app=live&stream=me 201";
        // The publish made by open plus the new one give two 201 replies for the same WHIP
        // address, and one deleted resource shows the old publish was released.
        assertTrue(CallTestSupport.idleUntil(() -> Collections.frequency(server.requests(), post) == 2, 10000));
        assertEquals(1, server.deletedResources().size());
        assertTrue(WebrtcManager.getInstance().getRemoteStream("me").videoTracks.get(0).enabled());

        // Another screen-on finds the new camera running and leaves the publish alone.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // idleUntil returns false when the condition never holds in time, so a count that stays at
        // 2 for 1 s shows no third publish.
        assertFalse(CallTestSupport.idleUntil(() -> Collections.frequency(server.requests(), post) > 2, 1000));
    }
}
