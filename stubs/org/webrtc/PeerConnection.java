// Stand-in for the WebRTC Android library's PeerConnection, written for this project (the real one needs native code).
package org.webrtc;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Unified Plan offerer only: createOffer builds SDP from the added tracks and transceivers,
 * setLocalDescription gathers one host candidate, and a remote answer "connects" ICE at once
 * (there is no network) and announces the tracks the answer sends us. All observer callbacks
 * run on the factory's signaling thread; all state changes happen there too.
 * Stand-in setting (not in the real API): {@link #simulatedRoundTripTimeSeconds}, the round-trip
 * time a connected pair reports; a test may raise it to simulate a slow network.
 */
public class PeerConnection {
    private static final String TAG = "PeerConnection";
    /** There is no network path to measure; this is the round-trip time reported for the pair. */
    public static final double NOMINAL_RTT_SECONDS = 0.02;
    /** Stand-in setting: the round-trip time reported for a connected pair. */
    public static volatile double simulatedRoundTripTimeSeconds = NOMINAL_RTT_SECONDS;
    /** Bandwidth estimate before anything is sent, as a fresh estimator starts. */
    private static final double INITIAL_BITRATE_ESTIMATE = 300_000;

    /**
     * Lacks the library's COMPLETED value, and PeerConnectionState lacks DISCONNECTED and FAILED;
     * the code here never reaches those states.
     */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    /**
     * Lacks the library's HAVE_REMOTE_OFFER and pranswer states, because this class only ever
     * makes offers.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum BundlePolicy { BALANCED }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum IceTransportsType { ALL }

    /**
     * Lacks the library's onTrack, onStandardizedIceConnectionChange and
     * onSelectedCandidatePairChanged; this class never calls onIceCandidatesRemoved,
     * onRemoveStream, onDataChannel or onRemoveTrack.
     */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onConnectionChange(PeerConnectionState newState) {
        }

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onRemoveTrack(RtpReceiver receiver) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        /**
         * Takes a single URL only; the library's builder also accepts a list of URLs and has TLS
         * and hostname settings.
         */
        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            private Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(Collections.singletonList(url), username, password);
            }
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IceServer && toString().equals(o.toString());
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }
    }

    /**
     * The library's configuration has many more fields; of these, the code here reads only
     * continualGatheringPolicy, and the ICE servers are never contacted.
     */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();
    private final Map<String, String> negotiatedCodecs = new HashMap<>();
    private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private final String iceUfrag = randomToken(4);
    private final String icePwd = randomToken(24);
    private final String fingerprint = makeFingerprint();
    private final String cname = randomToken(16);
    private int sessionVersion = 1;
    private int nextMid;
    private boolean renegotiationPending;

    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
    private volatile IceGatheringState gatheringState = IceGatheringState.NEW;
    private volatile boolean closed;

    /** address, port, foundation */
    private String[] localCandidate;
    /** address, port, protocol, type */
    private String[] remoteCandidate;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
    }

    // ------------------------------------------------------------------ tracks

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (track == null) {
            throw new NullPointerException("No MediaStreamTrack specified in addTrack.");
        }
        track.checkNotDisposed();
        List<String> ids = streamIds == null ? List.of() : List.copyOf(streamIds);
        return factory.invoke(() -> {
            if (closed) {
                throw new IllegalStateException("C++ addTrack failed.");
            }
            for (RtpTransceiver t : transceivers) {
                if (t.sender.track == track) {
                    throw new IllegalStateException("C++ addTrack failed.");
                }
            }
            MediaStreamTrack.MediaType type = track instanceof VideoTrack
                    ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
            RtpSender sender = new RtpSender(track.trackId, track, ids, randomSsrc());
            // Always adds a new transceiver, where the library first reuses a transceiver of the
            // same kind whose sender has no track and has never sent.
            transceivers.add(new RtpTransceiver(type, RtpTransceiver.RtpTransceiverDirection.SEND_RECV, sender));
            if (track instanceof VideoTrack) {
                ((VideoTrack) track).addSender(sender);
            }
            renegotiationNeeded();
            return sender;
        });
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        if (mediaType == null) {
            throw new NullPointerException("No MediaType specified for addTransceiver.");
        }
        // Only init's direction is used, where the library also applies the stream ids and send
        // encodings in init.
        RtpTransceiver.RtpTransceiverDirection direction =
                init == null ? RtpTransceiver.RtpTransceiverDirection.SEND_RECV : init.direction;
        return factory.invoke(() -> {
            if (closed) {
                throw new IllegalStateException("C++ addTransceiver failed.");
            }
            RtpSender sender = new RtpSender(UUID.randomUUID().toString(), null, List.of(), randomSsrc());
            RtpTransceiver transceiver = new RtpTransceiver(mediaType, direction, sender);
            transceivers.add(transceiver);
            renegotiationNeeded();
            return transceiver;
        });
    }

    public List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver t : transceivers) {
            senders.add(t.sender);
        }
        return senders;
    }

    // ------------------------------------------------------------------ offer / answer

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            for (RtpTransceiver t : transceivers) {
                if (t.mid == null) {
                    t.mid = String.valueOf(nextMid++);
                }
            }
            sessionVersion++;
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildOffer()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.post(() -> {
            String error = null;
            if (sdp == null || sdp.description == null) {
                error = "SessionDescription is NULL.";
            } else if (closed || sdp.type != SessionDescription.Type.OFFER) {
                error = "Failed to set local " + typeName(sdp) + " sdp: Called in wrong state: " + signalingState;
            } else {
                try {
                    parse(sdp.description);
                } catch (IllegalArgumentException e) {
                    error = "Failed to set local offer sdp: " + e.getMessage();
                }
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            localDescription = sdp;
            setSignalingState(SignalingState.HAVE_LOCAL_OFFER);
            sdpObserver.onSetSuccess();
            if (gatheringState == IceGatheringState.NEW && !transceivers.isEmpty()) {
                gatherCandidates();
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.post(() -> {
            Sdp remote;
            try {
                remote = checkRemote(sdp);
            } catch (IllegalArgumentException e) {
                sdpObserver.onSetFailure(e.getMessage());
                return;
            }
            remoteDescription = sdp;
            setSignalingState(SignalingState.STABLE);
            applyAnswer(remote);
            sdpObserver.onSetSuccess();
            if (iceState == IceConnectionState.NEW && hasAcceptedSection()) {
                factory.post(this::connect);
            }
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (candidate == null) {
            return false;
        }
        return factory.invoke(() -> {
            if (closed || remoteDescription == null || !knownSection(candidate)) {
                return false;
            }
            String[] parsed = parseCandidate(candidate.sdp);
            if (parsed == null) {
                return false;
            }
            // Only the first remote candidate is kept, and only for the stats report; later ones
            // return true but change nothing, where the library hands each one to ICE.
            if (remoteCandidate == null) {
                remoteCandidate = parsed;
            }
            return true;
        });
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        factory.post(() -> callback.onStatsDelivered(buildStats()));
    }

    /** Synchronous, like the real call: states are CLOSED and senders stopped when it returns. */
    public void close() {
        factory.invoke(() -> {
            if (closed) {
                return null;
            }
            closed = true;
            long now = System.nanoTime();
            for (RtpTransceiver t : transceivers) {
                t.sender.setSending(false, now);
                if (t.sender.track instanceof VideoTrack) {
                    ((VideoTrack) t.sender.track).removeSender(t.sender);
                }
            }
            Logging.log(Logging.Severity.LS_INFO, TAG, "close");
            setSignalingState(SignalingState.CLOSED);
            setIceState(IceConnectionState.CLOSED);
            setConnectionState(PeerConnectionState.CLOSED);
            return null;
        });
    }

    /** Closes, then disposes the remote tracks the receivers own. */
    public void dispose() {
        close();
        factory.invoke(() -> {
            for (RtpTransceiver t : transceivers) {
                MediaStreamTrack track = t.receiver.track();
                if (track != null && !track.isDisposed()) {
                    track.dispose();
                }
            }
            transceivers.clear();
            remoteStreams.clear();
            return null;
        });
    }

    // ------------------------------------------------------------------ signaling-thread internals

    private void renegotiationNeeded() {
        if (renegotiationPending) {
            return;
        }
        renegotiationPending = true;
        factory.post(() -> {
            renegotiationPending = false;
            // A request made outside STABLE is dropped, and setRemoteDescription does not check
            // again on returning to STABLE, where the library raises onRenegotiationNeeded at that
            // point if it is still needed.
            if (closed || signalingState != SignalingState.STABLE) {
                return;
            }
            for (RtpTransceiver t : transceivers) {
                if (t.mid == null) {
                    observer.onRenegotiationNeeded();
                    return;
                }
            }
        });
    }

    private String buildOffer() {
        StringBuilder sb = new StringBuilder();
        line(sb, "v=0");
        line(sb, "o=- " + sessionId + " " + sessionVersion + " IN IP4 127.0.0.1");
        line(sb, "s=-");
        line(sb, "t=0 0");
        if (!transceivers.isEmpty()) {
            StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
            for (RtpTransceiver t : transceivers) {
                bundle.append(' ').append(t.mid);
            }
            line(sb, bundle.toString());
        }
        Set<String> sendingStreams = new LinkedHashSet<>();
        for (RtpTransceiver t : transceivers) {
            if (t.sends() && t.sender.track != null) {
                sendingStreams.addAll(t.sender.streamIds);
            }
        }
        line(sb, "a=msid-semantic: WMS" + (sendingStreams.isEmpty() ? "" : " " + String.join(" ", sendingStreams)));
        for (RtpTransceiver t : transceivers) {
            appendMediaSection(sb, t);
        }
        return sb.toString();
    }

    /**
     * Writes no a=extmap lines and no RTX, RED or ULPFEC payload types, all of which the library's
     * offers carry; each video codec gets one payload type counting up from 96, so VP8,
     * H264:640c1f and H264:42e01f get 96, 97 and 98.
     */
    private void appendMediaSection(StringBuilder sb, RtpTransceiver t) {
        boolean video = t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
        // Each codec: payload type, rtpmap, fmtp or null.
        List<String[]> codecs = new ArrayList<>();
        if (video) {
            int pt = 96;
            for (String codec : factory.videoCodecs(t.direction)) {
                String p = String.valueOf(pt++);
                if (codec.startsWith("H264:")) {
                    codecs.add(new String[]{p, "H264/90000",
                            "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=" + codec.substring(5)});
                } else if (codec.equals("flexfec-03")) {
                    codecs.add(new String[]{p, "flexfec-03/90000", "repair-window=10000000"});
                } else {
                    codecs.add(new String[]{p, codec + "/90000", null});
                }
            }
        } else {
            // Opus alone, at payload type 111, where the library's audio sections also list codecs
            // such as G722, PCMU, PCMA and telephone-event.
            codecs.add(new String[]{"111", "opus/48000/2", "minptime=10;useinbandfec=1"});
        }
        StringBuilder m = new StringBuilder(video ? "m=video 9 UDP/TLS/RTP/SAVPF" : "m=audio 9 UDP/TLS/RTP/SAVPF");
        for (String[] c : codecs) {
            m.append(' ').append(c[0]);
        }
        line(sb, m.toString());
        line(sb, "c=IN IP4 0.0.0.0");
        line(sb, "a=rtcp:9 IN IP4 0.0.0.0");
        line(sb, "a=ice-ufrag:" + iceUfrag);
        line(sb, "a=ice-pwd:" + icePwd);
        line(sb, "a=ice-options:trickle");
        line(sb, "a=fingerprint:sha-256 " + fingerprint);
        line(sb, "a=setup:actpass");
        line(sb, "a=mid:" + t.mid);
        line(sb, "a=" + directionAttribute(t.direction));
        MediaStreamTrack track = t.sender.track;
        boolean sendsTrack = t.sends() && track != null;
        if (sendsTrack) {
            for (String streamId : t.sender.streamIds.isEmpty() ? List.of("-") : t.sender.streamIds) {
                line(sb, "a=msid:" + streamId + " " + track.trackId);
            }
        }
        line(sb, "a=rtcp-mux");
        if (video) {
            line(sb, "a=rtcp-rsize");
        }
        for (String[] c : codecs) {
            line(sb, "a=rtpmap:" + c[0] + " " + c[1]);
            if (video && !c[1].startsWith("flexfec")) {
                line(sb, "a=rtcp-fb:" + c[0] + " goog-remb");
                line(sb, "a=rtcp-fb:" + c[0] + " transport-cc");
                line(sb, "a=rtcp-fb:" + c[0] + " ccm fir");
                line(sb, "a=rtcp-fb:" + c[0] + " nack");
                line(sb, "a=rtcp-fb:" + c[0] + " nack pli");
            } else if (!video) {
                line(sb, "a=rtcp-fb:" + c[0] + " transport-cc");
            }
            if (c[2] != null) {
                line(sb, "a=fmtp:" + c[0] + " " + c[2]);
            }
        }
        if (sendsTrack) {
            String streamId = t.sender.streamIds.isEmpty() ? "-" : t.sender.streamIds.get(0);
            line(sb, "a=ssrc:" + t.sender.ssrc + " cname:" + cname);
            line(sb, "a=ssrc:" + t.sender.ssrc + " msid:" + streamId + " " + track.trackId);
        }
    }

    private void gatherCandidates() {
        setGatheringState(IceGatheringState.GATHERING);
        // Produces one IPv4 host candidate, sent on the signaling thread right after onSetSuccess;
        // no IPv6, server-reflexive or relay candidates appear as they do in the library, and with
        // GATHER_ONCE gathering is COMPLETE immediately.
        String address = localIpv4Address();
        int port = ThreadLocalRandom.current().nextInt(49152, 65536);
        String foundation = String.valueOf(ThreadLocalRandom.current().nextLong(1_000_000_000L, 4_000_000_000L));
        localCandidate = new String[]{address, String.valueOf(port), foundation};
        String line = "candidate:" + foundation + " 1 udp 2122260223 " + address + " " + port
                + " typ host generation 0 ufrag " + iceUfrag + " network-id 1";
        observer.onIceCandidate(new IceCandidate(transceivers.get(0).mid, 0, line));
        if (config.continualGatheringPolicy != ContinualGatheringPolicy.GATHER_CONTINUALLY) {
            setGatheringState(IceGatheringState.COMPLETE);
        }
    }

    private Sdp checkRemote(SessionDescription sdp) {
        if (sdp == null || sdp.description == null) {
            throw new IllegalArgumentException("SessionDescription is NULL.");
        }
        String prefix = "Failed to set remote " + typeName(sdp) + " sdp: ";
        // Only an answer to our own offer is accepted, so a remote offer fails here, where the
        // library would accept it and move to HAVE_REMOTE_OFFER.
        if (closed || sdp.type != SessionDescription.Type.ANSWER || signalingState != SignalingState.HAVE_LOCAL_OFFER) {
            throw new IllegalArgumentException(prefix + "Called in wrong state: " + signalingState);
        }
        Sdp remote;
        try {
            remote = parse(sdp.description);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(prefix + e.getMessage());
        }
        Sdp local = parse(localDescription.description);
        if (remote.sections.size() != local.sections.size()) {
            throw new IllegalArgumentException(prefix + "The number of m-lines in the answer doesn't match the offer.");
        }
        for (int i = 0; i < remote.sections.size(); i++) {
            Section r = remote.sections.get(i);
            Section l = local.sections.get(i);
            if (!r.kind.equals(l.kind) || (r.mid != null && !r.mid.equals(l.mid))) {
                throw new IllegalArgumentException(prefix + "The order of m-lines in answer doesn't match order in offer. Rejecting answer.");
            }
            // Payload types the answer uses without an rtpmap keep the meaning they had in the offer.
            l.rtpmap.forEach(r.rtpmap::putIfAbsent);
            if (r.port == 0) {
                continue;
            }
            if (first(r.ufrag, remote.ufrag) == null || first(r.pwd, remote.pwd) == null) {
                throw new IllegalArgumentException(prefix + "Called with SDP without ice-ufrag and ice-pwd.");
            }
            if (first(r.fingerprint, remote.fingerprint) == null) {
                throw new IllegalArgumentException(prefix + "Called with SDP without DTLS fingerprint.");
            }
        }
        for (int i = 0; i < remote.sections.size(); i++) {
            remote.sections.get(i).localMid = local.sections.get(i).mid;
        }
        return remote;
    }

    private void applyAnswer(Sdp remote) {
        List<RtpReceiver> addedReceivers = new ArrayList<>();
        List<MediaStream> addedStreams = new ArrayList<>();
        List<MediaStream> newStreams = new ArrayList<>();
        for (Section s : remote.sections) {
            RtpTransceiver t = transceiverByMid(s.localMid);
            if (t == null) {
                continue;
            }
            t.rejected = s.port == 0;
            t.remoteSends = !t.rejected && (s.direction.equals("sendrecv") || s.direction.equals("sendonly"));
            t.remoteReceives = !t.rejected && (s.direction.equals("sendrecv") || s.direction.equals("recvonly"));
            negotiatedCodecs.put(t.mid, s.firstCodecName());
            if (remoteCandidate == null && !s.candidates.isEmpty()) {
                remoteCandidate = parseCandidate(s.candidates.get(0));
            }
            if (!t.remoteSends || !t.receives() || t.receiver.track() != null) {
                continue;
            }
            boolean video = t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
            String trackId = s.msidTrack != null ? s.msidTrack : UUID.randomUUID().toString();
            String streamId = s.msidStream != null && !s.msidStream.equals("-") ? s.msidStream : UUID.randomUUID().toString();
            MediaStream stream = remoteStreams.get(streamId);
            if (stream == null) {
                stream = new MediaStream(streamId);
                remoteStreams.put(streamId, stream);
                newStreams.add(stream);
            }
            MediaStreamTrack track;
            if (video) {
                VideoTrack v = new VideoTrack(trackId);
                stream.addTrack(v);
                track = v;
            } else {
                AudioTrack a = new AudioTrack(trackId);
                stream.addTrack(a);
                track = a;
            }
            t.receiver.setTrack(track);
            addedReceivers.add(t.receiver);
            addedStreams.add(stream);
        }
        updateSending();
        for (int i = 0; i < addedReceivers.size(); i++) {
            observer.onAddTrack(addedReceivers.get(i), new MediaStream[]{addedStreams.get(i)});
        }
        for (MediaStream stream : newStreams) {
            observer.onAddStream(stream);
        }
    }

    private void connect() {
        if (closed || iceState != IceConnectionState.NEW) {
            return;
        }
        setIceState(IceConnectionState.CHECKING);
        setConnectionState(PeerConnectionState.CONNECTING);
        factory.post(() -> {
            if (closed) {
                return;
            }
            setIceState(IceConnectionState.CONNECTED);
            observer.onIceConnectionReceivingChange(true);
            setConnectionState(PeerConnectionState.CONNECTED);
            updateSending();
        });
    }

    private void updateSending() {
        long now = System.nanoTime();
        boolean connected = !closed && iceState == IceConnectionState.CONNECTED;
        for (RtpTransceiver t : transceivers) {
            t.sender.setSending(connected && t.remoteReceives && t.sends() && t.sender.track != null, now);
        }
    }

    /**
     * Holds only media-source, outbound-rtp, transport and candidate entries, with no inbound-rtp,
     * codec, certificate or peer-connection entries like the library's report has; every received
     * count is zero.
     */
    private RTCStatsReport buildStats() {
        double timestampUs = System.currentTimeMillis() * 1000.0;
        long now = System.nanoTime();
        Map<String, RTCStats> report = new LinkedHashMap<>();
        long bytesSent = 0;
        long packetsSent = 0;
        double sendBitrate = 0;
        for (RtpTransceiver t : transceivers) {
            RtpSender s = t.sender;
            if (s.track == null || t.mid == null || t.rejected || !t.sends()) {
                continue;
            }
            String sourceId = "S" + s.track.trackId;
            Map<String, Object> source = new LinkedHashMap<>();
            s.putSourceStats(source, now);
            report.put(sourceId, new RTCStats(timestampUs, "media-source", sourceId, source));

            String outboundId = "OT" + s.ssrc;
            Map<String, Object> out = new LinkedHashMap<>();
            s.putOutboundStats(out, now, negotiatedCodecs.get(t.mid));
            out.put("mid", t.mid);
            out.put("mediaSourceId", sourceId);
            out.put("transportId", "T01");
            report.put(outboundId, new RTCStats(timestampUs, "outbound-rtp", outboundId, out));

            bytesSent += s.bytesSent(now);
            packetsSent += s.packetsSent(now);
            sendBitrate += s.currentBitrate(now);
        }
        if (localCandidate == null) {
            return new RTCStatsReport(timestampUs, report);
        }
        String localId = "I" + localCandidate[2];
        String remoteId = remoteCandidate == null ? null : "I" + remoteCandidate[0].replace(':', '_') + "_" + remoteCandidate[1];
        String pairId = "CP" + localCandidate[2] + (remoteId == null ? "" : "_" + remoteId);
        boolean connected = iceState == IceConnectionState.CONNECTED;

        Map<String, Object> transport = new LinkedHashMap<>();
        transport.put("bytesSent", bytesSent);
        transport.put("packetsSent", packetsSent);
        transport.put("bytesReceived", 0L);
        transport.put("packetsReceived", 0L);
        transport.put("iceState", iceState.name().toLowerCase());
        transport.put("dtlsState", connected ? "connected" : closed ? "closed" : "new");
        transport.put("iceLocalUsernameFragment", iceUfrag);
        if (connected) {
            transport.put("selectedCandidatePairId", pairId);
        }
        report.put("T01", new RTCStats(timestampUs, "transport", "T01", transport));

        Map<String, Object> local = new LinkedHashMap<>();
        local.put("transportId", "T01");
        local.put("address", localCandidate[0]);
        local.put("port", Integer.parseInt(localCandidate[1]));
        local.put("protocol", "udp");
        local.put("candidateType", "host");
        report.put(localId, new RTCStats(timestampUs, "local-candidate", localId, local));

        if (remoteId != null) {
            Map<String, Object> remote = new LinkedHashMap<>();
            remote.put("transportId", "T01");
            remote.put("address", remoteCandidate[0]);
            remote.put("port", Integer.parseInt(remoteCandidate[1]));
            remote.put("protocol", remoteCandidate[2]);
            remote.put("candidateType", remoteCandidate[3]);
            report.put(remoteId, new RTCStats(timestampUs, "remote-candidate", remoteId, remote));
        }

        if (iceState != IceConnectionState.NEW) {
            Map<String, Object> pair = new LinkedHashMap<>();
            pair.put("transportId", "T01");
            pair.put("localCandidateId", localId);
            if (remoteId != null) {
                pair.put("remoteCandidateId", remoteId);
            }
            pair.put("state", connected ? "succeeded" : iceState == IceConnectionState.CHECKING ? "in-progress" : "failed");
            pair.put("nominated", connected);
            pair.put("bytesSent", bytesSent);
            pair.put("bytesReceived", 0L);
            if (connected) {
                pair.put("currentRoundTripTime", simulatedRoundTripTimeSeconds);
                // A simulated estimate that replaces the library's bandwidth estimator: 1.25 times
                // the current send rate, never below 300 000; for example 400 000 bit/s sent
                // reports 500 000, and 100 000 sent reports 300 000.
                pair.put("availableOutgoingBitrate", Math.max(INITIAL_BITRATE_ESTIMATE, sendBitrate * 1.25));
            }
            report.put(pairId, new RTCStats(timestampUs, "candidate-pair", pairId, pair));
        }
        return new RTCStatsReport(timestampUs, report);
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    private void setIceState(IceConnectionState state) {
        if (iceState != state) {
            iceState = state;
            Logging.log(Logging.Severity.LS_INFO, TAG, "ICE connection state: " + state);
            observer.onIceConnectionChange(state);
        }
    }

    private void setConnectionState(PeerConnectionState state) {
        if (connectionState != state) {
            connectionState = state;
            observer.onConnectionChange(state);
        }
    }

    private void setGatheringState(IceGatheringState state) {
        if (gatheringState != state) {
            gatheringState = state;
            observer.onIceGatheringChange(state);
        }
    }

    private boolean hasAcceptedSection() {
        for (RtpTransceiver t : transceivers) {
            if (t.mid != null && !t.rejected) {
                return true;
            }
        }
        return false;
    }

    private RtpTransceiver transceiverByMid(String mid) {
        for (RtpTransceiver t : transceivers) {
            if (t.mid != null && t.mid.equals(mid)) {
                return t;
            }
        }
        return null;
    }

    private boolean knownSection(IceCandidate c) {
        if (c.sdpMid != null) {
            return transceiverByMid(c.sdpMid) != null;
        }
        return c.sdpMLineIndex >= 0 && c.sdpMLineIndex < transceivers.size();
    }

    // ------------------------------------------------------------------ SDP text

    private static final class Section {
        String kind;
        int port;
        final List<String> payloadTypes = new ArrayList<>();
        final Map<String, String> rtpmap = new HashMap<>();
        String mid;
        String localMid;
        String direction = "sendrecv";
        String msidStream;
        String msidTrack;
        String ufrag;
        String pwd;
        String fingerprint;
        final List<String> candidates = new ArrayList<>();

        String firstCodecName() {
            for (String pt : payloadTypes) {
                String map = rtpmap.get(pt);
                if (map != null) {
                    int slash = map.indexOf('/');
                    return slash > 0 ? map.substring(0, slash) : map;
                }
            }
            return null;
        }
    }

    private static final class Sdp {
        String ufrag;
        String pwd;
        String fingerprint;
        final List<Section> sections = new ArrayList<>();
    }

    /** Structural check plus the attributes the stand-in acts on; throws IllegalArgumentException when malformed. */
    private static Sdp parse(String text) {
        if (text.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty SDP.");
        }
        Sdp sdp = new Sdp();
        Section cur = null;
        boolean version = false;
        boolean origin = false;
        boolean name = false;
        boolean timing = false;
        for (String raw : text.split("\r?\n")) {
            if (raw.isEmpty()) {
                continue;
            }
            if (raw.length() < 2 || raw.charAt(1) != '=') {
                throw new IllegalArgumentException("Invalid SDP line: " + raw);
            }
            if (!version) {
                if (!raw.equals("v=0")) {
                    throw new IllegalArgumentException("Expect line: v=0");
                }
                version = true;
                continue;
            }
            char key = raw.charAt(0);
            String value = raw.substring(2);
            if (key == 'm') {
                String[] p = value.split(" ");
                if (p.length < 4) {
                    throw new IllegalArgumentException("Invalid SDP line: " + raw);
                }
                cur = new Section();
                cur.kind = p[0];
                try {
                    cur.port = Integer.parseInt(p[1]);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid SDP line: " + raw);
                }
                for (int i = 3; i < p.length; i++) {
                    cur.payloadTypes.add(p[i]);
                }
                sdp.sections.add(cur);
                continue;
            }
            if (cur == null) {
                origin |= key == 'o';
                name |= key == 's';
                timing |= key == 't';
            }
            if (key != 'a') {
                continue;
            }
            int colon = value.indexOf(':');
            String attr = colon < 0 ? value : value.substring(0, colon);
            String arg = colon < 0 ? null : value.substring(colon + 1);
            switch (attr) {
                case "ice-ufrag":
                    if (cur == null) sdp.ufrag = arg; else cur.ufrag = arg;
                    break;
                case "ice-pwd":
                    if (cur == null) sdp.pwd = arg; else cur.pwd = arg;
                    break;
                case "fingerprint":
                    if (cur == null) sdp.fingerprint = arg; else cur.fingerprint = arg;
                    break;
                case "sendrecv":
                case "sendonly":
                case "recvonly":
                case "inactive":
                    if (cur != null) cur.direction = attr;
                    break;
                case "mid":
                    if (cur != null) cur.mid = arg;
                    break;
                case "msid":
                    if (cur != null && arg != null) {
                        String[] p = arg.trim().split(" ");
                        cur.msidStream = p[0];
                        cur.msidTrack = p.length > 1 ? p[1] : null;
                    }
                    break;
                case "rtpmap":
                    if (cur != null && arg != null && arg.indexOf(' ') > 0) {
                        cur.rtpmap.put(arg.substring(0, arg.indexOf(' ')), arg.substring(arg.indexOf(' ') + 1));
                    }
                    break;
                case "candidate":
                    if (cur != null && arg != null) cur.candidates.add("candidate:" + arg);
                    break;
                default:
                    break;
            }
        }
        if (!origin || !name || !timing) {
            throw new IllegalArgumentException("Missing o=, s= or t= line.");
        }
        return sdp;
    }

    /** "candidate:f 1 udp prio addr port typ host ..." (with or without "a=") to address, port, protocol, type. */
    private static String[] parseCandidate(String line) {
        if (line == null) {
            return null;
        }
        String s = line.startsWith("a=") ? line.substring(2) : line;
        if (!s.startsWith("candidate:")) {
            return null;
        }
        String[] p = s.substring("candidate:".length()).trim().split("\\s+");
        if (p.length < 8 || !p[6].equals("typ")) {
            return null;
        }
        try {
            Integer.parseInt(p[5]);
        } catch (NumberFormatException e) {
            return null;
        }
        return new String[]{p[4], p[5], p[2].toLowerCase(), p[7]};
    }

    private static String directionAttribute(RtpTransceiver.RtpTransceiverDirection direction) {
        switch (direction) {
            case SEND_ONLY:
                return "sendonly";
            case RECV_ONLY:
                return "recvonly";
            case INACTIVE:
                return "inactive";
            default:
                return "sendrecv";
        }
    }

    private static String typeName(SessionDescription sdp) {
        return sdp.type == null ? "null" : sdp.type.name().toLowerCase();
    }

    private static String first(String a, String b) {
        return a != null ? a : b;
    }

    private static void line(StringBuilder sb, String line) {
        sb.append(line).append("\r\n");
    }

    private static long randomSsrc() {
        return ThreadLocalRandom.current().nextLong(1, 0xFFFFFFFFL);
    }

    private static String randomToken(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(ThreadLocalRandom.current().nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** SHA-256 over random bytes: there is no DTLS certificate, only its fingerprint's shape. */
    private static String makeFingerprint() {
        byte[] seed = new byte[64];
        ThreadLocalRandom.current().nextBytes(seed);
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(seed);
        } catch (NoSuchAlgorithmException e) {
            digest = new byte[32];
            ThreadLocalRandom.current().nextBytes(digest);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** First non-loopback IPv4 address of an up interface, else 127.0.0.1. */
    private static String localIpv4Address() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logging.log(Logging.Severity.LS_WARNING, TAG, "no network interfaces: " + e.getMessage());
        }
        return "127.0.0.1";
    }
}
