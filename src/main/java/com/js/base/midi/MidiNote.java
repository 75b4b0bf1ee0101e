/*
 * Wraps a MIDI key number, comparing and hashing by that number alone.
 */
package com.js.base.midi;

import com.js.base.Constants;

public class MidiNote {
	private int key;

	public MidiNote(int key) {
		this.key = key;
	}

	@Override
	public boolean equals(Object obj) {
		boolean retVal = false;
		if (obj instanceof MidiNote) {
			MidiNote note = (MidiNote)obj;
			retVal = note.key == key;
		}
		return retVal;
	}

	@Override
	public int hashCode() {
		return key;
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public int getNote() {
		// Position 0 to 11 within the octave; for example key 61 gives 1.
		return key % 12;
	}

	public int getOctave() {
		// Shifted down by two, so key 60 gives 60/12-2 = 3 and key 0 gives -2.
		return (key / 12) - 2;
	}

	public String getNoteName() {
		// Indexes SM_NOTE_NAMES with getNote().
		return Constants.SM_NOTE_NAMES[getNote()];
	}
}
