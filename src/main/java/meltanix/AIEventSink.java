/*
 * Callback receiving one event at a time as a name string plus a data string.
 */
package meltanix;

public interface AIEventSink {
	void onAIEvent(String event, String data);
}
