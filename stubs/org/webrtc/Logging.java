// Stand-in for the WebRTC Android library's Logging, written for this project (the real one needs native code).
package org.webrtc;

/** Routes the stand-in's own log lines to the Loggable injected through PeerConnectionFactory; prints nothing otherwise. */
public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static volatile Loggable loggable;
    private static volatile Severity minSeverity = Severity.LS_NONE;

    private Logging() {
    }

    static void inject(Loggable logger, Severity severity) {
        loggable = logger;
        minSeverity = severity == null ? Severity.LS_INFO : severity;
    }

    static void log(Severity severity, String tag, String message) {
        Loggable l = loggable;
        Severity min = minSeverity;
        if (l != null && min != Severity.LS_NONE && severity.ordinal() >= min.ordinal()) {
            l.onLogMessage(message, severity, tag);
        }
    }
}
