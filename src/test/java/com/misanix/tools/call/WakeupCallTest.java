/*
 * Tests TestActivity's wake-up call button, which checks notification conditions one after
 * another. Each unmet condition sends the user to the app's notification settings with its own
 * toast. Once all conditions pass, a delayed start of IncomingCallService is scheduled. The test
 * then runs that service and checks its foreground notification and its looping ring sound. A
 * second test covers the overlay-permission button and the dialog that guides the user to the
 * overlay settings. The activity field is shared so that clickExpectingSettings can click the
 * button on the current screen.
 */
package com.misanix.tools.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;

import com.misanix.tools.call.helper.CallModuleConfig;
import com.misanix.tools.call.service.IncomingCallService;
import com.misanix.tools.call.ui.ChatVoiceCallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** TestActivity's wake-up incoming call and overlay permission buttons. */
@RunWith(RobolectricTestRunner.class)
public class WakeupCallTest {

    private static final String CHANNEL = "incoming_call_channel";

    private TestActivity activity;

    /**
     * Each failed check must produce both a notification-settings intent for this package and the
     * expected toast. getNextStartedActivity also removes the intent it returns, so the next call
     * sees only a newly started one.
     */
    private void clickExpectingSettings(String toast) {
        activity.findViewById(R.id.btnWakeupVoiceCallIn).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wakeupButtonChecksNotificationsThenStartsTheIncomingCallServiceAfterTenSeconds() throws Exception {
        CallTestSupport.registerSounds();
        MediaPlayer[] ring = new MediaPlayer[1];
        // Keeps the most recently created MediaPlayer, which is expected to be the ring player by
        // the time the service runs.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ring[0] = player);
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        clickExpectingSettings("请开启通知权限");
        // With notification permission missing, no service has been started.
        assertTrue(app.getAllStartedServices().isEmpty());

        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.findViewById(R.id.btnWakeupVoiceCallIn).performClick();
        // With the permission granted and the channel as first created, no settings screen opens.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // While the delayed start is pending, the user hides the channel, then lowers it (in the
        // system's record of the channel, as its settings screen does).
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        NotificationChannel channel = nm.getNotificationChannel(CHANNEL);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        // The lock-screen check fails first. Only after visibility is restored does the lowered
        // importance produce the second settings intent with its toast.
        clickExpectingSettings("请开启锁屏通知显示");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        clickExpectingSettings("请开启横幅通知");

        // None of the clicks so far has started the service directly.
        assertTrue(app.getAllStartedServices().isEmpty());
        // The 12 s limit covers the ten-second delay named in the test, with some margin to spare.
        assertTrue(CallTestSupport.idleUntil(() -> !app.getAllStartedServices().isEmpty(), 12000));
        Intent started = app.getNextStartedService();
        assertEquals(IncomingCallService.class.getName(), started.getComponent().getClassName());

        IncomingCallService service = Robolectric.buildService(IncomingCallService.class, started)
                .create().startCommand(0, 1).get();
        // The same id is looked up again in NotificationManager below, to confirm the notification
        // was actually posted there.
        assertEquals(20001, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("音视频通话", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("测试2 邀请你语音通话", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ChatVoiceCallActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(2, n.actions.length);
        assertEquals("接听", n.actions[0].title.toString());
        assertEquals("拒绝", n.actions[1].title.toString());
        assertNotNull(n.deleteIntent);
        assertNotNull(shadowOf(nm).getNotification(20001));

        // The ring starts asynchronously, so the test waits up to 2 s for the recorded player to
        // report that it is playing.
        assertTrue(CallTestSupport.idleUntil(() -> ring[0] != null && ring[0].isPlaying(), 2000));
        assertTrue(ring[0].isLooping());
        assertEquals(DataSource.toDataSource(CallModuleConfig.ringSoundUrl), shadowOf(ring[0]).getDataSource());
    }

    @Test
    public void overlayButtonToastsTheStateAndGuidesToTheOverlaySettings() {
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        activity.findViewById(R.id.btnHasOverlayPermission).performClick();
        // Overlay drawing is not allowed by default, so the first click reports false and shows
        // the guide dialog.
        assertEquals("是否有悬浮窗权限：false", ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btnGoSettings).performClick();
        // The dialog's button both dismisses the dialog and opens the system overlay-permission
        // screen for this package.
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        activity.findViewById(R.id.btnHasOverlayPermission).performClick();
        assertEquals("是否有悬浮窗权限：true", ShadowToast.getTextOfLatestToast());
        // With the permission present, no new dialog is created, so the latest dialog is still the
        // one already dismissed.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
    }
}
