/*
 * Holds connection settings that arrive from JavaScript as an Expo record and copies them into a
 * meltanix Config for the native side. The Expo runtime fills each @Field property from the
 * matching key of the incoming object, and a key that is absent keeps the default declared here.
 * toNativeConfig then builds the Config from these properties. In that copy, nullable strings
 * become empty strings, Int values become Long, and the two lists of maps become JSON array text.
 */
package app.zentelin.ssh

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import org.json.JSONArray
import meltanix.Config

/**
 * Every property is a mutable var with a default, so the record can be built from a partial object
 * and then read as a whole.
 */
class SSHConnectionRecord : Record {
  @Field
  var protocol: String = "ssh"

  @Field
  var hostId: String = ""

  @Field
  var host: String = ""

  /**
   * 22 is the usual SSH port and is used when the caller sends no port.
   */
  @Field
  var port: Int = 22

  @Field
  var username: String = ""

  @Field
  var authMethod: String = "password"

  @Field
  var password: String? = null

  @Field
  var passwordAuth: Boolean = false

  @Field
  var connectionRequestId: String? = null

  @Field
  var privateKey: String? = null

  @Field
  var passphrase: String? = null

  @Field
  var proxyType: String? = null

  @Field
  var proxyAddress: String? = null

  @Field
  var proxyPort: Int = 0

  @Field
  var proxyUsername: String? = null

  @Field
  var proxyPassword: String? = null

  /**
   * Each map is one jump host entry; toNativeConfig does not check its keys and turns each map
   * into one JSON object.
   */
  @Field
  var jumpHosts: List<Map<String, Any?>>? = null

  /**
   * With no size from the caller, the terminal is 80 columns by 24 rows.
   */
  @Field
  var cols: Int = 80

  @Field
  var rows: Int = 24

  @Field
  var backspaceMode: String? = null

  @Field
  var startupCommand: String? = null

  @Field
  var encoding: String? = null

  @Field
  var timeoutSec: Int = 15

  @Field
  var sshKeepAlive: Boolean = false

  @Field
  var restrictedShell: Boolean = false

  @Field
  var otpEnabled: Boolean = false

  @Field
  var otpSecret: String? = null

  @Field
  var otpPrompt: String? = null

  @Field
  var knownHostPublicKey: String? = null

  @Field
  var notificationPurpose: String? = null

  @Field
  var notificationLabel: String? = null

  @Field
  var nextTerminalBaseUrl: String? = null

  @Field
  var nextTerminalApiToken: String? = null

  @Field
  var nextTerminalAssetId: String? = null

  @Field
  var nextTerminalProxyUrl: String? = null

  @Field
  var nextTerminalProxyToken: String? = null

  @Field
  var nextTerminalBasicAuthEnabled: Boolean = false

  @Field
  var nextTerminalBasicAuthUsername: String? = null

  @Field
  var nextTerminalBasicAuthPassword: String? = null

  @Field
  var nextTerminalInsecureSkipVerify: Boolean = false

  @Field
  var nextTerminalMTLSEnabled: Boolean = false

  @Field
  var nextTerminalMTLSP12Data: String? = null

  @Field
  var nextTerminalMTLSP12Password: String? = null

  @Field
  var nextTerminalUpstreamProxyEnabled: Boolean = false

  @Field
  var nextTerminalUpstreamProxyType: String? = null

  @Field
  var nextTerminalUpstreamProxyAddress: String? = null

  @Field
  var nextTerminalUpstreamProxyPort: Int = 0

  @Field
  var nextTerminalUpstreamProxyUsername: String? = null

  @Field
  var nextTerminalUpstreamProxyPassword: String? = null

  @Field
  var nextTerminalCustomHeaders: List<Map<String, Any?>>? = null

  /**
   * Creates a new Config on every call and fills it inside also, so the record itself is left
   * unchanged and the returned object belongs to the caller.
   */
  fun toNativeConfig(): Config = Config().also { native ->
    native.protocol = protocol
    native.hostID = hostId
    native.host = host
    // Config takes Long for numeric fields; widening an Int cannot overflow, so port 22 arrives as
    // 22L.
    native.port = port.toLong()
    native.username = username
    native.passwordAuth = passwordAuth
    // A null password becomes an empty string, so the native side sees the same value for an
    // absent password and an empty one.
    native.password = password.orEmpty()
    native.connectionRequestID = connectionRequestId.orEmpty()
    native.privateKey = privateKey.orEmpty()
    native.passphrase = passphrase.orEmpty()
    native.proxyType = proxyType.orEmpty()
    native.proxyAddress = proxyAddress.orEmpty()
    native.proxyPort = proxyPort.toLong()
    native.proxyUsername = proxyUsername.orEmpty()
    native.proxyPassword = proxyPassword.orEmpty()
    // A null list yields an empty string rather than "[]". Otherwise JSONArray wraps the list and
    // turns each map into a JSON object, so a single map {host=a, port=22} becomes
    // [{"host":"a","port":22}].
    native.jumpHostsJSON = jumpHosts?.let { JSONArray(it).toString() }.orEmpty()
    native.cols = cols.toLong()
    native.rows = rows.toLong()
    native.backspaceMode = backspaceMode.orEmpty()
    native.startupCommand = startupCommand.orEmpty()
    native.encoding = encoding.orEmpty()
    native.timeoutSec = timeoutSec.toLong()
    native.sshKeepAlive = sshKeepAlive
    native.restrictedShell = restrictedShell
    native.otpEnabled = otpEnabled
    native.otpSecret = otpSecret.orEmpty()
    native.otpPrompt = otpPrompt.orEmpty()
    native.knownHostPublicKey = knownHostPublicKey.orEmpty()
    native.nextTerminalBaseURL = nextTerminalBaseUrl.orEmpty()
    native.nextTerminalAPIToken = nextTerminalApiToken.orEmpty()
    native.nextTerminalAssetID = nextTerminalAssetId.orEmpty()
    native.nextTerminalProxyURL = nextTerminalProxyUrl.orEmpty()
    native.nextTerminalProxyToken = nextTerminalProxyToken.orEmpty()
    native.nextTerminalBasicAuthEnabled = nextTerminalBasicAuthEnabled
    native.nextTerminalBasicAuthUsername = nextTerminalBasicAuthUsername.orEmpty()
    native.nextTerminalBasicAuthPassword = nextTerminalBasicAuthPassword.orEmpty()
    native.nextTerminalInsecureSkipVerify = nextTerminalInsecureSkipVerify
    native.nextTerminalMTLSEnabled = nextTerminalMTLSEnabled
    native.nextTerminalMTLSP12Data = nextTerminalMTLSP12Data.orEmpty()
    native.nextTerminalMTLSP12Password = nextTerminalMTLSP12Password.orEmpty()
    native.nextTerminalUpstreamProxyEnabled = nextTerminalUpstreamProxyEnabled
    native.nextTerminalUpstreamProxyType = nextTerminalUpstreamProxyType.orEmpty()
    native.nextTerminalUpstreamProxyAddress = nextTerminalUpstreamProxyAddress.orEmpty()
    native.nextTerminalUpstreamProxyPort = nextTerminalUpstreamProxyPort.toLong()
    native.nextTerminalUpstreamProxyUsername = nextTerminalUpstreamProxyUsername.orEmpty()
    native.nextTerminalUpstreamProxyPassword = nextTerminalUpstreamProxyPassword.orEmpty()
    // Custom headers follow the same rule as jump hosts: null gives an empty string, and each map
    // becomes one object in the JSON array text.
    native.nextTerminalCustomHeadersJSON = nextTerminalCustomHeaders?.let { JSONArray(it).toString() }.orEmpty()
  }
}
