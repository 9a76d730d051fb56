/*
 * Receives the native engine events that AndroidSSHRuntime relays to one attached listener. The
 * runtime calls these methods directly from the engine sink callbacks without switching threads.
 */
package app.zentelin.ssh

interface AndroidSSHRuntimeListener {
    fun onData(sessionId: String, stream: String, data: String)
    fun onClose(sessionId: String, reason: String, message: String)
    fun onLatency(sessionId: String, latencyMs: Long, level: String, errorMessage: String)
    fun onSFTPTransferProgress(transferId: String, transferred: Long, total: Long, status: String, message: String)
    fun onChallenge(requestId: String, challengeId: String, kind: String, payloadJSON: String)
    fun onAIEvent(aiSessionId: String, eventJSON: String)
    fun onPortForwardEvent(forwardId: String, sessionId: String, status: String, payloadJSON: String)
}
