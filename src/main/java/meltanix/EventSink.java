/*
 * Callback interface that Engine.setEventSink hands to native code. Every method takes the
 * sessionID first, and Meltanix.proxyEventSink implements it for sinks that live on the native
 * side.
 */
package meltanix;

// EventSink receives runtime events from the Go SSH/transport layer.
public interface EventSink {
    public void onChallenge(String sessionID, String challengeID, String prompt, String echo);
    public void onClose(String sessionID, String reason, String degradation);
    public void onData(String sessionID, String bytes, String stream);
    public void onLatency(String sessionID, long rttMs, String profile, String quality);
    public void onSFTPTransferProgress(String sessionID, long done, long totalBytes, String transferID, String remotePath);
}
