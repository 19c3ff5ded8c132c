package com.misanix.tools.call.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.misanix.tools.call.CallTestSupport;
import com.misanix.tools.call.R;
import com.misanix.tools.call.helper.CallModuleHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import mediaserver.StandInMediaServer;

@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {
    private StandInMediaServer server;
    private Activity host;
    private ActivityController<? extends Activity> controller;
    private final List<JSONObject> status = new CopyOnWriteArrayList<>();
    private final List<JSONObject> started = new CopyOnWriteArrayList<>();
    private final List<JSONObject> answered = new CopyOnWriteArrayList<>();
    private final List<JSONObject> stopped = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInMediaServer.start(0);
        CallTestSupport.registerSounds();
        CallTestSupport.addCameras();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject config = new JSONObject();
        config.put("callTimeout", 10);
        CallModuleHelper.getInstance().init(host, config);
        CallModuleHelper.getInstance().setCallStatusObserver(data -> status.add((JSONObject) data));
    }

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private static JSONObject user(String id, String name, String pull, String push) {
        JSONObject user = new JSONObject();
        user.put("userId", id);
        user.put("userName", name);
        user.put("headImage", "");
        user.put("userPullUrl", pull);
        user.put("userPushUrl", push);
        return user;
    }

    /** Starts a call through the bridge (isOpenPage) and launches the screen it started. */
    private Activity open(int type, int callType) {
        JSONObject call = new JSONObject();
        call.put("type", type);
        call.put("callType", callType);
        call.put("roomId", "room");
        call.put("roomName", "Room");
        call.put("isOpenPage", true);
        call.put("userInfo", user("me", "Me", "", server.whipUrl("me")));
        JSONArray peers = new JSONArray();
        peers.add(user("peer", "Peer", server.whepUrl("peer"), ""));
        call.put("userInfoList", peers);
        CallModuleHelper.getInstance().startCall(host, call, data -> started.add((JSONObject) data));
        Intent intent = shadowOf(host).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) (type == 1 ? ChatVoiceCallActivity.class : ChatVideoCallActivity.class);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue(CallTestSupport.idleUntil(condition, 5000));
    }

    private static boolean has(List<JSONObject> list, String key, int value) {
        for (JSONObject json : list) {
            if (json.getIntValue(key) == value) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void voiceIncomingPublishesAnswersConnectsAndStops() throws Exception {
        CallTestSupport.grantMicAndCamera();
        Activity screen = open(1, 1);
        assertEquals("Peer", ((TextView) screen.findViewById(R.id.tvNickname)).getText().toString());
        await(() -> has(started, "code", 0));
        assertTrue(server.isPublished("me"));

        assertTrue(CallModuleHelper.getInstance().answerCall(user("peer", "Peer", server.whepUrl("peer"), ""),
                data -> answered.add((JSONObject) data)));
        await(() -> has(answered, "code", 0));
        assertTrue(server.requests().toString(), server.awaitRequest("POST /rtc/v1/whep/?app=live&stream=peer 201", 1000));
        assertTrue(has(status, "callState", 3));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llAnswered).getVisibility());
        TextView duration = screen.findViewById(R.id.tvCallDuration);
        String before = duration.getText().toString();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("00:01", duration.getText().toString());

        assertTrue(CallModuleHelper.getInstance().stopCall(data -> stopped.add((JSONObject) data)));
        assertTrue(has(status, "callState", 7));
        assertTrue(has(stopped, "code", 0));
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(server.awaitRequest("DELETE " + StandInMediaServer.RESOURCE_PREFIX, 3000));
        assertTrue(!server.isPublished("me"));
    }
}
