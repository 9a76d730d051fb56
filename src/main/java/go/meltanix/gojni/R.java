package go.meltanix.gojni;

@SuppressWarnings("unused")
public final class R {
	private R() {} // Prevent instantiation.
 }
