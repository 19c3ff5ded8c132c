package com.misanix.tools.call.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.misanix.tools.call.CallTestSupport;
import com.misanix.tools.call.R;
import com.misanix.tools.call.helper.CallModuleConfig;
import com.misanix.tools.call.helper.CallModuleHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import mediaserver.StandInMediaServer;

@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {
    /**
     * Started fresh on a free port for each test; tests that loop reset it between iterations.
     */
    private StandInMediaServer server;
    private Activity host;
    private ActivityController<? extends Activity> controller;
    private final List<JSONObject> status = new CopyOnWriteArrayList<>();
    private final List<JSONObject> started = new CopyOnWriteArrayList<>();
    private final List<JSONObject> answered = new CopyOnWriteArrayList<>();
    private final List<JSONObject> stopped = new CopyOnWriteArrayList<>();
    /**
     * Filled by the ShadowMediaPlayer create listener, in creation order, so index 0 is the first
     * sound the screen made.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInMediaServer.start(0);
        CallTestSupport.registerSounds();
        CallTestSupport.addCameras();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        host = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject config = new JSONObject();
        // A 10 s call timeout is configured here; the timeout tests idle relative to
        // CallModuleConfig.callTimeout, which is expected to hold this value.
        config.put("callTimeout", 10);
        CallModuleHelper.getInstance().init(host, config);
        CallModuleHelper.getInstance().setCallStatusObserver(data -> status.add((JSONObject) data));
    }

    @After
    public void tearDown() {
        // Some tests destroy the screen themselves, so it is only torn down when still alive.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Starts a call through the bridge (isOpenPage) and launches the screen it started. */
    private Activity open(int type, int callType) {
        return open(type, callType, server.whipUrl("me"));
    }

    private Activity open(int type, int callType, String whipUrl) {
        JSONObject call = CallTestSupport.call(server, type, callType, true);
        // Overrides the push URL so error tests can point the publish at a dead port.
        call.getJSONObject("userInfo").put("userPushUrl", whipUrl);
        CallModuleHelper.getInstance().startCall(host, call, data -> started.add((JSONObject) data));
        Intent intent = shadowOf(host).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) (type % 2 == 1 ? ChatVoiceCallActivity.class : ChatVideoCallActivity.class);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    /**
     * Runs the looper until the condition holds, failing the test after 5 s.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue(CallTestSupport.idleUntil(condition, 5000));
    }

    private static boolean has(List<JSONObject> list, String key, int value) {
        return count(list, key, value) > 0;
    }

    private int lastCallState() {
        return status.get(status.size() - 1).getIntValue("callState");
    }

    private static long count(List<JSONObject> list, String key, int value) {
        return list.stream().filter(json -> json.getIntValue(key) == value).count();
    }

    /** The sound players in this state: "ring" or "end", with " loop" when looping. */
    private String sounds(ShadowMediaPlayer.State state) {
        StringBuilder out = new StringBuilder();
        for (MediaPlayer player : players) {
            if (shadowOf(player).getState() == state) {
                boolean ring = shadowOf(player).getDataSource().equals(DataSource.toDataSource(CallModuleConfig.ringSoundUrl));
                out.append(ring ? "ring" : "end").append(player.isLooping() ? " loop;" : ";");
            }
        }
        return out.toString();
    }

    /**
     * Advances the main looper's clock by whole seconds, which fires timers such as the call
     * duration and the call timeout.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void voiceIncomingPublishesAnswersConnectsAndStops() throws Exception {
        CallTestSupport.grantMicAndCamera();
        // callType 1 is the incoming layout: it shows the caller's nickname, publishes this side
        // and loops the ring sound.
        Activity screen = open(1, 1);
        assertEquals("Peer", ((TextView) screen.findViewById(R.id.tvNickname)).getText().toString());
        await(() -> has(started, "code", 0));
        assertTrue(server.isPublished("me"));
        assertEquals("ring loop;", sounds(ShadowMediaPlayer.State.STARTED));
        // Answering locally reports callState 2 and stops the ring before the peer's stream is
        // pulled.
        screen.findViewById(R.id.btnAnswer).performClick();
        assertTrue(has(status, "callState", 2));
        assertEquals("", sounds(ShadowMediaPlayer.State.STARTED));

        // answerCall pulls the peer's stream with a WHEP POST; once the server returns 201 the
        // call reports callState 3.
        assertTrue(CallModuleHelper.getInstance().answerCall(CallTestSupport.peer(server),
                data -> answered.add((JSONObject) data)));
        await(() -> has(answered, "code", 0));
        assertTrue(server.awaitRequest("POST /rtc/v1/whep/?app=live&stream=peer 201", 1000));
        assertTrue(has(status, "callState", 3));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llAnswered).getVisibility());
        TextView duration = screen.findViewById(R.id.tvCallDuration);
        // One simulated second after connecting, the duration timer reads 00:01.
        idleFor(1);
        assertEquals("00:01", duration.getText().toString());
        // Idling a full call timeout after answering must not end the call; the timeout only
        // applies while unanswered (see unansweredCallHangsUpAfterTheTimeout).
        idleFor(CallModuleConfig.callTimeout);
        assertFalse(screen.isFinishing());

        // stopCall from the host reports callState 7 and finishes the screen; the publish is
        // removed with an HTTP DELETE once the screen is destroyed.
        assertTrue(CallModuleHelper.getInstance().stopCall(data -> stopped.add((JSONObject) data)));
        assertTrue(has(status, "callState", 7));
        assertTrue(has(stopped, "code", 0));
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(server.awaitRequest("DELETE " + StandInMediaServer.RESOURCE_PREFIX, 3000));
        assertFalse(server.isPublished("me"));
    }

    @Test
    public void videoIncomingRingsAnswersConnectsAndHangsUp() throws Exception {
        CallTestSupport.grantMicAndCamera();
        Activity screen = open(2, 1);
        assertEquals("Peer", ((TextView) screen.findViewById(R.id.tvNickname)).getText().toString());
        await(() -> has(started, "code", 0));
        // A video call's offer carries both an audio and a video media section.
        assertTrue(server.lastOffer().contains("m=audio") && server.lastOffer().contains("m=video"));
        assertEquals("ring loop;", sounds(ShadowMediaPlayer.State.STARTED));

        screen.findViewById(R.id.btnAnswer).performClick();
        assertTrue(has(status, "callState", 2));
        assertEquals("", sounds(ShadowMediaPlayer.State.STARTED));

        CallModuleHelper.getInstance().answerCall(CallTestSupport.peer(server),
                data -> answered.add((JSONObject) data));
        await(() -> has(answered, "code", 0));
        assertTrue(server.awaitRequest("POST /rtc/v1/whep/?app=live&stream=peer 201", 1000));
        assertTrue(has(status, "callState", 3));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llAnswered).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.flFloatVideo).getVisibility());
        idleFor(1);
        assertEquals("00:01", ((TextView) screen.findViewById(R.id.tvCallDuration)).getText().toString());

        // Hanging up from the screen reports callState 4, plays the end sound once without
        // looping, and the ring player is left in END.
        screen.findViewById(R.id.btnHangUp).performClick();
        assertTrue(has(status, "callState", 4));
        idleFor(0);
        assertEquals("end;", sounds(ShadowMediaPlayer.State.STARTED));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(screen.isFinishing());
        // stopCall after a hang-up still returns code 0 but adds no new final state, so the last
        // state stays 4.
        CallModuleHelper.getInstance().stopCall(data -> stopped.add((JSONObject) data));
        assertEquals(4, lastCallState());
        assertTrue(has(stopped, "code", 0));
        controller.pause().stop().destroy();
        assertTrue(server.awaitRequest("DELETE " + StandInMediaServer.RESOURCE_PREFIX, 3000));
    }

    @Test
    public void outgoingScreensWaitWithoutRingPublishAndStop() throws Exception {
        CallTestSupport.grantMicAndCamera();
        for (int type : new int[]{1, 2}) {
            // Lists are cleared per iteration so checks only see the current screen's results and
            // players.
            started.clear();
            status.clear();
            players.clear();
            Activity screen = open(type, 2);
            await(() -> has(started, "code", 0));
            assertTrue(server.lastOffer().contains("m=audio"));
            // Only the video screen (type 2) adds a video section to its offer.
            assertEquals(type == 2, server.lastOffer().contains("m=video"));
            assertEquals(screen.getString(R.string.tip_waiting_for_answer),
                    ((TextView) screen.findViewById(R.id.tvTip)).getText().toString());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.llAnswered).getVisibility());
            // Outgoing screens create no sound players at all while waiting for an answer.
            assertTrue(players.isEmpty());
            // The voice pass hangs up first (state 4) so that stopCall leaves 4, while the video
            // pass calls stopCall alone and ends with 7.
            if (type == 1) {
                screen.findViewById(R.id.btnHangUp).performClick();
                assertEquals(4, lastCallState());
            }
            stopped.clear();
            CallModuleHelper.getInstance().stopCall(data -> stopped.add((JSONObject) data));
            assertEquals(type == 1 ? 4 : 7, lastCallState());
            assertTrue(has(stopped, "code", 0) && screen.isFinishing());
            controller.pause().stop().destroy();
            assertTrue(server.awaitRequest("DELETE " + StandInMediaServer.RESOURCE_PREFIX, 3000));
            // Clears the server's published streams and request log before the next type.
            server.reset();
        }
    }

    @Test
    public void dialOutScreensPublishThisSide() throws Exception {
        CallTestSupport.grantMicAndCamera();
        // Types 3 and 4 take the voice and video screens by parity and also publish this side.
        for (int type : new int[]{3, 4}) {
            started.clear();
            open(type, 2);
            await(() -> has(started, "code", 0));
            assertTrue(server.isPublished("me"));
            controller.pause().stop().destroy();
            server.reset();
        }
    }

    @Test
    public void unansweredCallHangsUpAfterTheTimeout() throws Exception {
        CallTestSupport.grantMicAndCamera();
        Activity screen = open(1, 1);
        await(() -> has(started, "code", 0));
        // At 9 of the 10 configured seconds the unanswered call is still open; one second later it
        // reports callState 5 and finishes.
        idleFor(CallModuleConfig.callTimeout - 1);
        assertFalse(screen.isFinishing());
        idleFor(1);
        assertTrue(has(status, "callState", 5));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void publishAndPullErrorsEndTheCall() throws Exception {
        CallTestSupport.grantMicAndCamera();
        int closedPort;
        // Binds a free port and closes it at once, so a publish to it has nothing listening and
        // fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Each pair is an injected HTTP status and the startCall code it must produce; 0 means no
        // injection and the dead port, which gives the same 2002 as a 500.
        int[][] cases = {{409, 2006}, {500, 2002}, {504, 2003}, {0, 2002}};
        for (int[] c : cases) {
            started.clear();
            status.clear();
            // failNext makes the server fail its next request with that status, here the publish.
            if (c[0] != 0) {
                server.failNext(c[0]);
            }
            String url = c[0] == 0 ? "http://127.0.0.1:" + closedPort + "/rtc/v1/whip/?app=live&stream=me" : server.whipUrl("me");
            Activity screen = open(1, 2, url);
            await(() -> has(started, "code", c[1]) && screen.isFinishing());
            // Every failed publish ends the screen with callState 6.
            assertTrue(has(status, "callState", 6));
            controller.pause().stop().destroy();
            server.reset();
        }
        status.clear();
        Activity screen = open(2, 1);
        await(() -> has(started, "code", 0));
        // This 500 hits the pull that answerCall makes, which yields answer code 3002 and
        // callState 6.
        server.failNext(500);
        CallModuleHelper.getInstance().answerCall(CallTestSupport.peer(server),
                data -> answered.add((JSONObject) data));
        await(() -> has(answered, "code", 3002) && screen.isFinishing());
        assertTrue(has(status, "callState", 6));
    }

    @Test
    public void missingPermissionsAreRequestedAndADenialEndsTheCall() throws Exception {
        // setUp grants nothing, so the video screen must request CAMERA and RECORD_AUDIO with
        // request code 1001 before it contacts the server.
        Activity video = open(2, 2);
        ShadowActivity.PermissionsRequest request = shadowOf(video).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(request.requestedPermissions));
        assertTrue(server.requests().isEmpty());
        CallTestSupport.grantMicAndCamera();
        // Grant is simulated by calling the activity's callback directly; only then does the
        // publish start and report code 0.
        video.onRequestPermissionsResult(1001, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        await(() -> has(started, "code", 0));
        controller.pause().stop().destroy();

        // Denying the microphone makes the voice screen request RECORD_AUDIO only, since it has no
        // camera.
        shadowOf(host.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        status.clear();
        Activity voice = open(1, 1);
        request = shadowOf(voice).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        voice.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial shows a guide dialog rather than ending at once; closing it ends the call with
        // start code 1003 and callState 4.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ivClose).performClick();
        idleFor(0);
        assertTrue(has(started, "code", 1003));
        assertTrue(has(status, "callState", 4));
        assertTrue(voice.isFinishing());
        controller.pause().stop().destroy();

        // Leaving the screen while the guide is up ends the call the same way, once.
        started.clear();
        status.clear();
        voice = open(1, 1);
        voice.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause();
        // Pausing with the guide still up ends and finishes the call; destroying it later must not
        // report a second 1003 or state 4.
        idleFor(0);
        assertTrue(voice.isFinishing());
        controller.stop().destroy();
        idleFor(0);
        assertEquals(1, count(started, "code", 1003));
        assertEquals(1, count(status, "callState", 4));
    }
}
