// Stands in for the Go engine (libgojni behind meltanix.Engine's native methods): a plain loopback engine. The remote
// host is this machine: SFTP works on a local folder (system property meltanix.remoteRoot, else a temporary folder),
// processes and detectOS read this machine; sessions, tmux, forwards, AI and sync providers live in this shadow's
// state. Sinks are called in the order AndroidSSHRuntime's overrides name (../shared/JOBS.md). No licence key here.
package app.zentelin.engine

import java.io.File
import java.net.URI
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import meltanix.AIEventSink
import meltanix.Config
import meltanix.Engine
import meltanix.EventSink
import meltanix.PortForwardEventSink
import meltanix.SSHKeyPair
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(Engine::class)
class ShadowEngine {
    private class Session(val id: String, val config: ShadowConfig) {
        var cols = config.long("cols")
        var rows = config.long("rows")
        val tmux = mutableListOf<String>()
        var attachedTmux: String? = null
    }

    private val seq = AtomicInteger()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val challenges = ConcurrentHashMap<String, CompletableFuture<String?>>()
    private val transfers = ConcurrentHashMap<String, AtomicBoolean>()
    private val forwards = ConcurrentHashMap<String, JSONObject>()
    private val aiSessions = ConcurrentHashMap<String, JSONObject>()
    private val providerObjects = ConcurrentHashMap<String, String>()
    private val envelopes = ConcurrentHashMap<String, String>()
    private var events: EventSink? = null
    private var aiEvents: AIEventSink? = null
    private var forwardEvents: PortForwardEventSink? = null
    private var diagnostics: File? = null
    private val root: File by lazy {
        File(System.getProperty("meltanix.remoteRoot") ?: Files.createTempDirectory("meltanix-remote").toString()).canonicalFile
    }

    @Implementation fun setEventSink(sink: EventSink?) { events = sink }
    @Implementation fun setAIEventSink(sink: AIEventSink?) { aiEvents = sink }
    @Implementation fun setPortForwardEventSink(sink: PortForwardEventSink?) { forwardEvents = sink }

    // Terminal sessions

    @Implementation
    fun openSession(config: Config): String {
        val c = Shadow.extract<ShadowConfig>(config)
        if (c.str("host").isBlank() || c.str("username").isBlank()) return failed("host and username are required")
        if (c.bool("otpEnabled")) challenge(c)?.let { return failed(it) }
        val session = Session("ssh-${seq.incrementAndGet()}", c).also { sessions[it.id] = it }
        val info = JSONObject().put("id", session.id).put("hostId", c.str("hostID")).put("host", c.str("host"))
            .put("username", c.str("username"))
        return JSONObject().put("ok", true).put("session", info).toString()
    }

    private fun failed(error: String) = JSONObject().put("ok", false).put("error", error).toString()

    // Challenges: a Config with otpEnabled makes the loopback host ask for a one-time code before the session opens,
    // as a keyboard-interactive prompt does: onChallenge(connectionRequestID, challengeId, "otp", {"prompt","echo"}).
    // The open then waits (up to timeoutSec) for respondToChallenge or cancelChallenge on that id. The host accepts
    // the code equal to the Config's otpSecret, or any non-empty code when no secret is set. Unknown ids throw.
    private fun challenge(c: ShadowConfig): String? {
        val id = "challenge-${seq.incrementAndGet()}"
        val answer = CompletableFuture<String?>().also { challenges[id] = it }
        val payload = JSONObject().put("prompt", c.str("otpPrompt").ifBlank { "Verification code:" }).put("echo", false)
        events?.onChallenge(c.str("connectionRequestID"), id, "otp", payload.toString())
        val code = try {
            answer.get(c.long("timeoutSec").coerceIn(1, 120), TimeUnit.SECONDS)
        } catch (error: TimeoutException) {
            return "challenge timed out"
        } finally {
            challenges.remove(id)
        }
        val secret = c.str("otpSecret")
        return when {
            code == null -> "challenge cancelled"
            code.isEmpty() || (secret.isNotEmpty() && code != secret) -> "one-time code rejected"
            else -> null
        }
    }

    @Implementation fun respondToChallenge(challengeId: String, response: String) { pendingChallenge(challengeId).complete(response) }
    @Implementation fun cancelChallenge(challengeId: String) { pendingChallenge(challengeId).complete(null) }

    private fun pendingChallenge(id: String) = challenges[id] ?: throw Exception("challenge not found: $id")

    private fun session(id: String) = sessions[id] ?: throw Exception("session not found: $id")

    @Implementation fun write(id: String, data: String) { session(id); events?.onData(id, "stdout", data) }

    @Implementation
    fun resize(id: String, cols: Long, rows: Long) {
        session(id).also { it.cols = cols; it.rows = rows }
    }

    @Implementation fun disconnect(id: String) = close(session(id).id)
    @Implementation fun disconnectAll() = sessions.keys.forEach(::close)
    @Implementation fun hasActiveSessions() = sessions.isNotEmpty()

    private fun close(id: String, reason: String = "user", message: String = "") {
        if (sessions.remove(id) == null) return
        stopPortForwardsForSession(id)
        events?.onClose(id, reason, message)
    }

    // The loopback host's connection can drop: the session ends as a transport error, which the app reconnects.
    fun dropSession(id: String) = close(session(id).id, "transport-error", "connection lost")

    // The round trip of a loopback probe is the time to read the remote root.
    @Implementation
    fun probeSessions() {
        for (session in sessions.values) {
            val start = System.nanoTime()
            root.list()
            val ms = (System.nanoTime() - start) / 1_000_000
            events?.onLatency(session.id, ms, if (ms < 150) "good" else if (ms < 500) "fair" else "poor", "")
        }
    }

    // SFTP on the remote root

    private fun remote(id: String, path: String): File {
        session(id)
        root.mkdirs()
        val file = File(root, path).canonicalFile
        check(file == root || file.path.startsWith(root.path + File.separator)) { "permission denied: $path" }
        return file
    }

    private fun existing(id: String, path: String) = remote(id, path).also { check(it.exists()) { "no such file: $path" } }

    @Implementation
    fun listSFTPDirectory(id: String, path: String): String {
        val dir = existing(id, path)
        check(dir.isDirectory) { "not a directory: $path" }
        return JSONArray(dir.listFiles()!!.sortedBy { it.name }.map {
            JSONObject().put("name", it.name).put("size", if (it.isDirectory) 0L else it.length())
                .put("isDirectory", it.isDirectory).put("modified", it.lastModified() / 1000)
        }).toString()
    }

    @Implementation fun readSFTPFile(id: String, path: String) = existing(id, path).readText()
    @Implementation fun writeSFTPFile(id: String, path: String, content: String) = remote(id, path).writeText(content)

    @Implementation
    fun createSFTPDirectory(id: String, path: String) {
        val dir = remote(id, path)
        check(dir.mkdirs() || dir.isDirectory) { "cannot create directory: $path" }
    }

    @Implementation
    fun renameSFTPPath(id: String, oldPath: String, newPath: String) {
        check(existing(id, oldPath).renameTo(remote(id, newPath))) { "cannot rename $oldPath to $newPath" }
    }

    @Implementation
    fun removeSFTPPath(id: String, path: String) {
        check(existing(id, path).deleteRecursively()) { "cannot remove $path" }
    }

    @Implementation
    fun uploadSFTPFile(id: String, localPath: String, remotePath: String) = copy(File(localPath), remote(id, remotePath), null, remotePath)

    @Implementation
    fun downloadSFTPFile(id: String, remotePath: String, localPath: String) = copy(existing(id, remotePath), File(localPath), null, remotePath)

    @Implementation
    fun uploadSFTPFileWithProgress(id: String, localPath: String, remotePath: String, transferId: String) =
        copy(File(localPath), remote(id, remotePath), transferId, remotePath)

    @Implementation
    fun downloadSFTPFileWithProgress(id: String, remotePath: String, localPath: String, transferId: String) =
        copy(existing(id, remotePath), File(localPath), transferId, remotePath)

    @Implementation fun cancelSFTPTransfer(transferId: String) = transfers[transferId]?.let { it.set(true); true } ?: false

    // Copies in chunks; a transfer with an id reports each chunk, then "done" (or "cancelled" and throws).
    private fun copy(from: File, to: File, transferId: String?, path: String) {
        check(from.isFile) { "no such file: ${from.name}" }
        val cancelled = AtomicBoolean().also { flag -> transferId?.let { transfers[it] = flag } }
        val total = from.length()
        var done = 0L
        try {
            from.inputStream().use { input ->
                to.outputStream().use { output ->
                    val buffer = ByteArray(32 * 1024)
                    while (!cancelled.get()) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        transferId?.let { events?.onSFTPTransferProgress(it, done, total, "progress", path) }
                    }
                }
            }
        } finally {
            transferId?.let { transfers.remove(it) }
        }
        if (cancelled.get()) to.delete()
        transferId?.let { events?.onSFTPTransferProgress(it, done, total, if (cancelled.get()) "cancelled" else "done", path) }
        check(!cancelled.get()) { "transfer cancelled: $transferId" }
    }

    // tmux session names per session

    private fun tmux(id: String, name: String) = session(id).also { check(name in it.tmux) { "can't find session: $name" } }

    @Implementation
    fun listTmuxSessions(id: String): String = session(id).let { s ->
        JSONArray(s.tmux.map { JSONObject().put("name", it).put("attached", it == s.attachedTmux) }).toString()
    }

    @Implementation
    fun createTmuxSession(id: String, name: String) {
        val s = session(id)
        check(name.isNotBlank() && name !in s.tmux) { "duplicate session: $name" }
        s.tmux += name
    }

    @Implementation fun attachTmuxSession(id: String, name: String) { tmux(id, name).attachedTmux = name }
    @Implementation fun detachTmuxSession(id: String) { session(id).attachedTmux = null }

    @Implementation
    fun killTmuxSession(id: String, name: String) {
        val s = tmux(id, name)
        s.tmux -= name
        if (s.attachedTmux == name) s.attachedTmux = null
    }

    @Implementation
    fun renameTmuxSession(id: String, oldName: String, newName: String) {
        val s = tmux(id, oldName)
        check(newName.isNotBlank() && newName !in s.tmux) { "duplicate session: $newName" }
        s.tmux[s.tmux.indexOf(oldName)] = newName
        if (s.attachedTmux == oldName) s.attachedTmux = newName
    }

    // Docker and systemd are not on this host

    private fun unavailable(id: String, reason: String) =
        session(id).let { JSONObject().put("available", false).put("reason", reason).toString() }

    private fun refuse(id: String, reason: String): Nothing {
        session(id)
        throw Exception(reason)
    }

    @Implementation fun getDockerOverview(id: String) = unavailable(id, NO_DOCKER)
    @Implementation fun dockerContainerAction(id: String, containerId: String, action: String) { refuse(id, NO_DOCKER) }
    @Implementation fun dockerComposeAction(id: String, project: String, action: String, tail: String) { refuse(id, NO_DOCKER) }
    @Implementation fun dockerInspectResource(id: String, kind: String, resourceId: String): String = refuse(id, NO_DOCKER)
    @Implementation fun dockerRemoveResource(id: String, kind: String, resourceId: String) { refuse(id, NO_DOCKER) }
    @Implementation fun dockerPruneImages(id: String, dangling: Boolean) { refuse(id, NO_DOCKER) }
    @Implementation fun getSystemdOverview(id: String) = unavailable(id, NO_SYSTEMD)
    @Implementation fun getSystemdServiceDetail(id: String, unit: String): String = refuse(id, NO_SYSTEMD)
    @Implementation fun getSystemdServiceLogs(id: String, unit: String, lines: Long): String = refuse(id, NO_SYSTEMD)
    @Implementation fun systemdServiceAction(id: String, action: String, unit: String): String = refuse(id, NO_SYSTEMD)

    // The command a terminal runs to follow a unit's journal, filtered by the query.
    @Implementation
    fun getSystemdFollowLogsCommand(unit: String, query: String): String {
        check(unit.isNotBlank()) { "unit is required" }
        val command = "journalctl --no-pager -f -u ${quote(unit)}"
        return if (query.isBlank()) command else "$command | grep --line-buffered -i -- ${quote(query)}"
    }

    private fun quote(value: String) = "'" + value.replace("'", "'\\''") + "'"

    // Processes and OS of this machine

    private fun process(p: ProcessHandle): JSONObject = p.info().let { info ->
        JSONObject().put("pid", p.pid()).put("ppid", p.parent().map { it.pid() }.orElse(0L))
            .put("user", info.user().orElse("")).put("command", info.command().orElse(""))
            .put("cpuMs", info.totalCpuDuration().map { it.toMillis() }.orElse(0L))
            .put("startedAt", info.startInstant().map { it.toString() }.orElse(""))
    }

    private fun handle(pid: Long) = ProcessHandle.of(pid).orElseThrow { Exception("process not found: $pid") }

    @Implementation
    fun getProcessOverview(id: String, filter: String, sort: String, order: String): String {
        session(id)
        val all = ProcessHandle.allProcesses().map(::process).toList()
            .filter { p -> filter.isBlank() || listOf("command", "user").any { p.getString(it).contains(filter, true) } }
        val sorted = when (sort) {
            "cpu" -> all.sortedBy { it.getLong("cpuMs") }
            "command", "user" -> all.sortedBy { it.getString(sort) }
            else -> all.sortedBy { it.getLong("pid") }
        }
        val list = if (order == "desc") sorted.reversed() else sorted
        return JSONObject().put("processes", JSONArray(list)).put("total", list.size).toString()
    }

    @Implementation
    fun getProcessDetail(id: String, pid: Long, user: String): String {
        session(id)
        val p = handle(pid)
        return process(p).put("arguments", JSONArray(p.info().arguments().orElse(emptyArray()).toList()))
            .put("children", p.children().count()).toString()
    }

    @Implementation
    fun signalProcess(id: String, pid: Long, signal: String, user: String): String {
        session(id)
        val p = handle(pid)
        val sent = when (signal.uppercase().removePrefix("SIG")) {
            "TERM", "15" -> p.destroy()
            "KILL", "9" -> p.destroyForcibly()
            else -> throw Exception("unsupported signal: $signal")
        }
        return JSONObject().put("pid", pid).put("signal", signal).put("sent", sent).toString()
    }

    @Implementation
    fun detectOS(id: String): String {
        session(id)
        val release = File("/etc/os-release").takeIf { it.isFile }?.readLines().orEmpty().filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=').trim('"') }
        val os = System.getProperty("os.name")
        return JSONObject().put("os", os.lowercase()).put("arch", System.getProperty("os.arch"))
            .put("id", release["ID"] ?: "").put("version", release["VERSION_ID"] ?: "")
            .put("name", release["PRETTY_NAME"] ?: os).toString()
    }

    // The Next Terminal gateway request for a session opened with a Next Terminal base URL.
    @Implementation
    fun nextTerminalRequest(id: String, currentDirectory: String, interactiveProgram: String, endpoint: String): String {
        val s = session(id)
        val base = s.config.str("nextTerminalBaseURL")
        check(base.isNotBlank()) { "not a Next Terminal session: $id" }
        val body = JSONObject().put("assetId", s.config.str("nextTerminalAssetID")).put("currentDirectory", currentDirectory)
            .put("interactiveProgram", interactiveProgram).put("cols", s.cols).put("rows", s.rows)
        return JSONObject().put("method", "POST").put("url", base.trimEnd('/') + "/" + endpoint.trimStart('/'))
            .put("body", body).toString()
    }

    // Port forwards

    @Implementation
    fun startPortForward(forwardJSON: String, sessionId: String): String {
        session(sessionId)
        val forward = JSONObject(forwardJSON)
        val port = forward.optInt("localPort")
        check(port in 1..65535) { "invalid local port: $port" }
        check(forwards.values.none { it.optInt("localPort") == port }) { "local port in use: $port" }
        val id = forward.optString("id").ifBlank { "forward-${seq.incrementAndGet()}" }
        forwards[id] = forward.put("id", id).put("sessionId", sessionId).put("status", "active")
        forwardEvents?.onPortForwardEvent(id, sessionId, "active", forward.toString())
        return forward.toString()
    }

    @Implementation
    fun stopPortForward(id: String) {
        val forward = forwards.remove(id)?.put("status", "stopped") ?: throw Exception("port forward not found: $id")
        forwardEvents?.onPortForwardEvent(id, forward.getString("sessionId"), "stopped", forward.toString())
    }

    @Implementation
    fun stopPortForwardsForSession(sessionId: String) =
        forwards.values.filter { it.getString("sessionId") == sessionId }.forEach { stopPortForward(it.getString("id")) }

    @Implementation fun listPortForwards() = JSONArray(forwards.values.sortedBy { it.getString("id") }).toString()
    @Implementation fun hasActivePortForwards() = forwards.isNotEmpty()

    // AI sessions answer each command with an event carrying it

    private fun ai(id: String) = aiSessions[id] ?: throw Exception("AI session not found: $id")

    @Implementation
    fun startAI(sessionId: String): String {
        session(sessionId)
        val id = "ai-${seq.incrementAndGet()}"
        aiSessions[id] = JSONObject().put("id", id).put("sessionId", sessionId).put("commands", JSONArray())
        return id
    }

    @Implementation
    fun sendAI(id: String, command: String) {
        val commands = ai(id).getJSONArray("commands").put(command)
        aiEvents?.onAIEvent(id, JSONObject().put("type", "command").put("command", command).put("seq", commands.length()).toString())
    }

    @Implementation fun snapshotAI(id: String) = ai(id).toString()

    @Implementation
    fun closeAI(id: String) {
        if (aiSessions.remove(id) != null) aiEvents?.onAIEvent(id, JSONObject().put("type", "closed").toString())
    }

    // Sync

    @Implementation fun encryptSyncData(key: String, plaintext: String) = seal(key, "data", plaintext)
    @Implementation fun decryptSyncData(key: String, envelopeJSON: String) = unseal(key, "data", envelopeJSON)
    @Implementation fun encryptSyncAsset(key: String, plaintext: String) = seal(key, "asset", plaintext)
    @Implementation fun decryptSyncAsset(key: String, envelopeJSON: String) = unseal(key, "asset", envelopeJSON)
    @Implementation fun newSyncPassphraseCheck(key: String) = seal(key, "check", SYNC_CHECK)

    @Implementation
    fun verifySyncPassphraseCheck(key: String, envelopeJSON: String) {
        check(unseal(key, "check", envelopeJSON) == SYNC_CHECK) { "passphrase check failed" }
    }

    @Implementation fun normalizeAutoSyncIntervalSeconds(value: Long) = value.coerceIn(60L, 86_400L)

    private fun provider(providerJSON: String): String =
        JSONObject(providerJSON).also { check(it.optString("type").isNotBlank()) { "provider type is required" } }.toString()

    @Implementation fun testSyncProvider(providerJSON: String) { provider(providerJSON) }

    @Implementation
    fun writeSyncProviderObject(key: String, value: String, providerJSON: String) {
        providerObjects[provider(providerJSON) + "\n" + key] = value
    }

    @Implementation
    fun readSyncProviderObject(key: String, providerJSON: String) =
        providerObjects[provider(providerJSON) + "\n" + key] ?: throw Exception("object not found: $key")

    @Implementation fun uploadSyncProviderEnvelope(key: String, plaintext: String) { envelopes[key] = seal(key, "data", plaintext) }
    @Implementation fun downloadSyncProviderEnvelope(key: String) = envelopes[key] ?: throw Exception("no envelope under this key")

    // Merges local and remote items by id; the later updatedAt wins (local on a tie).
    @Implementation
    fun reconcileSync(requestJSON: String): String {
        val request = JSONObject(requestJSON)
        fun items(name: String) = request.optJSONArray(name)?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()
            .associateBy { it.getString("id") }
        val local = items("local")
        val remote = items("remote")
        val merged = JSONArray()
        val upload = JSONArray()
        val download = JSONArray()
        for (id in (local.keys + remote.keys).sorted()) {
            val l = local[id]
            val r = remote[id]
            val localWins = r == null || (l != null && l.optLong("updatedAt") >= r.optLong("updatedAt"))
            merged.put(if (localWins) l else r)
            if (l.toString() != r.toString()) (if (localWins) upload else download).put(id)
        }
        return JSONObject().put("items", merged).put("upload", upload).put("download", download).toString()
    }

    @Implementation
    fun buildSyncAssetLogoObjectKey(key: String, version: String): String {
        check(key.isNotBlank() && version.isNotBlank()) { "key and version are required" }
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
        return "assets/logos/${digest.take(32)}/${version.replace(Regex("[^A-Za-z0-9._-]"), "_")}.enc"
    }

    @Implementation
    fun validateSyncAssetLogo(plaintext: String, contentType: String) {
        check(contentType in LOGO_TYPES) { "unsupported logo type: $contentType" }
        val bytes = try { Base64.getDecoder().decode(plaintext) } catch (error: IllegalArgumentException) { throw Exception("logo is not base64") }
        check(bytes.size in 1..LOGO_MAX_BYTES) { "logo size ${bytes.size} is outside 1..$LOGO_MAX_BYTES bytes" }
    }

    // Keys

    @Implementation fun generateED25519Key() = keyPair(newED25519Key(""))
    @Implementation fun generateSSHKey(passphrase: String) = keyPair(newED25519Key(passphrase))
    @Implementation fun deriveAuthorizedPublicKey(privateKeyPEM: String, passphrase: String) = authorizedKey(privateKeyPEM, passphrase)

    private fun keyPair(key: Pair<String, String>) = SSHKeyPair().apply { privateKey = key.first; publicKey = key.second }

    // Licence, telemetry, diagnostics

    // Taken as a call: the stand-in holds no key and unlocks nothing.
    @Implementation fun setLicense(token: String, expiresAt: Long) {}

    @Implementation fun setDiagnosticsDirectory(path: String) { diagnostics = File(path).also { it.mkdirs() } }

    // The engine's startup report: a line in its native-diagnostics.log (the DSN's key is not written).
    @Implementation
    fun reportStartupTelemetry(dsn: String, environment: String, privacyMode: Boolean) {
        check(dsn.isNotBlank()) { "telemetry DSN is required" }
        val dir = diagnostics ?: throw Exception("diagnostics directory not set")
        File(dir, "native-diagnostics.log").appendText(
            "${Instant.now()} startup telemetry environment=$environment privacy=$privacyMode host=${URI(dsn).host}\n",
        )
    }

    private companion object {
        const val NO_DOCKER = "docker is not available on this host"
        const val NO_SYSTEMD = "systemd is not available on this host"
        const val SYNC_CHECK = "meltanix-sync-check"
        const val LOGO_MAX_BYTES = 512 * 1024
        val LOGO_TYPES = setOf("image/png", "image/jpeg", "image/webp", "image/svg+xml")
    }
}
