/*
 * Callback interface invoked for each MIDI message delivered from the open input.
 */
package com.js.base.midi;

@FunctionalInterface
public interface MidiInputListener {
	void onMidiMessage(MidiInputEvent event);
}
