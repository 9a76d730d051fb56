// Stands in for the Go side of meltanix.Config and meltanix.SSHKeyPair (gomobile structs): they keep the values
// set on them. Config keeps only the fields the engine stand-in (ShadowEngine) reads; the others stay unshadowed.
package app.zentelin.engine

import meltanix.Config
import meltanix.SSHKeyPair
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Config::class)
class ShadowConfig {
    private val values = HashMap<String, Any>()

    fun str(key: String) = values[key] as String? ?: ""
    fun long(key: String) = values[key] as Long? ?: 0L
    fun bool(key: String) = values[key] == true

    @Implementation fun getHostID() = str("hostID")
    @Implementation fun setHostID(v: String) { values["hostID"] = v }
    @Implementation fun getHost() = str("host")
    @Implementation fun setHost(v: String) { values["host"] = v }
    @Implementation fun getUsername() = str("username")
    @Implementation fun setUsername(v: String) { values["username"] = v }
    @Implementation fun getConnectionRequestID() = str("connectionRequestID")
    @Implementation fun setConnectionRequestID(v: String) { values["connectionRequestID"] = v }
    @Implementation fun getCols() = long("cols")
    @Implementation fun setCols(v: Long) { values["cols"] = v }
    @Implementation fun getRows() = long("rows")
    @Implementation fun setRows(v: Long) { values["rows"] = v }
    @Implementation fun getTimeoutSec() = long("timeoutSec")
    @Implementation fun setTimeoutSec(v: Long) { values["timeoutSec"] = v }
    @Implementation fun getOTPEnabled() = bool("otpEnabled")
    @Implementation fun setOTPEnabled(v: Boolean) { values["otpEnabled"] = v }
    @Implementation fun getOTPSecret() = str("otpSecret")
    @Implementation fun setOTPSecret(v: String) { values["otpSecret"] = v }
    @Implementation fun getOTPPrompt() = str("otpPrompt")
    @Implementation fun setOTPPrompt(v: String) { values["otpPrompt"] = v }
    @Implementation fun getNextTerminalBaseURL() = str("nextTerminalBaseURL")
    @Implementation fun setNextTerminalBaseURL(v: String) { values["nextTerminalBaseURL"] = v }
    @Implementation fun getNextTerminalAssetID() = str("nextTerminalAssetID")
    @Implementation fun setNextTerminalAssetID(v: String) { values["nextTerminalAssetID"] = v }
}

@Implements(SSHKeyPair::class)
class ShadowSSHKeyPair {
    private var privateKeyPEM = ""
    private var publicKeyLine = ""

    @Implementation fun getPrivateKey() = privateKeyPEM
    @Implementation fun setPrivateKey(v: String) { privateKeyPEM = v }
    @Implementation fun getPublicKey() = publicKeyLine
    @Implementation fun setPublicKey(v: String) { publicKeyLine = v }
}
