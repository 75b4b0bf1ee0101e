/*
 * Callback for OPENED, CLOSED and ERROR events from the input manager.
 */
package com.js.base.midi;

@FunctionalInterface
public interface MidiInputStatusListener {
	void onMidiInputStatus(MidiInputStatusEvent event);
}
