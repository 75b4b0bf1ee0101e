/*
 * Wraps one incoming MIDI message as an immutable event, tagged with the source device, a
 * caller-supplied microsecond timestamp and the wall-clock instant of construction. The
 * constructor copies the raw bytes and classifies the message once. Every accessor decodes from
 * that byte copy and the stored type, returning -1 (or null for the note name) when the field does
 * not apply.
 */
package com.js.base.midi;

import java.time.Instant;
import java.util.Objects;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;

public final class MidiInputEvent {
    private final MidiInputDevice device;
    private final byte[] message;
    private final long timestampMicroseconds;
    private final Instant receivedAt;
    private final MidiMessageType type;

    public MidiInputEvent(MidiInputDevice device, MidiMessage message, long timestampMicroseconds) {
        this.device = Objects.requireNonNull(device, "device");
        // Cloning keeps this event's bytes fixed even if the caller later reuses or changes its
        // array.
        this.message = Objects.requireNonNull(message, "message").getMessage().clone();
        this.timestampMicroseconds = timestampMicroseconds;
        this.receivedAt = Instant.now();
        // Must run after the message field is assigned, because classify reads the status byte
        // through getStatus.
        this.type = classify(message instanceof MetaMessage);
    }

    private MidiMessageType classify(boolean meta) {
        // Meta is decided first: a meta message's 0xFF status byte would otherwise fall into
        // SYSTEM_REALTIME below.
        if (meta) {
            return MidiMessageType.META;
        }

        int status = getStatus();
        // Channel messages keep their kind in the high nibble, e.g. 0x93 & 0xF0 = 0x90 gives
        // NOTE_ON. An empty message (-1) or a bare data byte below 0x80 reaches UNKNOWN.
        if (status >= 0x80 && status < 0xF0) {
            return switch (status & 0xF0) {
                case 0x80 -> MidiMessageType.NOTE_OFF;
                case 0x90 -> MidiMessageType.NOTE_ON;
                case 0xA0 -> MidiMessageType.POLY_PRESSURE;
                case 0xB0 -> MidiMessageType.CONTROL_CHANGE;
                case 0xC0 -> MidiMessageType.PROGRAM_CHANGE;
                case 0xD0 -> MidiMessageType.CHANNEL_PRESSURE;
                case 0xE0 -> MidiMessageType.PITCH_BEND;
                default -> MidiMessageType.UNKNOWN;
            };
        }

        if (status == 0xF0 || status == 0xF7) {
            return MidiMessageType.SYSTEM_EXCLUSIVE;
        }
        if (status >= 0xF8) {
            return MidiMessageType.SYSTEM_REALTIME;
        }
        // Only 0xF1..0xF6 reach here, since 0xF0, 0xF7 and 0xF8 and above are caught earlier.
        if (status >= 0xF1) {
            return MidiMessageType.SYSTEM_COMMON;
        }
        return MidiMessageType.UNKNOWN;
    }

    public MidiInputDevice getDevice() {
        return this.device;
    }

    public MidiMessageType getType() {
        return this.type;
    }

    public byte[] getRawMessage() {
        return this.message.clone();
    }

    public int getStatus() {
        // Masking turns the signed byte into 0..255, so byte -112 reads as 0x90 (144).
        return this.message.length == 0 ? -1 : this.message[0] & 0xFF;
    }

    public int getChannel() {
        // For channel messages the low nibble is the zero-based channel, e.g. 0x93 gives 3.
        return this.type != MidiMessageType.META && this.getStatus() >= 0x80 && this.getStatus() < 0xF0
                ? this.getStatus() & 0x0F
                : -1;
    }

    public int getData1() {
        return this.message.length > 1 ? this.message[1] & 0xFF : -1;
    }

    public int getData2() {
        return this.message.length > 2 ? this.message[2] & 0xFF : -1;
    }

    public int getNoteNumber() {
        return this.type == MidiMessageType.NOTE_ON
                || this.type == MidiMessageType.NOTE_OFF
                || this.type == MidiMessageType.POLY_PRESSURE ? this.getData1() : -1;
    }

    public String getNoteName() {
        int key = this.getNoteNumber();
        if (key < 0 || key > 127) {
            return null;
        }

        MidiNote note = new MidiNote(key);
        return note.getNoteName() + note.getOctave();
    }

    public int getVelocity() {
        return this.type == MidiMessageType.NOTE_ON || this.type == MidiMessageType.NOTE_OFF
                ? this.getData2()
                : -1;
    }

    public boolean isNoteOn() {
        return this.type == MidiMessageType.NOTE_ON && this.getVelocity() > 0;
    }

    public boolean isNoteOff() {
        // A NOTE_ON with velocity 0 counts as a note-off, so callers get the same answer for both
        // encodings.
        return this.type == MidiMessageType.NOTE_OFF
                || this.type == MidiMessageType.NOTE_ON && this.getVelocity() == 0;
    }

    public int getControllerNumber() {
        return this.type == MidiMessageType.CONTROL_CHANGE ? this.getData1() : -1;
    }

    public int getControllerValue() {
        return this.type == MidiMessageType.CONTROL_CHANGE ? this.getData2() : -1;
    }

    public int getProgramNumber() {
        return this.type == MidiMessageType.PROGRAM_CHANGE ? this.getData1() : -1;
    }

    public int getPitchBendValue() {
        if (this.type != MidiMessageType.PITCH_BEND || this.getData1() < 0 || this.getData2() < 0) {
            return -1;
        }
        // Joins two 7-bit data bytes into a 14-bit value with data2 as the high part: data1=0x00,
        // data2=0x40 gives 0x2000 = 8192, within 0..16383.
        return (this.getData2() << 7) | this.getData1();
    }

    public long getTimestampMicroseconds() {
        return this.timestampMicroseconds;
    }

    public Instant getReceivedAt() {
        return this.receivedAt;
    }

    @Override
    public String toString() {
        // Prints -1 for any channel or data byte the message lacks.
        return this.device.getName()
                + ": "
                + this.type
                + " channel=" + this.getChannel()
                + " data1=" + this.getData1()
                + " data2=" + this.getData2();
    }
}
