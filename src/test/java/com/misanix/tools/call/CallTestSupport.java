/*
 * Shared fixtures for the Robolectric tests. They prepare the simulated device with sound media,
 * granted permissions and cameras, and they build the call JSON that a host hands to
 * CallModuleHelper. idleUntil then drives the main looper until an asynchronous result appears.
 * registerSounds reads the current CallModuleConfig URLs, so callers run it after any init that
 * replaces them. call() ties all of its URLs to one StandInMediaServer: "me" gets that server's
 * WHIP URL and the peer its WHEP URL.
 */
package com.misanix.tools.call;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.misanix.tools.call.helper.CallModuleConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

import mediaserver.StandInMediaServer;

/**
 * Sets the host (Robolectric) up as a user's device would be, and waits on the main looper.
 */
public final class CallTestSupport {

    private CallTestSupport() {
    }

    /** The ring and end sounds exist, as media on a device's network would. */
    public static void registerSounds() {
        // ShadowMediaPlayer can prepare only data sources it has media info for. Each sound gets a
        // 3000 ms duration and a 0 ms preparation delay, so a player created later for either URL
        // can prepare and play.
        for (String url : new String[]{CallModuleConfig.ringSoundUrl, CallModuleConfig.callEndSoundUrl}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    /** The user has granted the microphone and camera. */
    public static void grantMicAndCamera() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /** The device has a back camera "0" and a front camera "1". */
    public static void addCameras() {
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // The loop index becomes the camera id, so facings[0] (back) is registered as "0" and
        // facings[1] (front) as "1".
        int[] facings = {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT};
        for (int i = 0; i < facings.length; i++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facings[i]);
            shadowOf(cameraManager).addCamera(String.valueOf(i), characteristics);
        }
    }

    /** A user as the host's JSON gives it. */
    public static JSONObject user(String id, String name, String pullUrl, String pushUrl) {
        JSONObject user = new JSONObject();
        user.put("userId", id);
        user.put("userName", name);
        // headImage is always empty here. UniAppHostExample builds its users with an avatar URL
        // instead.
        user.put("headImage", "");
        user.put("userPullUrl", pullUrl);
        user.put("userPushUrl", pushUrl);
        return user;
    }

    /** The peer "Peer", pulled from the server, as answerCall and the user list give it. */
    public static JSONObject peer(StandInMediaServer server) {
        // The push URL is empty because the peer is only ever pulled, never published from this
        // device.
        return user("peer", "Peer", server.whepUrl("peer"), "");
    }

    /** A one-to-one call as the host's JSON gives it: "me" publishes to the server, the peer is pulled from it. */
    public static JSONObject call(StandInMediaServer server, int type, int callType, boolean isOpenPage) {
        JSONObject call = new JSONObject();
        call.put("type", type);
        call.put("callType", callType);
        call.put("roomId", "room");
        call.put("roomName", "Room");
        call.put("userInfo", user("me", "Me", "", server.whipUrl("me")));
        JSONArray peers = new JSONArray();
        peers.add(peer(server));
        call.put("userInfoList", peers);
        call.put("isOpenPage", isOpenPage);
        return call;
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // Each pass first runs the tasks the main looper has ready, then tests the condition, then
        // checks the deadline. This order means the condition is always tested at least once, even
        // when timeoutMillis is 0. The 20 ms sleep gives other threads time to post work, so with
        // 15000 ms the loop makes at most roughly 750 passes.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
