/*
 * Plays a host through one full session in order. It calls init with a config, registers a status
 * observer, starts a voice call that opens its screen, answers as the peer, stops, starts again
 * with isOpenPage false (which records a started service instead of a screen), and finally updates
 * settings. Every UniJSCallback prints its payload and appends it to received. After each
 * asynchronous step the run waits until that step's named callback has arrived. All URLs point at
 * one StandInMediaServer on a free port, and its request log is printed at the end.
 */
package com.misanix.tools.call.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.misanix.tools.call.CallTestSupport;
import com.misanix.tools.call.helper.CallModuleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import mediaserver.StandInMediaServer;

/**
 * Does the uni-app host's part: hands CallModuleHelper JSON and UniJSCallback objects that print
 * what they receive. Robolectric only records started screens and services, so this plays the
 * system's part by launching the recorded screen. Run with: mvn -q test -Dtest=UniAppHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {

    /**
     * Filled from the callbacks. The waits below scan this list by name prefix.
     */
    private final List<String> received = new ArrayList<>();

    private UniJSCallback callback(String name) {
        // Each entry is the callback name followed by its payload, for example "stopCall {...}".
        // This is what the startsWith checks match.
        return data -> {
            System.out.println(name + " -> " + data);
            received.add(name + " " + data);
        };
    }

    private static JSONObject user(StandInMediaServer server, String id, String name) {
        JSONObject user = new JSONObject();
        user.put("userId", id);
        user.put("userName", name);
        // The avatar, pull and push URLs all live on the same server, so its request log shows
        // which of them were used.
        user.put("headImage", server.baseUrl() + "/head/" + id + ".png");
        user.put("userPullUrl", server.whepUrl(id));
        user.put("userPushUrl", server.whipUrl(id));
        return user;
    }

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port. baseUrl and the WHIP and WHEP URLs then carry
        // the chosen port.
        StandInMediaServer server = StandInMediaServer.start(0);
        try {
            CallTestSupport.grantMicAndCamera();
            // The later isOpenPage false call needs this permission. CallModuleHelperTest shows
            // that without it, that route answers 1002 and starts no service.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            CallModuleHelper helper = CallModuleHelper.getInstance();

            JSONObject config = new JSONObject();
            config.put("enableDebugLog", false);
            config.put("callTimeout", 30);
            config.put("callRingSound", server.baseUrl() + "/sound/ring.mp3");
            config.put("callEndSound", server.baseUrl() + "/sound/end.mp3");
            System.out.println("init(" + config + ") = " + helper.init(host, config));
            // Runs after init because registerSounds reads CallModuleConfig's sound URLs, which
            // init has just pointed at this server.
            CallTestSupport.registerSounds();
            System.out.println("setCallStatusObserver = " + helper.setCallStatusObserver(callback("callStatus")));

            JSONObject call = new JSONObject();
            call.put("type", 1);
            call.put("callType", 1);
            call.put("roomId", "room-1");
            call.put("roomName", "Voice call");
            call.put("userInfo", user(server, "me", "Me"));
            JSONArray peers = new JSONArray();
            peers.add(user(server, "peer", "Peer"));
            call.put("userInfoList", peers);
            call.put("isOpenPage", true);
            System.out.println("startCall(" + call + ") = " + helper.startCall(host, call, callback("startCall")));
            // Robolectric only records the screen the helper starts, so the test launches it
            // itself from the recorded intent.
            Intent screen = shadowOf(host).getNextStartedActivity();
            System.out.println("system launches " + screen.getComponent().getShortClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(screen.getComponent().getClassName());
            Robolectric.buildActivity(cls, screen).setup();
            // The startCall callback is awaited only after the screen has been set up. The
            // returned boolean is ignored, so a timeout just lets the run continue.
            CallTestSupport.idleUntil(() -> received.stream().anyMatch(s -> s.startsWith("startCall")), 10000);

            // answerCall receives the same peer that was listed in the call.
            System.out.println("answerCall = " + helper.answerCall(user(server, "peer", "Peer"), callback("answerCall")));
            CallTestSupport.idleUntil(() -> received.stream().anyMatch(s -> s.startsWith("answerCall")), 10000);

            System.out.println("stopCall = " + helper.stopCall(callback("stopCall")));
            CallTestSupport.idleUntil(() -> received.stream().anyMatch(s -> s.startsWith("stopCall")), 10000);

            call.put("isOpenPage", false);
            System.out.println("startCall(isOpenPage false) = " + helper.startCall(host, call, callback("startCall")));
            // Only the last started service is printed, since earlier steps may have recorded
            // others.
            List<Intent> services = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
            System.out.println("service started: " + services.get(services.size() - 1).getComponent().getShortClassName());

            JSONObject setting = new JSONObject();
            setting.put("enableDebugLog", false);
            setting.put("enableMic", true);
            setting.put("enableCamera", true);
            setting.put("defaultCamera", 1);
            setting.put("defaultAudioRoute", 0);
            setting.put("callTimeout", 45);
            System.out.println("updateSetting(" + setting + ") = " + helper.updateSetting(setting));
            System.out.println("media server received: " + server.requests());
        } finally {
            server.stop();
        }
    }
}
