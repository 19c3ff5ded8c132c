/*
 * A manual runner, not an assertion test. It always prints the buttons TestActivity shows. When
 * the button system property names a view id, it also starts the HTTPS server, clicks that button,
 * launches the recorded screen, waits for WebrtcManager's publish outcome, and prints the launched
 * screen's visible text together with the requests the server logged. texts() collects every
 * TextView depth-first; Buttons are included because Button extends TextView, which is why the
 * first listing filters with instanceof.
 */
package com.misanix.tools.call;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.misanix.tools.call.rtc.WebrtcManager;
import com.misanix.tools.call.rtc.listeners.RtcEventListener;
import com.misanix.tools.call.rtc.model.PublishStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mediaserver.StandInMediaServer;

/**
 * Starts the app under Robolectric (the Android host here): TestActivity, through its own
 * onCreate, then prints what its screen shows. With -Dbutton=ID it also presses that button,
 * plays the system's part by launching the started screen, and waits until the screen's publish
 * reaches the stand-in media server, served over HTTPS on dev-srs.example:1985 (see README).
 * Not part of the test suite: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's Log output to the console, so the app's log lines appear between the
        // printed listings.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        System.out.println("TestActivity shows:");
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof Button) {
                System.out.println("  [" + view.getText() + "]");
            }
        }
        String button = System.getProperty("button");
        // Without a button name the run ends after the listing, and no server is ever started.
        if (button == null || button.isEmpty()) {
            return;
        }
        File dir = new File("target/dev-srs");
        dir.mkdirs();
        StandInMediaServer server = StandInMediaServer.startHttps(1985, dir).verbose(true);
        StandInMediaServer.useTrustStore(dir);
        try {
            CallTestSupport.registerSounds();
            CallTestSupport.grantMicAndCamera();
            CallTestSupport.addCameras();
            // Looks up the id by its resource name, for example btnVoiceCallIn, in this app's
            // package. getIdentifier returns 0 when no id of that name exists.
            int id = activity.getResources().getIdentifier(button, "id", activity.getPackageName());
            activity.findViewById(id).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The screen class is read from the recorded intent, so any button that starts an
            // activity works here without naming its class.
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screenClass =
                    (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screenClass, started).setup().get();
            // Stays null until one of the publish callbacks writes a line describing the outcome.
            String[] result = new String[1];
            WebrtcManager.getInstance().addPublishListener(new RtcEventListener() {
                @Override
                public void onStarted() {
                    result[0] = "publish started";
                }

                @Override
                public void onError(int code, String desc) {
                    result[0] = "publish error " + code + " " + desc;
                }

                @Override
                public void onStatsReceived(PublishStats stats) {
                }
            });
            // The boolean result is ignored. If nothing arrives within 15 s, the printout simply
            // shows "Result: null".
            CallTestSupport.idleUntil(() -> result[0] != null, 15000);
            System.out.println("Result: " + result[0]);
            System.out.println(screenClass.getSimpleName() + " shows:");
            for (TextView view : texts(screen.getWindow().getDecorView(), new ArrayList<>())) {
                // Only texts that are shown and non-empty are printed, so hidden or blank parts of
                // the layout stay out of the listing.
                if (view.isShown() && view.getText().length() > 0) {
                    System.out.println("  " + view.getText());
                }
            }
            System.out.println("Stand-in media server received: " + server.requests());
        } finally {
            server.stop();
        }
    }

    /**
     * Appends to out and returns the same list, which lets a caller pass a new ArrayList inline.
     * Recursion descends only through ViewGroups and stops at each TextView.
     */
    private static List<TextView> texts(View view, List<TextView> out) {
        if (view instanceof TextView) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
