/*
 * Runs TestActivity's incoming voice-call button end to end. The click records an intent for
 * ChatVoiceCallActivity, and the test builds that screen from the intent itself. It then waits
 * until WebrtcManager's publish listener reports either a start or an error, and finally checks
 * that the server has recorded the publish for the stream. useTrustStore is called with the same
 * directory that startHttps was given.
 */
package com.misanix.tools.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.misanix.tools.call.rtc.WebrtcManager;
import com.misanix.tools.call.rtc.listeners.RtcEventListener;
import com.misanix.tools.call.rtc.model.PublishStats;
import com.misanix.tools.call.ui.ChatVoiceCallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import mediaserver.StandInMediaServer;

/**
 * TestActivity's call buttons name https://dev-srs.example:1985; stubs/hosts maps that name to
 * this machine, where the stand-in server answers over HTTPS with a certificate made at run time.
 */
@RunWith(RobolectricTestRunner.class)
public class DevServerButtonTest {

    @Test
    public void voiceCallButtonPublishesToTheDevServerName() throws Exception {
        File dir = new File("target/dev-srs");
        dir.mkdirs();
        StandInMediaServer server = StandInMediaServer.startHttps(1985, dir);
        StandInMediaServer.useTrustStore(dir);
        try {
            CallTestSupport.registerSounds();
            CallTestSupport.grantMicAndCamera();
            TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
            // -1 means no callback has arrived yet. onStarted stores 0 and onError stores its
            // code, so the later assertEquals(0, ...) fails on any error code that is not 0. The
            // listener is added before the click so that a publish outcome arriving during screen
            // setup is not missed.
            int[] result = {-1};
            WebrtcManager.getInstance().addPublishListener(new RtcEventListener() {
                @Override
                public void onStarted() {
                    result[0] = 0;
                }

                @Override
                public void onError(int code, String desc) {
                    result[0] = code;
                }

                @Override
                public void onStatsReceived(PublishStats stats) {
                }
            });

            activity.findViewById(R.id.btnVoiceCallIn).performClick();
            // Robolectric only records startActivity and does not launch anything, so the screen
            // is built from the recorded intent.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(ChatVoiceCallActivity.class.getName(), started.getComponent().getClassName());
            ChatVoiceCallActivity screen = Robolectric.buildActivity(ChatVoiceCallActivity.class, started).setup().get();

            assertEquals("测试2", ((TextView) screen.findViewById(R.id.tvNickname)).getText().toString());
            // Waits up to 15 s for either publish callback while the main looper keeps running.
            assertTrue(CallTestSupport.idleUntil(() -> result[0] != -1, 15000));
            assertEquals(0, result[0]);
            assertTrue(server.isPublished("android_livestream"));
        } finally {
            // Stopped in finally so that port 1985 is released even when an assertion fails.
            server.stop();
        }
    }
}
