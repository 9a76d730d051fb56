/*
 * Engine is a Java handle on a native object, found only through the integer refnum that go.Seq
 * tracks. Every operation here is a native method that forwards to that object. The static block
 * touches Meltanix first, so that package's native init has run before any call here. Callers
 * register listeners with the three sink setters. They then drive terminal, SFTP, tmux, Docker,
 * systemd, port-forward and sync calls, most of them keyed by a sessionID string. Results come
 * back as strings, booleans, longs or SSHKeyPair proxies, and failures surface as Exception from
 * the methods that declare it.
 */
package meltanix;

import go.Seq;

import java.util.Arrays;

// Engine exposes the native SSH/SFTP/Docker engine.
public final class Engine implements Seq.Proxy {
    static { Meltanix.touch(); }

    /**
     * Final, so a given Engine points at the same native object for its whole lifetime.
     */
    private final int refnum;

    /**
     * Seq.Proxy hook: it adds a Go-side reference for refnum tied to this object, then returns
     * that same number.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Allocates the native object first, because trackGoRef needs the refnum it returns.
     */
    public Engine() {
        this.refnum = __NewEngine();
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Wraps a refnum that already exists natively; it allocates nothing and only starts tracking.
     */
    Engine(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * No field is compared, so any Engine equals any other Engine whatever its refnum. Only null
     * and other types give false.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Engine)) {
            return false;
        }
        Engine that = (Engine)o;
        return true;
    }

    /**
     * Arrays.hashCode of an empty array is 1, so every Engine hashes to 1, which matches equals
     * above.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    /**
     * Always yields the fixed text Engine{}, since nothing is appended between the braces.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Engine").append("{");
        return b.append("}").toString();
    }

    /**
     * Creates the native object and returns its refnum; in this file, only the public constructor
     * calls it.
     */
    private static native int __NewEngine();

    /**
     * The tmux methods take a sessionID plus a tmux session name and return nothing. Their only
     * way to report failure is by throwing.
     */
    public native void attachTmuxSession(String sessionID, String tmuxSessionName) throws Exception;
    public native String buildSyncAssetLogoObjectKey(String key, String version);
    public native void cancelChallenge(String challengeID) throws Exception;
    /**
     * Takes the same transferID string that the WithProgress upload and download methods accept
     * and that EventSink.onSFTPTransferProgress reports. It returns a boolean and declares no
     * exception.
     */
    public native boolean cancelSFTPTransfer(String transferID);
    /**
     * Unlike startAI and sendAI, this declares no checked exception.
     */
    public native void closeAI(String sessionID);
    public native void createSFTPDirectory(String sessionID, String remotePath) throws Exception;
    public native void createTmuxSession(String sessionID, String tmuxSessionName) throws Exception;
    public native String decryptSyncAsset(String key, String envelopeJSON) throws Exception;
    public native String decryptSyncData(String key, String envelopeJSON) throws Exception;
    // Returns the authorized_keys public-key line for an OpenSSH private key.
    public native String deriveAuthorizedPublicKey(String privateKeyPEM, String passphrase) throws Exception;
    public native void detachTmuxSession(String sessionID) throws Exception;
    public native String detectOS(String sessionID) throws Exception;
    public native void disconnect(String sessionID) throws Exception;
    /**
     * Takes no sessionID and declares no exception, unlike disconnect.
     */
    public native void disconnectAll();
    public native void dockerComposeAction(String sessionID, String project, String action, String tail) throws Exception;
    public native void dockerContainerAction(String sessionID, String containerID, String action) throws Exception;
    public native String dockerInspectResource(String sessionID, String kind, String resourceID) throws Exception;
    public native void dockerPruneImages(String sessionID, boolean dangling) throws Exception;
    public native void dockerRemoveResource(String sessionID, String kind, String resourceID) throws Exception;
    public native void downloadSFTPFile(String sessionID, String remotePath, String localPath) throws Exception;
    /**
     * Same arguments as downloadSFTPFile plus a transferID, which is the value that progress
     * callbacks on EventSink carry.
     */
    public native void downloadSFTPFileWithProgress(String sessionID, String remotePath, String localPath, String transferID) throws Exception;
    public native String downloadSyncProviderEnvelope(String key) throws Exception;
    public native String encryptSyncAsset(String key, String plaintext) throws Exception;
    public native String encryptSyncData(String key, String plaintext) throws Exception;
    /**
     * Both key generators return an SSHKeyPair proxy, whose key strings are read through its
     * native getters.
     */
    public native SSHKeyPair generateED25519Key() throws Exception;
    public native SSHKeyPair generateSSHKey(String passphrase) throws Exception;
    public native String getDockerOverview(String sessionID) throws Exception;
    /**
     * The pid arrives as a long.
     */
    public native String getProcessDetail(String sessionID, long pid, String user) throws Exception;
    public native String getProcessOverview(String sessionID, String filter, String sort, String order) throws Exception;
    public native String getSystemdFollowLogsCommand(String unit, String query) throws Exception;
    public native String getSystemdOverview(String sessionID) throws Exception;
    public native String getSystemdServiceDetail(String sessionID, String unit) throws Exception;
    public native String getSystemdServiceLogs(String sessionID, String unit, long lines) throws Exception;
    public native boolean hasActivePortForwards();
    public native boolean hasActiveSessions();
    public native void killTmuxSession(String sessionID, String tmuxSessionName) throws Exception;
    public native String listPortForwards();
    public native String listSFTPDirectory(String sessionID, String remotePath) throws Exception;
    public native String listTmuxSessions(String sessionID) throws Exception;
    public native String newSyncPassphraseCheck(String key) throws Exception;
    public native String nextTerminalRequest(String sessionID, String currentDirectory, String interactiveProgram, String endpoint) throws Exception;
    public native long normalizeAutoSyncIntervalSeconds(long value);
    /**
     * Config is passed across as a proxy. The call returns a String and, unlike most methods here,
     * declares no checked exception.
     */
    public native String openSession(Config config);
    public native void probeSessions() throws Exception;
    public native String readSFTPFile(String sessionID, String remotePath) throws Exception;
    public native String readSyncProviderObject(String key, String providerJSON) throws Exception;
    public native String reconcileSync(String requestJSON) throws Exception;
    public native void removeSFTPPath(String sessionID, String remotePath) throws Exception;
    public native void renameSFTPPath(String sessionID, String oldRemotePath, String newRemotePath) throws Exception;
    public native void renameTmuxSession(String sessionID, String oldTmuxSessionName, String newTmuxSessionName) throws Exception;
    public native void reportStartupTelemetry(String dsn, String environment, boolean privacyMode) throws Exception;
    /**
     * Takes cols and rows as longs, as Session.resize does, but names its target with an id string
     * instead of acting on a Session object.
     */
    public native void resize(String id, long cols, long rows) throws Exception;
    public native void respondToChallenge(String challengeID, String response) throws Exception;
    public native void sendAI(String transportSessionID, String command) throws Exception;
    /**
     * Each of the three sink setters hands a Java implementation to native code. The proxy classes
     * in Meltanix do the reverse, wrapping native implementations for Java.
     */
    public native void setAIEventSink(AIEventSink sink);
    public native void setDiagnosticsDirectory(String path) throws Exception;
    /**
     * The sink set here receives the challenge, close, data, latency and SFTP progress callbacks
     * declared in EventSink.
     */
    public native void setEventSink(EventSink sink);
    public native void setLicense(String token, long expiresAt);
    public native void setPortForwardEventSink(PortForwardEventSink sink);
    public native void setTemporaryDirectory(String path) throws Exception;
    public native String signalProcess(String sessionID, long pid, String signal, String user) throws Exception;
    public native String snapshotAI(String transportSessionID) throws Exception;
    public native String startAI(String sessionID) throws Exception;
    /**
     * Takes the forward as a string plus a sessionID, and returns a String.
     */
    public native String startPortForward(String forwardJSON, String sessionID) throws Exception;
    public native void stopPortForward(String id) throws Exception;
    public native void stopPortForwardsForSession(String sessionID) throws Exception;
    public native String systemdServiceAction(String sessionID, String action, String unit) throws Exception;
    public native void testSyncProvider(String providerJSON) throws Exception;
    public native void uploadSFTPFile(String sessionID, String localPath, String remotePath) throws Exception;
    /**
     * Upload counterpart of downloadSFTPFileWithProgress, with the same transferID role.
     */
    public native void uploadSFTPFileWithProgress(String sessionID, String localPath, String remotePath, String transferID) throws Exception;
    public native void uploadSyncProviderEnvelope(String key, String plaintext) throws Exception;
    public native void validateSyncAssetLogo(String plaintext, String contentType) throws Exception;
    public native void verifySyncPassphraseCheck(String key, String envelopeJSON) throws Exception;
    public native void write(String id, String data) throws Exception;
    public native void writeSFTPFile(String sessionID, String remotePath, String content) throws Exception;
    public native void writeSyncProviderObject(String key, String value, String providerJSON) throws Exception;
}
