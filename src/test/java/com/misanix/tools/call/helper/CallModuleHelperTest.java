/*
 * Tests CallModuleHelper on the Robolectric device. Before each test, setUp creates a new host
 * Activity, calls init with callTimeout 5, and registers an observer that appends every call
 * status to statuses. Result callbacks in the tests go to results. CallModuleHelper is a
 * singleton, so anything a test changes, apart from what setUp overwrites, carries into later
 * tests. The tests cover init and updateSetting, the two startCall routes (opening a screen, or
 * IncomingCallService with its notification), the result codes and statuses for bad input or
 * missing permissions, answering and stopping, and the permission dialogs. One server on a free
 * port serves the whole class.
 */
package com.misanix.tools.call.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.misanix.tools.call.CallTestSupport;
import com.misanix.tools.call.R;
import com.misanix.tools.call.model.CallInfo;
import com.misanix.tools.call.model.CallStatus;
import com.misanix.tools.call.rtc.WebrtcManager;
import com.misanix.tools.call.service.IncomingCallService;
import com.misanix.tools.call.ui.ChatVideoCallActivity;
import com.misanix.tools.call.ui.ChatVoiceCallActivity;
import com.misanix.tools.call.utils.Logger;
import com.misanix.tools.call.utils.ToastUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mediaserver.StandInMediaServer;

@RunWith(RobolectricTestRunner.class)
public class CallModuleHelperTest {

    private static StandInMediaServer server;
    /**
     * The same instance in every test. Its observer and config persist between tests unless setUp
     * or a test replaces them.
     */
    private final CallModuleHelper helper = CallModuleHelper.getInstance();
    /**
     * The JSONObjects the status observer receives, in arrival order.
     */
    private final List<Object> statuses = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    private Application app;
    private Activity host;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInMediaServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject config = new JSONObject();
        config.put("callTimeout", 5);
        // setUp passes 5, but the tests expect any value below 10 to be stored as 10. That is why
        // the timeout test sees nothing after 9 s and status 5 at 10 s.
        assertTrue(helper.init(host, config));
        // Registered after init so the sounds match the URLs init left in CallModuleConfig.
        CallTestSupport.registerSounds();
        assertTrue(helper.setCallStatusObserver(statuses::add));
    }

    /**
     * Reads callState from the newest status. It throws if no status has arrived yet.
     */
    private int lastState() {
        return ((JSONObject) statuses.get(statuses.size() - 1)).getIntValue("callState");
    }

    /**
     * Reads code from the newest result. It throws if results is empty.
     */
    private int lastCode() {
        return ((JSONObject) results.get(results.size() - 1)).getIntValue("code");
    }

    @Test
    public void initSetsConfigAndManagers() {
        // Saved so the second init can restore these URLs. Later tests register their sounds from
        // whatever CallModuleConfig holds.
        String ring = CallModuleConfig.ringSoundUrl;
        String end = CallModuleConfig.callEndSoundUrl;
        JSONObject config = new JSONObject();
        config.put("enableDebugLog", false);
        config.put("callTimeout", 3);
        config.put("callRingSound", server.baseUrl() + "/ring.mp3");
        config.put("callEndSound", server.baseUrl() + "/end.mp3");
        assertTrue(helper.init(host, config));
        assertFalse(CallModuleConfig.enableDebugLog);
        assertFalse(Logger.enabled);
        // 3 is below the floor, so 10 is expected. The 60 given to the second init is kept as is.
        assertEquals(10, CallModuleConfig.callTimeout);
        assertEquals(server.baseUrl() + "/ring.mp3", CallModuleConfig.ringSoundUrl);
        assertEquals(server.baseUrl() + "/end.mp3", CallModuleConfig.callEndSoundUrl);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Besides storing the config, init also creates both notification channels, the
        // incoming-call one at high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("incoming_call_channel").getImportance());
        assertNotNull(nm.getNotificationChannel("call_status_channel"));
        ToastUtils.showShort("ready");
        // The toast is posted through the main looper, so the looper must be idled before the
        // toast can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ready", ShadowToast.getTextOfLatestToast());

        config = new JSONObject();
        config.put("enableDebugLog", true);
        config.put("callTimeout", 60);
        config.put("callRingSound", ring);
        config.put("callEndSound", end);
        assertTrue(helper.init(host, config));
        assertTrue(CallModuleConfig.enableDebugLog);
        assertTrue(Logger.enabled);
        assertEquals(60, CallModuleConfig.callTimeout);
        assertEquals(ring, CallModuleConfig.ringSoundUrl);
        assertEquals(end, CallModuleConfig.callEndSoundUrl);
    }

    @Test
    public void statusObserverGetsEachStatusAsJsonAndRejectsNull() {
        // null is refused and leaves setUp's observer in place, so both sends below still reach
        // statuses.
        assertFalse(helper.setCallStatusObserver(null));
        helper.sendCallStatus(new CallStatus(3, 0, 1, 2, 1));
        helper.sendCallStatus(new CallStatus(7));
        assertEquals(2, statuses.size());
        // The five-argument CallStatus maps, in order, to callState, micState, cameraState,
        // audioRouteState and callQuality.
        assertEquals(JSONObject.parseObject("{callState:3,micState:0,cameraState:1,audioRouteState:2,callQuality:1}"), statuses.get(0));
        assertEquals(7, lastState());
    }

    @Test
    public void openPageOpensTheScreenOfTheCallsType() {
        // Type 1 is expected to open ChatVoiceCallActivity and type 2 ChatVideoCallActivity.
        // Either way, the intent carries the parsed call under call_info.
        for (int type : new int[]{1, 2}) {
            assertTrue(helper.startCall(host, CallTestSupport.call(server, type, 1, true), results::add));
            Intent started = shadowOf(host).getNextStartedActivity();
            assertEquals((type == 1 ? ChatVoiceCallActivity.class : ChatVideoCallActivity.class).getName(),
                    started.getComponent().getClassName());
            CallInfo info = started.getParcelableExtra("call_info");
            assertEquals(type, info.getType());
            assertEquals("peer", info.getUserInfoList().get(0).getStreamId());
            assertEquals(server.whipUrl("me"), info.getUserInfo().getPushToken());
        }
        // With isOpenPage true, no service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void otherwiseIncomingNotificationUntilTheTimeoutSendsStatus5() {
        // The notification route needs this permission.
        // notificationsNotAllowedAnswers1002AndStatus6 shows the outcome without it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(helper.startCall(host, CallTestSupport.call(server, 1, 1, false), results::add));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallService.class.getName(), service.getComponent().getClassName());
        assertEquals("Room", ((CallInfo) service.getParcelableExtra("call_info")).getRoomName());
        // Running the recorded service is what posts notification 20001.
        Robolectric.buildService(IncomingCallService.class, service).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(20001));

        // setUp's 5 was raised to 10 s, so after 9 s of simulated time no status has arrived. At
        // the tenth second the timeout sends status 5, removes the notification and stops the
        // service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(statuses.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5, lastState());
        assertNull(shadowOf(nm).getNotification(20001));
        assertEquals(IncomingCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The timeout reports only through the status observer, never through the startCall
        // callback.
        assertTrue(results.isEmpty());
    }

    @Test
    public void stopBeforeTheTimeoutCancelsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(helper.startCall(host, CallTestSupport.call(server, 1, 1, false), results::add));
        // The test expects false here. Its real point is that the pending timeout is cancelled: 20
        // simulated seconds pass and no status arrives.
        assertFalse(helper.stopCall(results::add));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(statuses.isEmpty());
    }

    @Test
    public void invalidCallAnswers1001AndStatus6() {
        List<JSONObject> bad = new ArrayList<>();
        // Each bad call differs from a valid one in exactly one way: a missing roomId, a missing
        // roomName, an empty userInfoList, or a peer without userPullUrl.
        for (String key : new String[]{"roomId", "roomName"}) {
            JSONObject c = CallTestSupport.call(server, 1, 1, true);
            c.remove(key);
            bad.add(c);
        }
        JSONObject emptyList = CallTestSupport.call(server, 1, 1, true);
        emptyList.put("userInfoList", new JSONArray());
        bad.add(emptyList);
        JSONObject userMissingField = CallTestSupport.call(server, 1, 1, true);
        userMissingField.getJSONArray("userInfoList").getJSONObject(0).remove("userPullUrl");
        bad.add(userMissingField);
        for (JSONObject c : bad) {
            results.clear();
            statuses.clear();
            // c.toString() serves as the assertion message, so a failure names the variant that
            // caused it.
            assertFalse(c.toString(), helper.startCall(host, c, results::add));
            assertEquals(1, results.size());
            assertEquals(1001, lastCode());
            assertEquals(6, lastState());
        }
        // None of the invalid calls opened a screen.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void notificationsNotAllowedAnswers1002AndStatus6() {
        // Without POST_NOTIFICATIONS, the isOpenPage false route is expected to give code 1002 and
        // status 6 and to start no service.
        assertFalse(helper.startCall(host, CallTestSupport.call(server, 1, 1, false), results::add));
        assertEquals(1002, lastCode());
        assertEquals(6, lastState());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void screenWithoutCallInfoAnswers1005AndStatus4() {
        assertTrue(helper.startCall(host, CallTestSupport.call(server, 1, 1, true), results::add));
        Intent intent = shadowOf(host).getNextStartedActivity();
        // With call_info removed, the screen is expected to report 1005 and status 4 through the
        // callbacks and then finish itself.
        intent.removeExtra("call_info");
        Activity screen = Robolectric.buildActivity(ChatVoiceCallActivity.class, intent).setup().get();
        assertEquals(1005, lastCode());
        assertEquals(4, lastState());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void answerAndStopReturnFalseWithNoScreenOpen() {
        assertTrue(helper.startCall(host, CallTestSupport.call(server, 1, 1, true), results::add));
        ActivityController<ChatVoiceCallActivity> screen =
                Robolectric.buildActivity(ChatVoiceCallActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // Once the screen is destroyed, answerCall and stopCall are expected to return false and
        // call no callback.
        screen.pause().stop().destroy();
        results.clear();
        assertFalse(helper.answerCall(CallTestSupport.peer(server), results::add));
        assertFalse(helper.stopCall(results::add));
        assertTrue(results.isEmpty());
    }

    @Test
    public void answerWhileTheVideoScreenAwaitsPermissionsAnswers3001() {
        // Released first, so this test starts from a released WebrtcManager whatever earlier tests
        // did with it.
        WebrtcManager.getInstance().release();
        assertTrue(helper.startCall(host, CallTestSupport.call(server, 2, 1, true), results::add));
        ActivityController<ChatVideoCallActivity> screen =
                Robolectric.buildActivity(ChatVideoCallActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        List<Object> answers = new ArrayList<>();
        // No camera or microphone has been granted, so the video screen is still waiting on
        // permissions. answerCall returns true, its callback gets 3001, and the observer gets
        // status 6.
        assertTrue(helper.answerCall(CallTestSupport.peer(server), answers::add));
        assertEquals(3001, ((JSONObject) answers.get(0)).getIntValue("code"));
        assertEquals(6, lastState());
        // Destroyed so that the screen does not remain open in later tests.
        screen.pause().stop().destroy();
    }

    @Test
    public void lockedDeviceAlsoOpensTheScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // When the keyguard is locked, the notification route is expected to start
        // IncomingCallService and also open the video screen directly while holding a wake lock.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        assertTrue(helper.startCall(host, CallTestSupport.call(server, 2, 1, false), results::add));
        assertEquals(IncomingCallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ChatVideoCallActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getParcelableExtra("call_info"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Ends the call with no callback, so it does not stay active in the singleton for later
        // tests.
        helper.stopCall(null);
    }

    @Test
    public void updateSettingTakesTimeoutAndDebugFlag() {
        JSONObject setting = JSONObject.parseObject("{enableDebugLog:false,enableMic:true,enableCamera:true,"
                + "defaultCamera:1,defaultAudioRoute:0,callTimeout:4}");
        assertTrue(helper.updateSetting(setting));
        // 4 is below the floor, so 10 is expected. 45 is then kept. Once enableMic is removed,
        // updateSetting returns false and callTimeout stays 45 instead of taking 20.
        assertEquals(10, CallModuleConfig.callTimeout);
        assertFalse(Logger.enabled);
        setting.put("enableDebugLog", true);
        setting.put("callTimeout", 45);
        assertTrue(helper.updateSetting(setting));
        assertEquals(45, CallModuleConfig.callTimeout);
        assertTrue(Logger.enabled);
        setting.put("callTimeout", 20);
        setting.remove("enableMic");
        assertFalse(helper.updateSetting(setting));
        assertEquals(45, CallModuleConfig.callTimeout);
    }

    @Test
    public void checkPermissionNeedsOverlayThenRequestsMicAndCamera() {
        ShadowActivity shadow = shadowOf(host);
        // Overlay permission is checked first. Without it, checkPermission shows the overlay
        // dialog and makes no runtime request.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(helper.checkPermission(host, false));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.btnGoSettings));
        assertNull(shadow.getLastRequestedPermission());

        ShadowSettings.setCanDrawOverlays(true);
        assertFalse(helper.checkPermission(host, false));
        // Runtime requests use request code 1001. Audio-only asks for RECORD_AUDIO, and video asks
        // for CAMERA then RECORD_AUDIO.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(1001, shadow.getLastRequestedPermission().requestCode);
        assertFalse(helper.checkPermission(host, true));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadow.getLastRequestedPermission().requestedPermissions);
        shadow.grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(helper.checkPermission(host, false));
        assertFalse(helper.checkPermission(host, true));
        // Only the permissions still missing are requested, so once audio is granted a video check
        // asks for CAMERA alone.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        shadow.grantPermissions(Manifest.permission.CAMERA);
        assertTrue(helper.checkPermission(host, true));
    }

    @Test
    public void audioCameraDialogGoesToTheAppsSettings() {
        // The dialog's button opens this app's details settings screen and dismisses the dialog.
        helper.showAudioCameraPermissionDialog(host);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnGoSettings).performClick();
        Intent settings = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
        assertFalse(dialog.isShowing());

        // Shown again from another screen once the first has gone, it opens on the new one.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        host.finish();
        helper.showAudioCameraPermissionDialog(other);
        // A new dialog is created for the new screen instead of reusing the first one.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
