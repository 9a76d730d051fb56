/*
 * Runs MeltaNix functions through ExpoHost and checks what comes back in three forms: resolved
 * values, events recorded in host.events, and rejection messages. Some calls are made from onEvent
 * handlers while another call is still running, which covers challenges, transfer cancels and a
 * disconnect during an open. String results that hold JSON are parsed with org.json before
 * checking.
 */
package app.zentelin.ssh

import app.zentelin.examples.ExpoHost
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Jobs 1-14 through MeltaNixModule as the host calls it, on the loopback engine stand-in.
@RunWith(RobolectricTestRunner::class)
class MeltaNixModuleTest {
    private val host = ExpoHost()

    private fun mx(function: String, vararg args: Any?) = host.call("MeltaNix", function, *args)
    private fun json(function: String, vararg args: Any?) = JSONObject(mx(function, *args) as String)
    /**
     * Returns the message of the call's rejection; if the call resolves instead, the cast throws
     * and the test fails.
     */
    private fun fails(function: String, vararg args: Any?) =
        (runCatching { mx(function, *args) }.exceptionOrNull() as CodedException).message.orEmpty()
    private fun events(name: String) = host.events.filter { it.first == name }.map { it.second!! }
    /**
     * Map plus replaces keys on the left, so the given fields override the defaults; for example,
     * ("host" to "") replaces localhost.
     */
    private fun open(vararg fields: Pair<String, Any?>) =
        mx("openSession", mapOf("host" to "localhost", "username" to "me", "hostId" to "h1") + fields) as Map<*, *>
    private fun openId(vararg fields: Pair<String, Any?>) = (open(*fields)["session"] as Map<*, *>)["id"] as String

    // The runtime and its engine live for the whole sandbox: start each test with no sessions.
    @Before
    fun noSessions() {
        // Disconnecting comes before clearing, so onClose events from sessions left by an earlier
        // test are not counted.
        mx("disconnectAll")
        host.events.clear()
    }

    @Test
    fun terminalSession() {
        val id = openId("notificationLabel" to "box")
        assertEquals(listOf("box"), AndroidSSHRuntime.sessionSnapshot().sessions.map { it.label })
        mx("write", id, "ls\n")
        // The written text comes back as one stdout onData event with the same data.
        assertEquals(mapOf("sessionId" to id, "stream" to "stdout", "data" to "ls\n"), events("onData").single())
        mx("resize", id, 100.0, 30.0)
        AndroidSSHRuntime.engine.probeSessions() // as the keep-alive controller's probe calls it
        assertEquals(id, events("onLatency").single()["sessionId"])
        val other = openId()
        mx("disconnect", id)
        mx("disconnectAll")
        // The order follows the calls: the single disconnect's session first, then the one closed
        // by disconnectAll.
        assertEquals(listOf(id, other), events("onClose").map { it["sessionId"] })
        assertEquals("user", events("onClose").first()["closeReason"])
        assertTrue(AndroidSSHRuntime.sessionSnapshot().isEmpty)
        assertEquals("session not found: $id", fails("write", id, "x"))
        // An empty host resolves with ok false instead of rejecting, and no session is registered
        // (checked next).
        assertEquals(false, open("host" to "")["ok"])
        assertTrue(AndroidSSHRuntime.sessionSnapshot().isEmpty)
        // The disconnect closures take the session id from the arguments and settle the promise.
        assertEquals(null, host.invoke({ args, promise -> DisconnectPromiseFunction(args.toTypedArray(), promise) }, listOf(openId())))
        // This closure gets the same treatment: the arguments as an array, the session id first,
        // and the promise settled with null.
        val closure = MeltaNixModuleDefinitionLambdaInlinedAsyncFunctionClosure76x122()
        assertEquals(null, host.invoke({ args, promise -> closure(args.toTypedArray(), promise) }, listOf(openId())))
        assertTrue(AndroidSSHRuntime.sessionSnapshot().isEmpty)
    }

    @Test
    fun challenges() {
        val otp = arrayOf("otpEnabled" to true, "otpSecret" to "123456", "connectionRequestId" to "r1")
        // The handler runs while openSession is still waiting on the challenge; invoke needs an
        // answer before it returns, so the reply must come from here.
        host.onEvent = { name, body -> if (name == "onChallenge") mx("respondToChallenge", body!!["challengeId"], "123456") }
        assertEquals(true, open(*otp)["ok"])
        assertEquals(listOf("r1", "otp"), events("onChallenge").single().let { listOf(it["requestId"], it["type"]) })
        host.onEvent = { name, body -> if (name == "onChallenge") mx("cancelChallenge", body!!["challengeId"]) }
        // A cancelled challenge makes the open resolve with ok false.
        assertEquals(false, open(*otp)["ok"])
        // The challenges above are settled, so "c0" is unknown by now.
        assertEquals("challenge not found: c0", fails("respondToChallenge", "c0", "1"))
    }

    // The user disconnects all while the open is still answering its challenge: the runtime ends the late session.
    @Test
    fun lateRegistrationDisconnects() {
        host.onEvent = { name, body ->
            if (name == "onChallenge") {
                mx("disconnectAll")
                mx("respondToChallenge", body!!["challengeId"], "1")
            }
        }
        val id = (open("otpEnabled" to true)["session"] as Map<*, *>)["id"]
        // Exactly one onClose event arrives, and it is for the id the open returned, so the engine
        // holds no session afterwards.
        assertEquals(id, events("onClose").single()["sessionId"])
        assertFalse(AndroidSSHRuntime.engine.hasActiveSessions())
        assertTrue(AndroidSSHRuntime.sessionSnapshot().isEmpty)
    }

    @Test
    fun sftp() {
        val id = openId()
        // The engine lives for the whole sandbox, so a fresh directory name avoids clashes with
        // what earlier tests left.
        val dir = "/t${System.nanoTime()}"
        mx("createSFTPDirectory", id, dir)
        mx("writeSFTPFile", id, "$dir/a.txt", "hello")
        mx("renameSFTPPath", id, "$dir/a.txt", "$dir/b.txt")
        assertEquals("hello", mx("readSFTPFile", id, "$dir/b.txt"))
        val entry = JSONArray(mx("listSFTPDirectory", id, dir) as String).getJSONObject(0)
        // Size 5 is the length of "hello", written before the rename.
        assertEquals(listOf("b.txt", 5L, false), listOf(entry.getString("name"), entry.getLong("size"), entry.getBoolean("isDirectory")))
        val local = File.createTempFile("upload", ".bin").apply { writeBytes(ByteArray(100_000)) }
        mx("uploadSFTPFileWithProgress", id, local.path, "$dir/up.bin", "t1")
        // The last progress event reports done with transferred equal to total (100,000 bytes) and
        // the remote path as its message.
        assertEquals(
            mapOf("transferId" to "t1", "transferred" to 100_000L, "total" to 100_000L, "status" to "done", "message" to "$dir/up.bin"),
            events("onSFTPTransferProgress").last(),
        )
        mx("downloadSFTPFile", id, "$dir/up.bin", "${local.path}.back")
        assertEquals(100_000L, File("${local.path}.back").length())
        // The handler cancels as soon as the first progress event for the transfer arrives.
        host.onEvent = { name, body -> if (name == "onSFTPTransferProgress") mx("cancelSFTPTransfer", body!!["transferId"]) }
        assertEquals("transfer cancelled: t2", fails("downloadSFTPFileWithProgress", id, "$dir/up.bin", "${local.path}.2", "t2"))
        // The cancelled download leaves no partial local file.
        assertFalse(File("${local.path}.2").exists())
        // Cancelling again returns false because the transfer is already gone.
        assertEquals(false, mx("cancelSFTPTransfer", "t2"))
        mx("removeSFTPPath", id, dir)
        assertEquals("no such file: $dir", fails("listSFTPDirectory", id, dir))
    }

    @Test
    fun tmux() {
        val id = openId()
        mx("createTmuxSession", id, "a")
        mx("createTmuxSession", id, "b")
        mx("renameTmuxSession", id, "b", "c")
        mx("attachTmuxSession", id, "c")
        mx("killTmuxSession", id, "a")
        // After "a" is killed and "c" attached, the list is one exact JSON string.
        assertEquals("""[{"name":"c","attached":true}]""", mx("listTmuxSessions", id))
        mx("detachTmuxSession", id)
        assertEquals("""[{"name":"c","attached":false}]""", mx("listTmuxSessions", id))
        assertEquals("can't find session: a", fails("attachTmuxSession", id, "a"))
    }

    @Test
    fun docker() {
        val id = openId()
        assertFalse(json("getDockerOverview", id).getBoolean("available"))
        val refused = listOf(
            fails("dockerContainerAction", id, "c1", "restart"), fails("dockerComposeAction", id, "web", "up", "100"),
            fails("dockerInspectResource", id, "container", "c1"), fails("dockerRemoveResource", id, "image", "i1"),
            fails("dockerPruneImages", id, true),
        )
        // Every docker action gives one and the same refusal.
        assertEquals(setOf("docker is not available on this host"), refused.toSet())
    }

    @Test
    fun systemd() {
        val id = openId()
        assertFalse(json("getSystemdOverview", id).getBoolean("available"))
        val refused = listOf(
            fails("getSystemdServiceDetail", id, "ssh"), fails("getSystemdServiceLogs", id, "ssh", 50.0),
            fails("systemdServiceAction", id, "restart", "ssh"),
        )
        assertEquals(setOf("systemd is not available on this host"), refused.toSet())
        // This call needs no session; the unit and the filter are each put in single quotes.
        assertEquals("journalctl --no-pager -f -u 'ssh' | grep --line-buffered -i -- 'fail'", mx("getSystemdFollowLogsCommand", "ssh", "fail"))
    }

    @Test
    fun processes() {
        val id = openId()
        // A real child of the test process, which the overview finds when filtered by "sleep" and
        // sorted by pid, descending.
        val child = ProcessBuilder("sleep", "30").start()
        val list = json("getProcessOverview", id, "sleep", "pid", "desc").getJSONArray("processes")
        assertTrue((0 until list.length()).any { list.getJSONObject(it).getLong("pid") == child.pid() })
        // The parent pid is this JVM's, since the child was started here.
        assertEquals(ProcessHandle.current().pid(), json("getProcessDetail", id, child.pid().toDouble(), "").getLong("ppid"))
        mx("signalProcess", id, child.pid().toDouble(), "KILL", "")
        // KILL must end the child within 10 s.
        assertTrue(child.waitFor(10, TimeUnit.SECONDS))
    }

    @Test
    fun portForwards() {
        val id = openId()
        // The forward's config is a JSON string and comes before the session id.
        val first = json("startPortForward", """{"localPort":8080,"remoteHost":"localhost","remotePort":80}""", id).getString("id")
        mx("startPortForward", """{"localPort":8081,"remoteHost":"localhost","remotePort":81}""", id)
        assertEquals(2, JSONArray(mx("listPortForwards") as String).length())
        mx("stopPortForward", first)
        mx("stopPortForwardsForSession", id)
        assertEquals("[]", mx("listPortForwards"))
        // Two active events for the two starts, then one stopped event from stopPortForward and
        // one from the session-wide stop.
        assertEquals(listOf("active", "active", "stopped", "stopped"), events("onPortForwardEvent").map { it["status"] })
    }

    @Test
    fun ai() {
        val ai = mx("startAI", openId()) as String
        mx("sendAI", ai, "uptime")
        // The single onAIEvent carries its payload as a JSON string with the command sent.
        assertEquals("uptime", JSONObject(events("onAIEvent").single()["eventJSON"] as String).getString("command"))
        assertEquals("uptime", json("snapshotAI", ai).getJSONArray("commands").getString(0))
        mx("closeAI", ai)
        assertEquals("AI session not found: $ai", fails("sendAI", ai, "ls"))
    }

    @Test
    fun sync() {
        assertEquals("hello", mx("decryptSyncData", "k1", mx("encryptSyncData", "k1", "hello")))
        assertEquals("logo", mx("decryptSyncAsset", "k1", mx("encryptSyncAsset", "k1", "logo")))
        // Decrypting with another key rejects instead of returning bytes.
        assertEquals("wrong sync key or damaged envelope", fails("decryptSyncData", "k2", mx("encryptSyncData", "k1", "hello")))
        val check = mx("newSyncPassphraseCheck", "k1")
        mx("verifySyncPassphraseCheck", "k1", check)
        // A check made with k1 rejects k2.
        assertTrue(fails("verifySyncPassphraseCheck", "k2", check).isNotEmpty())
        val provider = """{"type":"webdav","url":"https://dav.example"}"""
        mx("testSyncProvider", provider)
        mx("writeSyncProviderObject", "state.json", "{}", provider)
        assertEquals("{}", mx("readSyncProviderObject", "state.json", provider))
        // A provider config without a type is refused.
        assertEquals("provider type is required", fails("testSyncProvider", "{}"))
        mx("uploadSyncProviderEnvelope", "k1", "payload")
        // The uploaded envelope decrypts back to the payload under the same key.
        assertEquals("payload", mx("decryptSyncData", "k1", mx("downloadSyncProviderEnvelope", "k1")))
        val request = """{"local":[{"id":"a","updatedAt":2}],"remote":[{"id":"a","updatedAt":1},{"id":"b","updatedAt":1}]}"""
        val result = JSONObject(mx("reconcileSync", request) as String)
        // Worked example: local "a" (updatedAt 2) is newer than remote "a" (1), so it uploads; "b"
        // exists only remotely, so it downloads.
        assertEquals("""["a"] ["b"]""", "${result["upload"]} ${result["download"]}")
        assertTrue((mx("buildSyncAssetLogoObjectKey", "host-1", "v2") as String).endsWith("/v2.enc"))
        mx("validateSyncAssetLogo", "iVBORw0KGgo=", "image/png")
        assertEquals("unsupported logo type: text/plain", fails("validateSyncAssetLogo", "aGk=", "text/plain"))
        // The interval is clamped: 5 rises to 60 and 1e6 falls to 86,400, both returned as Long.
        assertEquals(listOf(60L, 86_400L), listOf(mx("normalizeAutoSyncIntervalSeconds", 5.0), mx("normalizeAutoSyncIntervalSeconds", 1e6)))
    }

    @Test
    fun keys() {
        val plain = mx("generateED25519Key") as Map<*, *>
        // A key without a passphrase derives with an empty one.
        assertEquals(plain["publicKey"], mx("deriveAuthorizedPublicKey", plain["privateKey"], ""))
        val locked = mx("generateSSHKey", "pw") as Map<*, *>
        assertTrue((locked["publicKey"] as String).startsWith("ssh-ed25519 "))
        assertEquals(locked["publicKey"], mx("deriveAuthorizedPublicKey", locked["privateKey"], "pw"))
        // A wrong passphrase gets its own message.
        assertEquals("wrong passphrase", fails("deriveAuthorizedPublicKey", locked["privateKey"], "bad"))
    }

    @Test
    fun detectOSAndNextTerminal() {
        val id = openId("nextTerminalBaseUrl" to "https://nt.example/", "nextTerminalAssetId" to "a1")
        // The reported OS is this JVM's os.name in lower case.
        assertEquals(System.getProperty("os.name").lowercase(), json("detectOS", id).getString("os"))
        mx("resize", id, 120.0, 40.0)
        val request = json("nextTerminalRequest", id, "/srv", "vim", "api/exec")
        // The base URL's trailing slash and the path are joined into one URL.
        assertEquals("https://nt.example/api/exec", request.getString("url"))
        val body = request.getJSONObject("body")
        // cols and rows come from the last resize and are stored as Int.
        assertEquals(listOf("a1", "/srv", "vim", 120, 40), listOf("assetId", "currentDirectory", "interactiveProgram", "cols", "rows").map(body::get))
    }

    @Test
    fun licenseAndTelemetry() {
        mx("setLicense", "token", 0.0)
        // An empty DSN is refused.
        assertEquals("telemetry DSN is required", fails("reportStartupTelemetry", "", "production", true))
        mx("reportStartupTelemetry", "https://key@telemetry.example/1", "production", true)
        val diagnostics = mx("readDiagnostics") as String
        assertTrue(diagnostics.contains("startup telemetry environment=production privacy=true host=telemetry.example"))
        // Diagnostics keep the DSN's host but not the part before "@".
        assertFalse(diagnostics.contains("key@"))
    }

    @Test
    fun diagnostics() {
        mx("recordDiagnostic", "note", "hello")
        assertTrue((mx("readDiagnostics") as String).contains("[note] hello"))
        mx("clearDiagnostics")
        // After clearDiagnostics the earlier entry is gone.
        assertFalse((mx("readDiagnostics") as String).contains("[note] hello"))
    }
}
