/*
 * Drives the in-call buttons of real call screens and checks their effects on the published local
 * tracks, the AudioManager and the status JSON sent to the observer. Each test opens a screen the
 * way the host does: startCall records a launch intent, the test builds that activity itself and
 * waits for the start result. A publish listener captures the local MediaStream into a field, so
 * assertions can read track state directly. setUp fakes telephony, a speaker output, cameras and a
 * local media server. tearDown undoes the screen, the server and the simulated round-trip time, so
 * tests do not leak state into each other.
 */
package com.misanix.tools.call.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.misanix.tools.call.CallTestSupport;
import com.misanix.tools.call.R;
import com.misanix.tools.call.TestActivity;
import com.misanix.tools.call.helper.CallModuleHelper;
import com.misanix.tools.call.rtc.WebrtcManager;
import com.misanix.tools.call.rtc.listeners.RtcEventListener;
import com.misanix.tools.call.rtc.model.PublishStats;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mediaserver.StandInMediaServer;

/** In-call controls on screens opened by CallModuleHelper.startCall. */
@RunWith(RobolectricTestRunner.class)
public class CallControlsTest {
    /**
     * Every status JSON the helper reports, in order; it is copy-on-write because the callback may
     * arrive off the main thread.
     */
    private final List<JSONObject> statuses = new CopyOnWriteArrayList<>();
    /**
     * Set by the publish listener in open once the local stream exists; every track assertion
     * reads it.
     */
    private MediaStream local;
    private StandInMediaServer server;
    private TestActivity host;
    /**
     * Kept so tearDown can destroy the screen; a test that destroys it itself sets this to null to
     * avoid a second teardown.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() throws Exception {
        CallTestSupport.registerSounds();
        CallTestSupport.grantMicAndCamera();
        CallTestSupport.addCameras();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Telephony and audio output features are switched on before any screen opens, and the
        // only output device is the built-in speaker.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true);
        shadowOf(audio()).setOutputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        server = StandInMediaServer.start(0);
        host = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The observer is replaced on the singleton in every test, so statuses only ever holds
        // this test's reports.
        CallModuleHelper.getInstance().setCallStatusObserver(data -> statuses.add((JSONObject) data));
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        server.stop();
        // Resets the static simulated round trip, which slowPublishStats… raises; otherwise later
        // tests would start on a weak link.
        PeerConnection.simulatedRoundTripTimeSeconds = PeerConnection.NOMINAL_RTT_SECONDS;
    }

    private static AudioManager audio() {
        return RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    }

    /** Opens the call screen as the host does, and waits for the publish to start. */
    private Activity open(int type, int callType) throws Exception {
        // Adds a listener on the shared WebrtcManager so the local stream created by the publish
        // can be inspected; the other callbacks are ignored.
        WebrtcManager.getInstance().addPublishListener(new RtcEventListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onMediaStreamCreated(MediaStream stream) {
                local = stream;
            }

            @Override
            public void onStatsReceived(PublishStats s) {
            }
        });
        // The type argument picks voice (1) or video (2) as in CallFlowTest, and callType 2 opens
        // the outgoing layout, the one that waits for an answer.
        JSONObject call = CallTestSupport.call(server, type, callType, true);
        List<Object> results = new CopyOnWriteArrayList<>();
        CallModuleHelper.getInstance().startCall(host, call, results::add);
        // startCall only starts the activity through the host; Robolectric records the intent
        // without creating the activity, so the screen is built here from that intent.
        Intent intent = shadowOf(host).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(cls, intent).setup();
        // Waits up to 10 s for startCall's result; code 0 means the publish started.
        assertTrue(CallTestSupport.idleUntil(() -> !results.isEmpty(), 10000));
        assertEquals(0, ((JSONObject) results.get(0)).getIntValue("code"));
        return screen.get();
    }

    private JSONObject lastStatus() {
        // Only valid after at least one status has been sent; on an empty list this throws.
        return statuses.get(statuses.size() - 1);
    }

    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // Each control is a pair of buttons that swap visibility, so asserting the clicked one is
        // shown also proves the previous click swapped them.
        assertTrue(v.isShown());
        v.performClick();
    }

    @Test
    public void voiceMicAndSpeakerToggles() throws Exception {
        // A voice call (type 1) on the outgoing layout, with the microphone enabled at start.
        Activity a = open(1, 2);
        assertTrue(local.audioTracks.get(0).enabled());

        // btnMicOpen is the button shown while the mic is on; clicking it disables the audio track
        // and reports micState 0.
        click(a, R.id.btnMicOpen);
        assertFalse(local.audioTracks.get(0).enabled());
        assertEquals(0, lastStatus().getIntValue("micState"));
        click(a, R.id.btnMicClose);
        assertTrue(local.audioTracks.get(0).enabled());
        assertEquals(1, lastStatus().getIntValue("micState"));

        // A voice call starts on the earpiece; the speaker button turns speakerphone on with
        // audioRouteState 2, and turning it off reports 1.
        assertFalse(audio().isSpeakerphoneOn());
        click(a, R.id.btnSpeakerClose);
        assertTrue(audio().isSpeakerphoneOn());
        assertEquals(2, lastStatus().getIntValue("audioRouteState"));
        click(a, R.id.btnSpeakerOpen);
        assertFalse(audio().isSpeakerphoneOn());
        assertEquals(1, lastStatus().getIntValue("audioRouteState"));
    }

    @Test
    public void videoCameraOnOffAndSwitchWithTheVideoScreensMicAndSpeaker() throws Exception {
        Activity a = open(2, 2);
        // A video call starts with the camera track enabled.
        assertTrue(local.videoTracks.get(0).enabled());

        click(a, R.id.btnCameraOpen);
        assertFalse(local.videoTracks.get(0).enabled());
        assertEquals(0, lastStatus().getIntValue("cameraState"));
        click(a, R.id.btnCameraClose);
        assertTrue(local.videoTracks.get(0).enabled());
        assertEquals(1, lastStatus().getIntValue("cameraState"));

        // Switching the camera reports cameraState 2, and a second switch reports 1 again.
        click(a, R.id.btnSwitchCamera);
        assertEquals(2, lastStatus().getIntValue("cameraState"));
        click(a, R.id.btnSwitchCamera);
        assertEquals(1, lastStatus().getIntValue("cameraState"));

        click(a, R.id.btnMicOpen);
        assertFalse(local.audioTracks.get(0).enabled());
        assertEquals(0, lastStatus().getIntValue("micState"));
        // Unlike the voice screen, the video screen starts with speakerphone on.
        assertTrue(audio().isSpeakerphoneOn());
        click(a, R.id.btnSpeakerOpen);
        assertFalse(audio().isSpeakerphoneOn());
        assertEquals(1, lastStatus().getIntValue("audioRouteState"));
    }

    @Test
    public void swapsVideoWindowsAndRebuildsRenderersOnResume() throws Exception {
        Activity a = open(2, 2);
        // Answering with the peer's stream makes the screen pull remote video, which reveals the
        // float window.
        CallModuleHelper.getInstance().answerCall(CallTestSupport.peer(server), r -> { });
        View floatFrame = a.findViewById(R.id.flFloatVideo);
        assertTrue(CallTestSupport.idleUntil(floatFrame::isShown, 10000));
        View full = a.findViewById(R.id.svrFullVideo);
        View small = a.findViewById(R.id.svrFloatVideo);
        // Before any tap, the local camera renders in the small float view and the full-screen
        // view stays idle.
        assertLocalVideoIn(small, full);

        // A tap (no drag) on the draggable float window.
        floatFrame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // DOWN and UP at the same point 10 ms apart count as a tap, not a drag, so the float
        // window swaps the two renderers.
        floatFrame.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 20, 20, 0));
        assertLocalVideoIn(full, small);

        // Pausing hides both renderers once posted work runs; resuming shows them again and keeps
        // the swapped arrangement.
        screen.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, full.getVisibility());
        assertEquals(View.GONE, small.getVisibility());
        screen.resume();
        assertTrue(full.isShown());
        assertTrue(small.isShown());
        assertLocalVideoIn(full, small);
    }

    /** The camera's frames (the peer's track carries none here) reach one renderer only. */
    private static void assertLocalVideoIn(View shows, View other) throws InterruptedException {
        // idleUntil with a condition that is never true just runs the looper for the whole time;
        // the first 150 ms let earlier frames settle before the flags are cleared.
        CallTestSupport.idleUntil(() -> false, 150);
        shadowOf(shows).clearWasInvalidated();
        shadowOf(other).clearWasInvalidated();
        CallTestSupport.idleUntil(() -> false, 300);
        // Over the next 300 ms, camera frames must invalidate the view that shows local video and
        // never the other one.
        assertTrue(shadowOf(shows).wasInvalidated());
        assertFalse(shadowOf(other).wasInvalidated());
    }

    @Test
    public void slowPublishStatsShowWeakNetworkTipOnVoiceAndVideoScreens() throws Exception {
        // The same checks run on the voice screen (1) and then the video screen (2), each freshly
        // opened.
        for (int type : new int[]{1, 2}) {
            Activity a = open(type, 2);
            TextView tip = a.findViewById(R.id.tvTip);
            assertEquals(a.getString(R.string.tip_waiting_for_answer), tip.getText().toString());

            // 0.3 s is over the 0.2 s limit checked in WebRtcStatsParserTest, so the next stats
            // poll marks the link weak and reports callQuality 1.
            PeerConnection.simulatedRoundTripTimeSeconds = 0.3;
            assertTrue(CallTestSupport.idleUntil(() -> shows(tip, a.getString(R.string.tip_call_network_weak)), 5000));
            assertEquals(1, lastStatus().getIntValue("callQuality"));

            // Back at the nominal round trip, the tip returns to the waiting text and callQuality
            // 0 is reported.
            PeerConnection.simulatedRoundTripTimeSeconds = PeerConnection.NOMINAL_RTT_SECONDS;
            assertTrue(CallTestSupport.idleUntil(() -> shows(tip, a.getString(R.string.tip_waiting_for_answer)), 5000));
            assertEquals(0, lastStatus().getIntValue("callQuality"));
            // Destroyed and nulled here so the next loop opens a new screen and tearDown does not
            // destroy this one again.
            screen.pause().stop().destroy();
            screen = null;
        }
    }

    /** The tip holds the text and has been laid out with it (views touched off the UI thread are not). */
    private static boolean shows(TextView tip, String text) {
        // Text alone is not enough: a layout still requested means the change was not drawn on the
        // UI thread yet.
        return text.equals(tip.getText().toString()) && !tip.isLayoutRequested();
    }

    @Test
    public void routePopupListsTheDevicesAndSwitchesRoutes() throws Exception {
        // Fakes a connected Bluetooth headset through the HEADSET profile proxy; the permission is
        // granted first so the screen may query connected devices.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Headset");
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

        Activity a = open(1, 2);
        TextView routeName = a.findViewById(R.id.tvSpeakerMenu);
        // With Bluetooth present, the plain speaker toggle is hidden and the route menu is used;
        // the current route reads as Bluetooth.
        assertFalse(a.findViewById(R.id.btnSpeakerClose).isShown());
        assertEquals(a.getString(R.string.call_bluetooth), routeName.getText().toString());

        click(a, R.id.btnSpeakerMenu);
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        // Rows in order are Bluetooth, earpiece and speaker, and the check mark is on the current
        // route.
        assertEquals("蓝牙* 听筒 扬声器 ", rows(popup));
        // Row 2 is the speaker: choosing it closes the popup, turns speakerphone on and reports
        // audioRouteState 2.
        popup.performItemClick(2);
        assertFalse(popup.isShowing());
        assertTrue(audio().isSpeakerphoneOn());
        assertEquals(a.getString(R.string.call_speaker), routeName.getText().toString());
        assertEquals(2, lastStatus().getIntValue("audioRouteState"));

        // A wired headset takes the earpiece's place; choosing the earpiece then fails.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Runs the main looper so the screen's receiver handles the headset-plug broadcast before
        // the menu is reopened.
        shadowOf(Looper.getMainLooper()).idle();
        click(a, R.id.btnSpeakerMenu);
        popup = ShadowListPopupWindow.getLatestListPopupWindow();
        // The wired headset appears as a fourth row, and the check mark has moved to the speaker.
        assertEquals("蓝牙 听筒 扬声器* 耳机 ", rows(popup));
        // Choosing the earpiece while a wired headset is plugged in fails with a toast and must
        // send no status, so the count must not change.
        int sent = statuses.size();
        popup.performItemClick(1);
        assertEquals("切换失败，请检查设备连接", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, statuses.size());
        click(a, R.id.btnSpeakerMenu);
        // Row 3, the wired headset, turns speakerphone off and reports audioRouteState 4.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(3);
        assertFalse(audio().isSpeakerphoneOn());
        assertEquals(a.getString(R.string.call_headset), routeName.getText().toString());
        assertEquals(4, lastStatus().getIntValue("audioRouteState"));
    }

    /** The popup's rows as drawn: title, then "*" where the check mark shows. */
    private static String rows(ListPopupWindow popup) {
        StringBuilder rows = new StringBuilder();
        ListView list = popup.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated from the adapter with no view to reuse, so it reflects the
            // adapter's current data rather than stale drawn rows.
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.tvTitle)).getText())
                    .append(row.findViewById(R.id.ivCheck).getVisibility() == View.VISIBLE ? "*" : "").append(' ');
        }
        return rows.toString();
    }
}
