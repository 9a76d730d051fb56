/*
 * Wraps a native connection-settings object for Java callers: Java holds only an integer handle,
 * and every property read or write is a native call against the object behind it. A Config is
 * either created fresh through the public constructor, which asks native code for a new handle, or
 * built around a handle passed in from elsewhere in the package; both paths register the proxy
 * with Seq before any accessor is used. equals, hashCode and toString read every property through
 * the getters on each call, so their results follow the current native state rather than a
 * snapshot taken at construction.
 */
package meltanix;

import go.Seq;

import java.util.Arrays;

public final class Config implements Seq.Proxy {
	static { Meltanix.touch(); }
	
	/**
	 * Handle for the native object this proxy stands for; it is final, so one Config never
	 * switches to another native object.
	 */
	private final int refnum;
	
	/**
	 * Required by Seq.Proxy: bumps the reference count Seq keeps for refnum, with this proxy
	 * passed along, and returns the same handle, so a caller handing this Config to native code
	 * gets a number whose object is counted once more.
	 */
	@Override public final int incRefnum() {
    	Seq.incGoRef(refnum, this);
    	return refnum;
	}
	
	/**
	 * Wraps an existing native object whose handle is supplied by the caller; being
	 * package-private, only code in meltanix can build one this way. trackGoRef registers the
	 * proxy exactly as the public constructor does.
	 */
	Config(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
	
	/**
	 * Creates a new native object: __New returns its handle, which is stored in the final field
	 * before trackGoRef registers this proxy under it.
	 */
	public Config() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
	
	/**
	 * Native factory; the int it returns becomes refnum.
	 */
	private static native int __New();
	
	/**
	 * Compares by value, not by handle: proxies for two different native objects are equal when
	 * all 47 properties match. Each getter is a native call, and the && chain stops calling them
	 * at the first mismatch; strings use equals with null matching only null, while booleans and
	 * longs use ==.
	 */
	@Override public boolean equals(Object o) {
		// instanceof is false for null as well, so any null or non-Config argument returns false
		// before any native call is made.
		if (o == null || !(o instanceof Config)) {
			return false;
		}
		Config that = (Config)o;
		boolean result = true;
		// Properties are compared in declaration order; keep this list, the array in hashCode and
		// the accessor pairs below in step, or two equal Configs could produce different hash
		// codes.
		result = result && this.getRestrictedShell() == that.getRestrictedShell();
		// For strings, a null Protocol on one side against "ssh" on the other makes the ternary
		// take the null branch and yield false.
		result = result && (this.getProtocol()==null ? that.getProtocol()==null : this.getProtocol().equals(that.getProtocol()));
		result = result && (this.getHostID()==null ? that.getHostID()==null : this.getHostID().equals(that.getHostID()));
		result = result && (this.getHost()==null ? that.getHost()==null : this.getHost().equals(that.getHost()));
		result = result && this.getPort() == that.getPort();
		result = result && (this.getUsername()==null ? that.getUsername()==null : this.getUsername().equals(that.getUsername()));
		result = result && this.getPasswordAuth() == that.getPasswordAuth();
		result = result && (this.getPassword()==null ? that.getPassword()==null : this.getPassword().equals(that.getPassword()));
		result = result && (this.getConnectionRequestID()==null ? that.getConnectionRequestID()==null : this.getConnectionRequestID().equals(that.getConnectionRequestID()));
		result = result && (this.getPrivateKey()==null ? that.getPrivateKey()==null : this.getPrivateKey().equals(that.getPrivateKey()));
		result = result && (this.getPassphrase()==null ? that.getPassphrase()==null : this.getPassphrase().equals(that.getPassphrase()));
		result = result && (this.getProxyType()==null ? that.getProxyType()==null : this.getProxyType().equals(that.getProxyType()));
		result = result && (this.getProxyAddress()==null ? that.getProxyAddress()==null : this.getProxyAddress().equals(that.getProxyAddress()));
		result = result && this.getProxyPort() == that.getProxyPort();
		result = result && (this.getProxyUsername()==null ? that.getProxyUsername()==null : this.getProxyUsername().equals(that.getProxyUsername()));
		result = result && (this.getProxyPassword()==null ? that.getProxyPassword()==null : this.getProxyPassword().equals(that.getProxyPassword()));
		result = result && (this.getJumpHostsJSON()==null ? that.getJumpHostsJSON()==null : this.getJumpHostsJSON().equals(that.getJumpHostsJSON()));
		result = result && this.getRows() == that.getRows();
		result = result && this.getCols() == that.getCols();
		result = result && (this.getEncoding()==null ? that.getEncoding()==null : this.getEncoding().equals(that.getEncoding()));
		result = result && (this.getBackspaceMode()==null ? that.getBackspaceMode()==null : this.getBackspaceMode().equals(that.getBackspaceMode()));
		result = result && (this.getStartupCommand()==null ? that.getStartupCommand()==null : this.getStartupCommand().equals(that.getStartupCommand()));
		result = result && this.getTimeoutSec() == that.getTimeoutSec();
		result = result && this.getSSHKeepAlive() == that.getSSHKeepAlive();
		result = result && this.getOTPEnabled() == that.getOTPEnabled();
		result = result && (this.getOTPSecret()==null ? that.getOTPSecret()==null : this.getOTPSecret().equals(that.getOTPSecret()));
		result = result && (this.getOTPPrompt()==null ? that.getOTPPrompt()==null : this.getOTPPrompt().equals(that.getOTPPrompt()));
		result = result && (this.getKnownHostPublicKey()==null ? that.getKnownHostPublicKey()==null : this.getKnownHostPublicKey().equals(that.getKnownHostPublicKey()));
		result = result && (this.getNextTerminalBaseURL()==null ? that.getNextTerminalBaseURL()==null : this.getNextTerminalBaseURL().equals(that.getNextTerminalBaseURL()));
		result = result && (this.getNextTerminalAPIToken()==null ? that.getNextTerminalAPIToken()==null : this.getNextTerminalAPIToken().equals(that.getNextTerminalAPIToken()));
		result = result && (this.getNextTerminalAssetID()==null ? that.getNextTerminalAssetID()==null : this.getNextTerminalAssetID().equals(that.getNextTerminalAssetID()));
		result = result && (this.getNextTerminalProxyURL()==null ? that.getNextTerminalProxyURL()==null : this.getNextTerminalProxyURL().equals(that.getNextTerminalProxyURL()));
		result = result && (this.getNextTerminalProxyToken()==null ? that.getNextTerminalProxyToken()==null : this.getNextTerminalProxyToken().equals(that.getNextTerminalProxyToken()));
		result = result && this.getNextTerminalBasicAuthEnabled() == that.getNextTerminalBasicAuthEnabled();
		result = result && (this.getNextTerminalBasicAuthUsername()==null ? that.getNextTerminalBasicAuthUsername()==null : this.getNextTerminalBasicAuthUsername().equals(that.getNextTerminalBasicAuthUsername()));
		result = result && (this.getNextTerminalBasicAuthPassword()==null ? that.getNextTerminalBasicAuthPassword()==null : this.getNextTerminalBasicAuthPassword().equals(that.getNextTerminalBasicAuthPassword()));
		result = result && this.getNextTerminalInsecureSkipVerify() == that.getNextTerminalInsecureSkipVerify();
		result = result && this.getNextTerminalMTLSEnabled() == that.getNextTerminalMTLSEnabled();
		result = result && (this.getNextTerminalMTLSP12Data()==null ? that.getNextTerminalMTLSP12Data()==null : this.getNextTerminalMTLSP12Data().equals(that.getNextTerminalMTLSP12Data()));
		result = result && (this.getNextTerminalMTLSP12Password()==null ? that.getNextTerminalMTLSP12Password()==null : this.getNextTerminalMTLSP12Password().equals(that.getNextTerminalMTLSP12Password()));
		result = result && this.getNextTerminalUpstreamProxyEnabled() == that.getNextTerminalUpstreamProxyEnabled();
		result = result && (this.getNextTerminalUpstreamProxyType()==null ? that.getNextTerminalUpstreamProxyType()==null : this.getNextTerminalUpstreamProxyType().equals(that.getNextTerminalUpstreamProxyType()));
		result = result && (this.getNextTerminalUpstreamProxyAddress()==null ? that.getNextTerminalUpstreamProxyAddress()==null : this.getNextTerminalUpstreamProxyAddress().equals(that.getNextTerminalUpstreamProxyAddress()));
		result = result && this.getNextTerminalUpstreamProxyPort() == that.getNextTerminalUpstreamProxyPort();
		result = result && (this.getNextTerminalUpstreamProxyUsername()==null ? that.getNextTerminalUpstreamProxyUsername()==null : this.getNextTerminalUpstreamProxyUsername().equals(that.getNextTerminalUpstreamProxyUsername()));
		result = result && (this.getNextTerminalUpstreamProxyPassword()==null ? that.getNextTerminalUpstreamProxyPassword()==null : this.getNextTerminalUpstreamProxyPassword().equals(that.getNextTerminalUpstreamProxyPassword()));
		result = result && (this.getNextTerminalCustomHeadersJSON()==null ? that.getNextTerminalCustomHeadersJSON()==null : this.getNextTerminalCustomHeadersJSON().equals(that.getNextTerminalCustomHeadersJSON()));
		// Only true when every one of the 47 comparisons held; one difference anywhere leaves
		// result false.
		return result;
	}
	
	/**
	 * Hashes the same 47 properties in the same order as equals, so equal Configs get equal codes.
	 * Primitives are boxed: with RestrictedShell false (Boolean hash 1237) the first step of
	 * Arrays.hashCode gives 31*1 + 1237 = 1268, and a null Protocol then gives 31*1268 + 0 =
	 * 39308. Because values are read live, any setter call can change the result, so a Config used
	 * as a HashMap key must not be modified while it is stored.
	 */
	@Override public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] {this.getRestrictedShell(), this.getProtocol(), this.getHostID(), this.getHost(), this.getPort(), this.getUsername(), this.getPasswordAuth(), this.getPassword(), this.getConnectionRequestID(), this.getPrivateKey(), this.getPassphrase(), this.getProxyType(), this.getProxyAddress(), this.getProxyPort(), this.getProxyUsername(), this.getProxyPassword(), this.getJumpHostsJSON(), this.getRows(), this.getCols(), this.getEncoding(), this.getBackspaceMode(), this.getStartupCommand(), this.getTimeoutSec(), this.getSSHKeepAlive(), this.getOTPEnabled(), this.getOTPSecret(), this.getOTPPrompt(), this.getKnownHostPublicKey(), this.getNextTerminalBaseURL(), this.getNextTerminalAPIToken(), this.getNextTerminalAssetID(), this.getNextTerminalProxyURL(), this.getNextTerminalProxyToken(), this.getNextTerminalBasicAuthEnabled(), this.getNextTerminalBasicAuthUsername(), this.getNextTerminalBasicAuthPassword(), this.getNextTerminalInsecureSkipVerify(), this.getNextTerminalMTLSEnabled(), this.getNextTerminalMTLSP12Data(), this.getNextTerminalMTLSP12Password(), this.getNextTerminalUpstreamProxyEnabled(), this.getNextTerminalUpstreamProxyType(), this.getNextTerminalUpstreamProxyAddress(), this.getNextTerminalUpstreamProxyPort(), this.getNextTerminalUpstreamProxyUsername(), this.getNextTerminalUpstreamProxyPassword(), this.getNextTerminalCustomHeadersJSON()});
	}
	
	/**
	 * Builds Name:value pairs in the same order, each followed by a comma, the last one included;
	 * StringBuilder writes a null string as the text null and a long in decimal, so a Config with
	 * a null Host and Port 22 shows ...Host:null,Port:22,... and the output ends with ,}.
	 */
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Config").append("{");
		// Every property is printed exactly as its getter returns it, password, passphrase,
		// private key, OTP secret and token strings included.
		b.append("RestrictedShell:").append(getRestrictedShell()).append(",");
		b.append("Protocol:").append(getProtocol()).append(",");
		b.append("HostID:").append(getHostID()).append(",");
		b.append("Host:").append(getHost()).append(",");
		b.append("Port:").append(getPort()).append(",");
		b.append("Username:").append(getUsername()).append(",");
		b.append("PasswordAuth:").append(getPasswordAuth()).append(",");
		b.append("Password:").append(getPassword()).append(",");
		b.append("ConnectionRequestID:").append(getConnectionRequestID()).append(",");
		b.append("PrivateKey:").append(getPrivateKey()).append(",");
		b.append("Passphrase:").append(getPassphrase()).append(",");
		b.append("ProxyType:").append(getProxyType()).append(",");
		b.append("ProxyAddress:").append(getProxyAddress()).append(",");
		b.append("ProxyPort:").append(getProxyPort()).append(",");
		b.append("ProxyUsername:").append(getProxyUsername()).append(",");
		b.append("ProxyPassword:").append(getProxyPassword()).append(",");
		b.append("JumpHostsJSON:").append(getJumpHostsJSON()).append(",");
		b.append("Rows:").append(getRows()).append(",");
		b.append("Cols:").append(getCols()).append(",");
		b.append("Encoding:").append(getEncoding()).append(",");
		b.append("BackspaceMode:").append(getBackspaceMode()).append(",");
		b.append("StartupCommand:").append(getStartupCommand()).append(",");
		b.append("TimeoutSec:").append(getTimeoutSec()).append(",");
		b.append("SSHKeepAlive:").append(getSSHKeepAlive()).append(",");
		b.append("OTPEnabled:").append(getOTPEnabled()).append(",");
		b.append("OTPSecret:").append(getOTPSecret()).append(",");
		b.append("OTPPrompt:").append(getOTPPrompt()).append(",");
		b.append("KnownHostPublicKey:").append(getKnownHostPublicKey()).append(",");
		b.append("NextTerminalBaseURL:").append(getNextTerminalBaseURL()).append(",");
		b.append("NextTerminalAPIToken:").append(getNextTerminalAPIToken()).append(",");
		b.append("NextTerminalAssetID:").append(getNextTerminalAssetID()).append(",");
		b.append("NextTerminalProxyURL:").append(getNextTerminalProxyURL()).append(",");
		b.append("NextTerminalProxyToken:").append(getNextTerminalProxyToken()).append(",");
		b.append("NextTerminalBasicAuthEnabled:").append(getNextTerminalBasicAuthEnabled()).append(",");
		b.append("NextTerminalBasicAuthUsername:").append(getNextTerminalBasicAuthUsername()).append(",");
		b.append("NextTerminalBasicAuthPassword:").append(getNextTerminalBasicAuthPassword()).append(",");
		b.append("NextTerminalInsecureSkipVerify:").append(getNextTerminalInsecureSkipVerify()).append(",");
		b.append("NextTerminalMTLSEnabled:").append(getNextTerminalMTLSEnabled()).append(",");
		b.append("NextTerminalMTLSP12Data:").append(getNextTerminalMTLSP12Data()).append(",");
		b.append("NextTerminalMTLSP12Password:").append(getNextTerminalMTLSP12Password()).append(",");
		b.append("NextTerminalUpstreamProxyEnabled:").append(getNextTerminalUpstreamProxyEnabled()).append(",");
		b.append("NextTerminalUpstreamProxyType:").append(getNextTerminalUpstreamProxyType()).append(",");
		b.append("NextTerminalUpstreamProxyAddress:").append(getNextTerminalUpstreamProxyAddress()).append(",");
		b.append("NextTerminalUpstreamProxyPort:").append(getNextTerminalUpstreamProxyPort()).append(",");
		b.append("NextTerminalUpstreamProxyUsername:").append(getNextTerminalUpstreamProxyUsername()).append(",");
		b.append("NextTerminalUpstreamProxyPassword:").append(getNextTerminalUpstreamProxyPassword()).append(",");
		b.append("NextTerminalCustomHeadersJSON:").append(getNextTerminalCustomHeadersJSON()).append(",");
		b.append("}");
		return b.toString();
	}
	
	/**
	 * No Java field backs any property: each getter and setter below is a native call for this
	 * object, so values live on the native side and a setter's effect shows up in equals, hashCode
	 * and toString on their next call.
	 */
	public final native boolean getRestrictedShell();
	public final native void setRestrictedShell(boolean v);
	
	public final native String getProtocol();
	public final native void setProtocol(String v);
	
	public final native String getHostID();
	public final native void setHostID(String v);
	
	public final native String getHost();
	public final native void setHost(String v);
	
	/**
	 * Port and the other numeric properties (ProxyPort, Rows, Cols, TimeoutSec,
	 * NextTerminalUpstreamProxyPort) are Java long, and the Java side passes the value through as
	 * given, so a number such as 70000 reaches native code unchanged.
	 */
	public final native long getPort();
	public final native void setPort(long v);
	
	public final native String getUsername();
	public final native void setUsername(String v);
	
	public final native boolean getPasswordAuth();
	public final native void setPasswordAuth(boolean v);
	
	public final native String getPassword();
	public final native void setPassword(String v);
	
	public final native String getConnectionRequestID();
	public final native void setConnectionRequestID(String v);
	
	public final native String getPrivateKey();
	public final native void setPrivateKey(String v);
	
	public final native String getPassphrase();
	public final native void setPassphrase(String v);
	
	public final native String getProxyType();
	public final native void setProxyType(String v);
	
	public final native String getProxyAddress();
	public final native void setProxyAddress(String v);
	
	public final native long getProxyPort();
	public final native void setProxyPort(long v);
	
	public final native String getProxyUsername();
	public final native void setProxyUsername(String v);
	
	public final native String getProxyPassword();
	public final native void setProxyPassword(String v);
	
	/**
	 * Held as an opaque String: the Java side neither parses nor validates it, and equals compares
	 * it character for character, so the same content with different spacing counts as a different
	 * Config.
	 */
	public final native String getJumpHostsJSON();
	public final native void setJumpHostsJSON(String v);
	
	public final native long getRows();
	public final native void setRows(long v);
	
	public final native long getCols();
	public final native void setCols(long v);
	
	public final native String getEncoding();
	public final native void setEncoding(String v);
	
	public final native String getBackspaceMode();
	public final native void setBackspaceMode(String v);
	
	public final native String getStartupCommand();
	public final native void setStartupCommand(String v);
	
	public final native long getTimeoutSec();
	public final native void setTimeoutSec(long v);
	
	public final native boolean getSSHKeepAlive();
	public final native void setSSHKeepAlive(boolean v);
	
	public final native boolean getOTPEnabled();
	public final native void setOTPEnabled(boolean v);
	
	public final native String getOTPSecret();
	public final native void setOTPSecret(String v);
	
	public final native String getOTPPrompt();
	public final native void setOTPPrompt(String v);
	
	public final native String getKnownHostPublicKey();
	public final native void setKnownHostPublicKey(String v);
	
	public final native String getNextTerminalBaseURL();
	public final native void setNextTerminalBaseURL(String v);
	
	public final native String getNextTerminalAPIToken();
	public final native void setNextTerminalAPIToken(String v);
	
	public final native String getNextTerminalAssetID();
	public final native void setNextTerminalAssetID(String v);
	
	public final native String getNextTerminalProxyURL();
	public final native void setNextTerminalProxyURL(String v);
	
	public final native String getNextTerminalProxyToken();
	public final native void setNextTerminalProxyToken(String v);
	
	public final native boolean getNextTerminalBasicAuthEnabled();
	public final native void setNextTerminalBasicAuthEnabled(boolean v);
	
	public final native String getNextTerminalBasicAuthUsername();
	public final native void setNextTerminalBasicAuthUsername(String v);
	
	public final native String getNextTerminalBasicAuthPassword();
	public final native void setNextTerminalBasicAuthPassword(String v);
	
	public final native boolean getNextTerminalInsecureSkipVerify();
	public final native void setNextTerminalInsecureSkipVerify(boolean v);
	
	public final native boolean getNextTerminalMTLSEnabled();
	public final native void setNextTerminalMTLSEnabled(boolean v);
	
	/**
	 * Carried as a String rather than a byte array, so equals and hashCode apply String semantics
	 * to it.
	 */
	public final native String getNextTerminalMTLSP12Data();
	public final native void setNextTerminalMTLSP12Data(String v);
	
	public final native String getNextTerminalMTLSP12Password();
	public final native void setNextTerminalMTLSP12Password(String v);
	
	public final native boolean getNextTerminalUpstreamProxyEnabled();
	public final native void setNextTerminalUpstreamProxyEnabled(boolean v);
	
	public final native String getNextTerminalUpstreamProxyType();
	public final native void setNextTerminalUpstreamProxyType(String v);
	
	public final native String getNextTerminalUpstreamProxyAddress();
	public final native void setNextTerminalUpstreamProxyAddress(String v);
	
	public final native long getNextTerminalUpstreamProxyPort();
	public final native void setNextTerminalUpstreamProxyPort(long v);
	
	public final native String getNextTerminalUpstreamProxyUsername();
	public final native void setNextTerminalUpstreamProxyUsername(String v);
	
	public final native String getNextTerminalUpstreamProxyPassword();
	public final native void setNextTerminalUpstreamProxyPassword(String v);
	
	/**
	 * Last property: it closes the lists in equals, hashCode and toString, so a property added
	 * after it needs a native getter and setter pair here and an entry appended to all three of
	 * those methods.
	 */
	public final native String getNextTerminalCustomHeadersJSON();
	public final native void setNextTerminalCustomHeadersJSON(String v);
	
}
