// Stand-in for the WebRTC Android library's RtpTransceiver, written for this project (the real one needs native code).
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    // State below is owned by PeerConnection and touched on its signaling thread.
    final MediaStreamTrack.MediaType mediaType;
    final RtpTransceiverDirection direction;
    final RtpSender sender;
    final RtpReceiver receiver = new RtpReceiver();
    String mid;
    boolean rejected;
    boolean remoteSends;
    boolean remoteReceives;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction, RtpSender sender) {
        this.mediaType = mediaType;
        this.direction = direction;
        this.sender = sender;
    }

    boolean sends() {
        return direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.SEND_ONLY;
    }

    boolean receives() {
        return direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.RECV_ONLY;
    }
}
