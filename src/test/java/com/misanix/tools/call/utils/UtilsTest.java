/*
 * Checks two helpers of the call screens: DelayedTaskManager's keyed delayed tasks, which the main
 * looper runs, and ImageLoader's avatar loading with its bitmap cache. The first test proves that
 * cancelling by key also stops a task that posts itself again under the same key. The second
 * serves a PNG over a local HTTP server, loads it into an ImageView with the round flag set, then
 * checks that a cache hit still produces a new circle-cut bitmap rather than the cached one.
 */
package com.misanix.tools.call.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.misanix.tools.call.CallTestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The delayed tasks behind the call timeouts and the avatar loader of the call screens. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void aTaskThatPostsItselfAgainCanStillBeCancelled() {
        DelayedTaskManager tasks = DelayedTaskManager.getInstance();
        AtomicInteger runs = new AtomicInteger();
        Runnable[] tick = new Runnable[1];
        // The task posts itself again under the same key each time it runs, so it would keep
        // firing every second until cancelled.
        tick[0] = () -> {
            runs.incrementAndGet();
            tasks.postDelayedTask("tick", tick[0], 1000);
        };
        tasks.postDelayedTask("tick", tick[0], 1000);
        // After one second it has run once and posted its next run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, runs.get());
        // Cancelling by key must also remove the run the task just posted; five more seconds pass
        // with no further runs.
        tasks.cancelTask("tick");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, runs.get());
    }

    @Test
    public void aCachedImageIsStillCutToACircle() throws Exception {
        // Any PNG will do; the app's own resource is read from disk so the server has real image
        // bytes.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap-xhdpi/ic_answer.png"));
        // Port 0 picks a free port; the URL below is built from the port actually bound.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/head.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/head.png";
            ImageView view = new ImageView(RuntimeEnvironment.getApplication());
            // The fourth argument asks for a round image; loading is asynchronous, so the test
            // idles until a BitmapDrawable appears.
            ImageLoader.getInstance().loadImage(view, url, 0, true);
            assertTrue(CallTestSupport.idleUntil(() -> view.getDrawable() instanceof BitmapDrawable, 5000));
            Bitmap[] cached = new Bitmap[1];
            // After the first load the URL is cached, so the callback has already run when
            // loadBitmap returns and cached holds a bitmap.
            ImageLoader.getInstance().loadBitmap(url, bitmap -> cached[0] = bitmap);
            assertNotNull(cached[0]);

            ImageLoader.getInstance().loadImage(view, url, 0, true);
            // Loading from the cache must still cut the image to a circle, so the view's bitmap is
            // a different object from the cached one.
            assertNotSame(cached[0], ((BitmapDrawable) view.getDrawable()).getBitmap());
        } finally {
            // Stopped with no delay in finally, so a failed assertion still releases the port.
            http.stop(0);
        }
    }
}
