/*
 * Loading this class runs its static block, which touches go.Seq before calling the native _init.
 * Each bound class calls touch from its own static block to force that order before its first
 * native call. Besides the package functions, it holds three proxy classes that wrap native
 * implementations of the sink interfaces. Each proxy pins its refnum with Seq.trackGoRef and
 * forwards every callback to a native method.
 */
package meltanix;

import go.Seq;

/**
 * Zentelin Go mobile runtime bridge.
 */
public abstract class Meltanix {
    static { Seq.touch(); _init(); }
    
    /**
     * Together with the abstract modifier, the private constructor leaves no way to create an
     * instance; every member is static.
     */
    private Meltanix() {} // uninstantiable
    
    // touch is called from other bound packages to initialize this package
    public static void touch() {}
    
    private static native void _init();
    
    // Package-level functions
    public static native Engine newEngine();

    /**
     * This setter and the getter below pass an Exception value in each direction across the native
     * boundary.
     */
    public static native void setErrLicenseRequired(Exception err);

    public static native Exception getErrLicenseRequired();

    /**
     * Lets a refnum handed over by native code serve wherever an AIEventSink is expected.
     * onAIEvent goes straight back to native code.
     */
    private static final class proxyAIEventSink implements Seq.Proxy, AIEventSink {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyAIEventSink(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native void onAIEvent(String eventJSON, String sessionID);
    }

    /**
     * Same pattern for EventSink, with all five callbacks forwarded natively.
     */
    private static final class proxyEventSink implements Seq.Proxy, EventSink {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyEventSink(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native void onChallenge(String sessionID, String challengeID, String prompt, String echo);
        @Override public native void onClose(String sessionID, String reason, String degradation);
        @Override public native void onData(String sessionID, String bytes, String stream);
        @Override public native void onLatency(String sessionID, long rttMs, String profile, String quality);
        @Override public native void onSFTPTransferProgress(String sessionID, long done, long totalBytes, String transferID, String remotePath);
    }

    /**
     * Same pattern for PortForwardEventSink's single callback.
     */
    private static final class proxyPortForwardEventSink implements Seq.Proxy, PortForwardEventSink {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyPortForwardEventSink(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native void onPortForwardEvent(String forwardJSON, String sessionID, String status, String reason);
    }
}
