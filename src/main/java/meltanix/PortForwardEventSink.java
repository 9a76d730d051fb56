package meltanix;

// PortForwardEventSink receives port-forward lifecycle events.
public interface PortForwardEventSink {
    /**
     * Registered through Engine.setPortForwardEventSink, and forwardJSON carries the forward as
     * JSON text.
     */
    void onPortForwardEvent(String forwardJSON, String sessionID, String status, String reason);
}
