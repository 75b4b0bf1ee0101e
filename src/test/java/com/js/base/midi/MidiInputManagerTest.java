/*
 * Tests MidiInputManager through listeners that record status and input events in copy-on-write
 * lists, which can be appended to from any thread. One test sends a note into a device named
 * "Virtual MIDI Cable", so that device must exist on the host; the other opens an unknown id and
 * expects an exception and an ERROR status.
 */
package com.js.base.midi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.ShortMessage;

import org.junit.jupiter.api.Test;

import com.js.base.midi.MidiInputStatusEvent.Status;

class MidiInputManagerTest {
    private final List<Status> statuses = new CopyOnWriteArrayList<>();
    private final List<MidiInputEvent> events = new CopyOnWriteArrayList<>();

    @Test
    void deliversNotesSentIntoTheCable() throws Exception {
        try (var manager = new MidiInputManager()) {
            manager.addStatusListener(event -> statuses.add(event.getStatus()));
            manager.addInputListener(events::add);
            var cable = manager.getInputDevices().stream()
                    .filter(device -> device.getName().equals("Virtual MIDI Cable")).findFirst().orElseThrow();
            manager.openInput(cable.getId());
            // The manager's device id is not a Java Sound device info, so the cable's receiver is
            // found by matching its name.
            var info = Arrays.stream(MidiSystem.getMidiDeviceInfo())
                    .filter(i -> i.getName().equals(cable.getName())).findFirst().orElseThrow();
            try (var input = MidiSystem.getMidiDevice(info).getReceiver()) {
                // Note on, channel 2, key 60, velocity 100; a timestamp of -1 means the message
                // carries no time.
                input.send(new ShortMessage(ShortMessage.NOTE_ON, 2, 60, 100), -1);
            }
            // Closing before the checks makes sure CLOSED is recorded; closing the manager
            // afterwards must not add another status.
            manager.closeInput();
        }
        assertEquals(1, events.size());
        assertEquals(MidiMessageType.NOTE_ON, events.get(0).getType());
        assertEquals(2, events.get(0).getChannel());
        assertEquals("C3", events.get(0).getNoteName());
        assertEquals(List.of(Status.OPENED, Status.CLOSED), statuses);
    }

    @Test
    void openingAMissingInputFails() {
        try (var manager = new MidiInputManager()) {
            manager.addStatusListener(event -> statuses.add(event.getStatus()));
            assertThrows(MidiUnavailableException.class, () -> manager.openInput("midi:missing:1"));
        }
        // The failed open reports exactly one ERROR and no OPENED.
        assertEquals(List.of(Status.ERROR), statuses);
    }
}
