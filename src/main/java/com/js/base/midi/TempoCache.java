/*
 * Collects every set-tempo meta event from all tracks of a sequence into two parallel arrays
 * sorted by ascending tick, with an entry at tick 0 so any tick has a tempo in force.
 */
package com.js.base.midi;

import com.js.base.Constants;

import java.util.TreeMap;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;

/** The tempo changes of a sequence in tick order, with the last position looked up. */
class TempoCache {
    private static final int DEFAULT_TEMPO = 500000; // microseconds per quarter note

    long[] ticks;
    int[] tempos;
    int snapshotIndex = 0;
    long snapshotMicro = 0;

    TempoCache(Sequence seq) {
        TreeMap<Long, Integer> changes = new TreeMap<>();
        // A tempo event at tick 0 in the file replaces this default, because put overwrites an
        // existing key; at a shared tick the track read last wins.
        changes.put(0L, DEFAULT_TEMPO);
        for (Track track : seq.getTracks()) {
            for (int i = 0; i < track.size(); i++) {
                MidiEvent event = track.get(i);
                if (event.getMessage() instanceof MetaMessage m && m.getType() == Constants.MM_SET_TEMPO && m.getData().length >= 3) {
                    byte[] data = m.getData();
                    // The three data bytes form one big-endian 24-bit value: bytes 07 A1 20 give
                    // 0x07A120 = 500000.
                    changes.put(event.getTick(), ((data[0] & 0xff) << 16) | ((data[1] & 0xff) << 8) | (data[2] & 0xff));
                }
            }
        }
        ticks = new long[changes.size()];
        tempos = new int[changes.size()];
        int i = 0;
        for (var change : changes.entrySet()) {
            ticks[i] = change.getKey();
            tempos[i++] = change.getValue();
        }
    }
}
