/*
 * Checks the weak-network verdict that WebRtcStatsParser.parseStats derives from a report holding
 * one candidate pair. Each case builds the pair with a chosen round-trip time, outgoing bitrate
 * and nomination flag, then reads getIsWeakNetwork. The cases sit on both edges of each limit: a
 * round trip of more than 0.2 seconds, and an available bitrate below a floor that depends on
 * which media are enabled.
 */
package com.misanix.tools.call.rtc.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

import java.util.HashMap;
import java.util.Map;

/** The weak-network rule behind the call screens' tip. */
@RunWith(RobolectricTestRunner.class)
public class WebRtcStatsParserTest {

    /**
     * rttSeconds is in seconds, as the stats field holds it, so 0.201 means 201 ms. The pair is
     * always marked succeeded, so only nomination, round trip and bitrate change between cases.
     */
    private static boolean weak(boolean nominated, double rttSeconds, double availableBps, boolean audioEnabled, boolean videoEnabled) {
        Map<String, Object> pair = new HashMap<>();
        pair.put("nominated", nominated);
        pair.put("state", "succeeded");
        pair.put("currentRoundTripTime", rttSeconds);
        pair.put("availableOutgoingBitrate", availableBps);
        Map<String, RTCStats> stats = new HashMap<>();
        stats.put("CP1", new RTCStats(0, "candidate-pair", "CP1", pair));
        return WebRtcStatsParser.parseStats(new RTCStatsReport(0, stats), 1000, audioEnabled, videoEnabled).getIsWeakNetwork();
    }

    @Test
    public void weakWhenRoundTripOver200msOrBandwidthUnderTheFloorOfTheMedia() {
        // 0.201 s is weak and exactly 0.2 s is not, so the round-trip test is strictly greater
        // than 0.2.
        assertTrue(weak(true, 0.201, 1_000_000, true, true));
        assertFalse(weak(true, 0.2, 1_000_000, true, true));
        // Video needs 300 kbps, audio only 30 kbps; with neither there is no floor.
        assertTrue(weak(true, 0.05, 299_999, false, true));
        // At exactly 300000 bps with video on, the link is not weak, so the bitrate test is
        // strictly less than the floor.
        assertFalse(weak(true, 0.05, 300_000, false, true));
        // With audio alone, 299999 bps passes, because the floor drops to 30 kbps when video is
        // off.
        assertFalse(weak(true, 0.05, 299_999, true, false));
        assertTrue(weak(true, 0.05, 29_999, true, false));
        // With neither medium enabled, even 1000 bps is not weak.
        assertFalse(weak(true, 0.05, 1_000, false, false));
        // Only the nominated pair counts.
        assertFalse(weak(false, 0.5, 1_000, true, true));
    }
}
