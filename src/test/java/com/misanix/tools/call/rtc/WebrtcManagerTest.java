/*
 * Exercises WebrtcManager and HttpSignalingClient over real HTTP. A StandInMediaServer answers the
 * WHIP publishes, and a JDK HttpServer on a free local port serves responses written per test.
 * Each test initializes the manager singleton, and tearDown releases it before stopping both
 * servers. The tests check that a second publish replaces the first, that ICE servers named in a
 * Link header are fetched and kept, and that a WHEP answer arriving after release causes no crash
 * on any thread.
 */
package com.misanix.tools.call.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.misanix.tools.call.CallTestSupport;
import com.misanix.tools.call.rtc.http.HttpSignalingClient;
import com.misanix.tools.call.rtc.listeners.RtcEventListener;
import com.misanix.tools.call.rtc.model.PublishStats;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mediaserver.StandInMediaServer;

/** Publishing and pulling through WebrtcManager and the signalling client. */
@RunWith(RobolectricTestRunner.class)
public class WebrtcManagerTest {
    private StandInMediaServer server;
    private HttpServer http;

    @Before
    public void setUp() throws Exception {
        server = StandInMediaServer.start(0);
        // Port 0 makes the system pick a free port, which url reads back from the bound address.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.start();
        WebrtcManager.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        WebrtcManager.getInstance().release();
        http.stop(0);
        server.stop();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The reply is sent with its exact byte length, then closed, so the client reads the whole
        // body.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    public void aNewPublishReleasesThePreviousOne() throws Exception {
        List<String> started = new CopyOnWriteArrayList<>();
        // The publish listener records the current stream id on each start, which shows when a
        // given publish is up.
        WebrtcManager.getInstance().addPublishListener(new RtcEventListener() {
            @Override
            public void onStarted() {
                started.add(WebrtcManager.getInstance().getStreamId());
            }

            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onStatsReceived(PublishStats stats) {
            }
        });
        WebrtcManager.getInstance().startPublish("me", server.whipUrl("me"), true, false);
        assertTrue(CallTestSupport.idleUntil(() -> started.contains("me"), 5000));
        // After the second publish the server must hold me2 and no longer hold me.
        WebrtcManager.getInstance().startPublish("me2", server.whipUrl("me2"), true, false);
        assertTrue(CallTestSupport.idleUntil(() -> server.isPublished("me2") && !server.isPublished("me"), 5000));
    }

    @Test
    public void iceServersThatALinkHeaderNamesAreKeptForTheConnections() throws Exception {
        http.createContext("/ice", exchange -> answer(exchange, 200,
                "{\"urls\":[\"turn:127.0.0.1:3478\"],\"username\":\"u\",\"credential\":\"p\"}"));
        // The header names the /ice address with rel ice-server; the client fetches it in the
        // background, so the test waits for the list to fill.
        HttpSignalingClient.getInstance().addIceServersFromLinks("<" + url("/ice") + ">; rel=\"ice-server\"");
        assertTrue(CallTestSupport.idleUntil(() -> !HttpSignalingClient.getInstance().getIceServers().isEmpty(), 5000));
        assertEquals(Collections.singletonList("turn:127.0.0.1:3478"),
                HttpSignalingClient.getInstance().getIceServers().get(0).urls);
    }

    @Test
    public void anAnswerThatArrivesAfterTheCallEndedIsDropped() throws Exception {
        // received means the WHEP request reached the server, ended means the call was released,
        // and answered means the late reply was sent.
        CountDownLatch received = new CountDownLatch(1);
        CountDownLatch ended = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);
        http.createContext("/whep", exchange -> {
            received.countDown();
            try {
                // Holds the answer back, for at most 5 s, until the test has released the manager.
                ended.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().add("Location", "/resource/1");
            answer(exchange, 201, "v=0\r\n");
            answered.countDown();
        });
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Records exceptions left uncaught on any thread during the test; the previous handler is
        // restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            WebrtcManager.getInstance().startSubscribe("peer", url("/whep"), true, true);
            assertTrue(received.await(5, TimeUnit.SECONDS));
            // Release happens while the WHEP request is still waiting for its answer.
            WebrtcManager.getInstance().release();
            ended.countDown();
            assertTrue(answered.await(5, TimeUnit.SECONDS));
            // Gives the client 500 ms to handle the late answer before the test asserts that
            // nothing crashed.
            Thread.sleep(500);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
