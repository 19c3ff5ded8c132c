/*
 * Checks the three actions of the incoming-call notification. post asks NotificationHelper to
 * start IncomingCallService, runs the recorded start by hand and waits for the ringtone, then
 * returns notification 20001. fire sends one action and checks what each action shares: the
 * notification is gone, the ring has stopped and IncomingCallService was stopped. The answer
 * action alone must also open the voice call screen with the same CallInfo. Decline and delete
 * must start nothing.
 */
package com.misanix.tools.call.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.misanix.tools.call.CallTestSupport;
import com.misanix.tools.call.TestActivity;
import com.misanix.tools.call.manager.NotificationHelper;
import com.misanix.tools.call.model.CallInfo;
import com.misanix.tools.call.model.UserInfo;
import com.misanix.tools.call.service.IncomingCallService;
import com.misanix.tools.call.ui.ChatVoiceCallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;

/** Incoming-call notification actions handled by CallNotificationReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * The lambda passed to ShadowMediaPlayer cannot assign a local variable, so the newest player
     * is kept in this one-element array and replaces any earlier one.
     */
    private final MediaPlayer[] ring = new MediaPlayer[1];

    /** Posts the incoming-call notification the way the system runs IncomingCallService, ringing. */
    private Notification post(TestActivity activity, CallInfo info) throws Exception {
        // startIncomingService only records a service start; the test runs the service from that
        // intent.
        NotificationHelper.getInstance().startIncomingService(activity, info);
        Intent started = shadowApp.getNextStartedService();
        assertEquals(IncomingCallService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(IncomingCallService.class, started).create().startCommand(0, 1);
        // Waits up to 5 s for the ringtone player to play before the notification is read.
        assertTrue(CallTestSupport.idleUntil(() -> ring[0] != null && ring[0].isPlaying(), 5000));
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(20001);
    }

    private void fire(PendingIntent intent) throws Exception {
        // Idling lets the receiver handle the broadcast before its effects are checked.
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(20001));
        assertFalse(ring[0].isPlaying());
        assertEquals(IncomingCallService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void answerOpensTheCallScreenAndDeclineOrDeleteOnlyEndTheRinging() throws Exception {
        CallTestSupport.registerSounds();
        // The listener must be set before the service creates its player, or ring[0] would stay
        // null.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ring[0] = player);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        UserInfo peer = new UserInfo("peer", "测试2", "", "http://127.0.0.1:9/rtc/v1/whep/?app=live&stream=peer", "");
        UserInfo me = new UserInfo("me", "测试1", "", "", "http://127.0.0.1:9/rtc/v1/whip/?app=live&stream=me");
        CallInfo info = new CallInfo(1, 1, "r", "r", me, new ArrayList<>(Collections.singletonList(peer)));
        // Clears activity starts made during setup, so the first one read afterwards comes from
        // the answer action.
        shadowApp.clearNextStartedActivities();

        fire(post(activity, info).actions[0].actionIntent);
        Intent screen = shadowApp.getNextStartedActivity();
        assertEquals(ChatVoiceCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(info, screen.getParcelableExtra("call_info", CallInfo.class));
        // Robolectric also hands the explicit broadcast to the receiver NotificationHelper registers.
        shadowApp.clearNextStartedActivities();

        // Each action is fired on a freshly posted notification, because fire expects an active
        // notification, a playing ring and a service to stop.
        fire(post(activity, info).actions[1].actionIntent);
        fire(post(activity, info).deleteIntent);
        assertNull(shadowApp.getNextStartedActivity());
    }
}
