// Stand-in for the WebRTC Android library's SessionDescription, written for this project (the real one needs native code).
package org.webrtc;

public class SessionDescription {
    /**
     * The library's enum also has PRANSWER.
     */
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
