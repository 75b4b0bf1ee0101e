/*
 * Tests MidiFile on files written into a temp folder by write, which builds a four-track song with
 * a tempo change, or a format 0 song whose tracks share one. The tests cover reading file info and
 * lengths, the text dump, search by track name, conversion in formats 1 and 0 under option flags,
 * and MidiNote naming and equality. Each conversion runs on a freshly written file, since convert
 * renames the file or writes new files beside it.
 */
package com.js.base.midi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.sound.midi.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MidiFileTest {
    @TempDir
    Path dir;

    /** Tempo 500000 at tick 0, 250000 at tick 960 (1 s); the last event at tick 2400 (1.75 s). */
    private String write(String name, int type) throws Exception {
        // At 480 ticks per quarter, the 1440 ticks after the change at tick 960 are three quarters
        // of 0.25 s each, which makes up the last 0.75 s.
        Sequence seq = new Sequence(Sequence.PPQ, 480);
        Track[] t = new Track[4];
        for (int i = 0; i < t.length; i++) {
            // In format 0 all four handles point to the one created track, so every event lands in
            // that single track.
            t[i] = (type == 0 && i > 0) ? t[0] : seq.createTrack();
        }
        // Meta type 0x51 sets the tempo; the bytes form 0x07A120 = 500000 here and 0x03D090 =
        // 250000 in the next event.
        add(t[0], 0, new MetaMessage(0x51, new byte[]{7, (byte) 0xA1, 0x20}, 3));
        add(t[0], 960, new MetaMessage(0x51, new byte[]{3, (byte) 0xD0, (byte) 0x90}, 3));
        add(t[1], 0, new MetaMessage(0x03, "Lead Guitar".getBytes(), 11));
        // Meta type 0x20 is a MIDI channel prefix, here for channel 0.
        add(t[1], 0, new MetaMessage(0x20, new byte[]{0}, 1));
        add(t[1], 1920, new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100));
        add(t[1], 2400, new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0));
        // A track with only a name and no notes, used to check that empty tracks are dropped.
        add(t[2], 0, new MetaMessage(0x03, "Empty".getBytes(), 5));
        add(t[3], 0, new ShortMessage(ShortMessage.NOTE_ON, 1, 40, 90));
        add(t[3], 24, new ShortMessage(ShortMessage.NOTE_ON, 1, 60, 90));
        File file = dir.resolve(name).toFile();
        MidiSystem.write(seq, type, file);
        return file.getPath();
    }

    private static void add(Track track, long tick, MidiMessage message) {
        track.add(new MidiEvent(message, tick));
    }

    /**
     * Lists meta types in event order, including the 0x2F end-of-track event that Java adds to
     * every track.
     */
    private static List<Integer> metaTypes(Track track) {
        return java.util.stream.IntStream.range(0, track.size()).mapToObj(i -> track.get(i).getMessage())
                .filter(m -> m instanceof MetaMessage).map(m -> ((MetaMessage) m).getType()).toList();
    }

    @Test
    void readInfo() throws Exception {
        MidiFile midi = new MidiFile(write("song.mid", 1));
        assertTrue(midi.readInfo());
        assertEquals(1, midi.getFormat());
        // The length string drops the fraction, so 1.75 s shows as "00:01" while secondsCeil is 2.
        assertEquals("00:01", midi.getTotalLengthStr());
        MidiFile.TimeData length = midi.getTotalLength();
        assertEquals(1750, length.milliseconds);
        assertEquals(2, length.secondsCeil);
        // 0.75 s at 22050 Hz is 16537.5 frames, rounded up
        assertEquals(22050 + 16538, midi.getTotalNrOfFrames(22050));
        // Real seconds are frames divided by the rate; 38588 / 22050 is just above 1.75 s because
        // the frame count was rounded up.
        assertEquals(38588 / 22050d, midi.getRealSeconds(22050), 1e-12);
        // notes used: each key once, lowest octave first
        assertEquals(List.of(40, 60), midi.getNoteList().stream().map(MidiNote::getKey).toList());
        // A missing file makes readInfo return false rather than throw.
        assertFalse(new MidiFile(dir.resolve("none.mid").toString()).readInfo());
    }

    @Test
    void dumpTimesFollowTempoChanges() throws Exception {
        String text = new MidiFile(write("song.mid", 1)).getAsText();
        // Dump lines end in "\n\r", and each header value is preceded by its hex form: 0x01E0 =
        // 480.
        assertTrue(text.contains("0001 Format: 1\n\r0004 NrOfTracks: 4\n\r01E0 TickDiv: 480 metrical\n\r"), text);
        // Data bytes print as signed Java bytes (0xD0 = -48, 0x90 = -112), and 60000000 / 250000
        // gives 240 BPM.
        assertTrue(text.contains("0x51 TEMPO => 3 -48 -112 (250000.0 / 240.0 BPM)\n\r"), text);
        // Tick 1920 is 1 s to tick 960 plus 960 ticks at 0.25 s per 480, so 1.5 s: the dump
        // follows the tempo change.
        assertTrue(text.contains("    1920 (00:01.500) 0x90 Ch0 NOTE ON => note 60 velocity 100\n\r"), text);
        // At 500000 µs per 480 ticks, tick 24 is 25 ms, so tempo events from track 0 also time the
        // notes of track 3.
        assertTrue(text.contains("    24 (00:00.025) 0x90 Ch1 NOTE ON => note 60 velocity 90\n\r"), text);

        Sequence seq = new Sequence(Sequence.PPQ, 480);
        // A sequence number meta event whose two bytes 0 and 7 read as 7.
        add(seq.createTrack(), 0, new MetaMessage(0x00, new byte[]{0, 7}, 2));
        add(seq.getTracks()[0], 0, new MetaMessage(0x7F, new byte[]{0, 0, 0x41}, 3));
        MidiSystem.write(seq, 0, dir.resolve("meta.mid").toFile());
        text = new MidiFile(dir.resolve("meta.mid").toString()).getAsText();
        assertTrue(text.contains("0x0 SEQUENCE NUMBER => 7\n\r"), text);
        assertTrue(text.contains("0x7f SEQUENCER SPECIFIC EVENT => 0 0 65\n\r"), text);
    }

    @Test
    void searchForTrack() throws Exception {
        MidiFile midi = new MidiFile(write("song.mid", 1));
        // With true the whole track name must match, ignoring case; with false a part of the name
        // is enough, also ignoring case.
        assertTrue(midi.searchForTrack("lead GUITAR", true));
        assertFalse(midi.searchForTrack("Guitar", true));
        assertTrue(midi.searchForTrack("GUITAR", false));
        assertFalse(midi.searchForTrack("Drums", false));
    }

    @Test
    void convertFormat1() throws Exception {
        String path = write("song.mid", 1);
        byte[] original = Files.readAllBytes(Path.of(path));
        ConvertOptions options = new ConvertOptions();
        options.setKeepOriginalFile(true);
        options.setIgnoreEmptyTracks(true);
        options.setIgnoreChannelPrefix(true);
        // With keepOriginal the source is kept as "<name> ORIGINAL.mid" and the converted song
        // replaces it at its own path.
        assertTrue(new MidiFile(path).convert(options));
        assertArrayEquals(original, Files.readAllBytes(dir.resolve("song ORIGINAL.mid")));
        Track[] tracks = MidiSystem.getSequence(new File(path)).getTracks();
        // The name-only track is dropped, so four tracks become three.
        assertEquals(3, tracks.length);
        assertEquals(List.of(0x51, 0x51, 0x2F), metaTypes(tracks[0]));
        // The channel prefix 0x20 is removed while the track name stays.
        assertEquals(List.of(0x03, 0x2F), metaTypes(tracks[1]));
        // The former fourth track: its two notes plus end of track.
        assertEquals(3, tracks[2].size());

        // an upper-case extension is replaced, a ".mid" inside a folder name is not
        Files.createDirectories(dir.resolve("live.mid.files"));
        path = write("live.mid.files/LOOP.MID", 1);
        original = Files.readAllBytes(Path.of(path));
        assertTrue(new MidiFile(path).convert(options));
        assertArrayEquals(original, Files.readAllBytes(dir.resolve("live.mid.files/LOOP ORIGINAL.mid")));
        assertEquals(3, MidiSystem.getSequence(new File(path)).getTracks().length);

        // another extension keeps its original beside it too
        path = write("song.midi", 1);
        original = Files.readAllBytes(Path.of(path));
        assertTrue(new MidiFile(path).convert(options));
        // An extension other than .mid is kept, and " ORIGINAL.mid" is appended after it.
        assertArrayEquals(original, Files.readAllBytes(dir.resolve("song.midi ORIGINAL.mid")));

        // a first track without tempo events is kept once
        Sequence plain = new Sequence(Sequence.PPQ, 480);
        add(plain.createTrack(), 0, new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100));
        add(plain.createTrack(), 0, new ShortMessage(ShortMessage.NOTE_ON, 1, 62, 100));
        MidiSystem.write(plain, 1, new File(path));
        // Default options; the two tracks stay two, so the first track is not split off or
        // duplicated.
        assertTrue(new MidiFile(path).convert(new ConvertOptions()));
        assertEquals(2, MidiSystem.getSequence(new File(path)).getTracks().length);
    }

    @Test
    void convertFormat0() throws Exception {
        String path = write("song.mid", 0);
        byte[] original = Files.readAllBytes(Path.of(path));
        ConvertOptions options = new ConvertOptions();
        options.setKeepOriginalFile(true);
        // For format 0 the source is left unchanged, and the result goes to "<name> CONV.mid",
        // itself format 0.
        assertTrue(new MidiFile(path).convert(options));
        assertArrayEquals(original, Files.readAllBytes(Path.of(path)));
        File conv = dir.resolve("song CONV.mid").toFile();
        assertEquals(0, MidiSystem.getMidiFileFormat(conv).getType());
        // Ten events: the nine added by write plus end of track, so none is removed with these
        // options.
        assertEquals(10, MidiSystem.getSequence(conv).getTracks()[0].size());

        path = write("TAKE.MID", 0);
        original = Files.readAllBytes(Path.of(path));
        assertTrue(new MidiFile(path).convert(options));
        assertArrayEquals(original, Files.readAllBytes(Path.of(path)));
        assertEquals(0, MidiSystem.getMidiFileFormat(dir.resolve("TAKE CONV.mid").toFile()).getType());
        assertTrue(new MidiFile(write("take.midi", 0)).convert(options));
        assertEquals(0, MidiSystem.getMidiFileFormat(dir.resolve("take.midi CONV.mid").toFile()).getType());
    }

    @Test
    void noteNames() {
        MidiNote c = new MidiNote(60);
        // Key 60 is C in octave 3, so the octave is key / 12 - 2; key 11 gives 0 - 2 = -2.
        assertEquals("C", c.getNoteName());
        assertEquals(3, c.getOctave());
        assertEquals(-2, new MidiNote(11).getOctave());
        assertEquals(c, new MidiNote(60));
        assertNotEquals(c, new MidiNote(72));
        // Equal notes also have equal hash codes, so a set keeps one of them.
        assertEquals(Set.of(c), new HashSet<>(List.of(c, new MidiNote(60))));
    }
}
