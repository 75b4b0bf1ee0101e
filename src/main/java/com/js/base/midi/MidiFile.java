package com.js.base.midi;

import com.js.base.Constants;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiFileFormat;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Wraps one MIDI file on disk by path. Each reading method reopens the file, so results reflect
 * its current contents. getAsText also overwrites the tempo, BPM, SMPTE offset, time signature and
 * key signature fields with the last such events it meets.
 */
public class MidiFile {
    /**
     * Orders notes by octave only, so notes in the same octave compare equal. Collections.sort is
     * stable, so those keep the order in which readInfo first saw them.
     */
    private class MidiNoteComparator implements Comparator<MidiNote> {
        @Override
        public int compare(MidiNote midiNote1, MidiNote midiNote2) {
            if (midiNote1.getOctave() < midiNote2.getOctave()) {
                return -1;
            }
            if (midiNote1.getOctave() > midiNote2.getOctave()) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Each field holds the whole length in that unit, not a component. For example, 3,723,500 ms
     * gives hours 1, minutes 62, seconds 3723, milliseconds 3723500 and secondsCeil 3724.
     */
    public class TimeData {
        public long hours;
        public long minutes;
        public long seconds;
        public long milliseconds;
        public long secondsCeil;
    }

    private final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    private final String SPACE = " ";
    private final String TAB = "    ";

    private String fileName;
    private float tempo = 0; // microseconds (24 bit)
    private float bpm = 0;
    private long lengthMicroseconds = 0;
    private SMPTEOffset smpteOffset;
    private TimeSignature timeSignature;
    private KeySignature keySignature;
    private ArrayList<MidiNote> noteList;

    private boolean converted = false;
    private int format;
    private File file;
    private boolean isValid = false;

    public MidiFile(String fileName) {
        this.fileName = fileName;
        this.smpteOffset = new SMPTEOffset();
        this.timeSignature = new TimeSignature();
        this.keySignature = new KeySignature();
        this.noteList = new ArrayList<>();
    }

    public ArrayList<MidiNote> getNoteList() {
        return this.noteList;
    }

    public String getTotalLengthStr() {
        return getDateFromMicroseconds(this.lengthMicroseconds, false);
    }

    public TimeData getTotalLength() {
        // Microseconds are truncated to whole milliseconds first, so secondsCeil rounds up from
        // that truncated value.
        long ms = TimeUnit.MILLISECONDS.convert(this.lengthMicroseconds, TimeUnit.MICROSECONDS);
        TimeData data = new TimeData();
        data.hours = TimeUnit.MILLISECONDS.toHours(ms);
        data.minutes = TimeUnit.MILLISECONDS.toMinutes(ms);
        data.seconds = TimeUnit.MILLISECONDS.toSeconds(ms);
        data.milliseconds = TimeUnit.MILLISECONDS.toMillis(ms);
        data.secondsCeil = (long) Math.ceil(data.milliseconds / 1000d);
        return data;
    }

    public String getFileName() {
        return this.fileName;
    }

    public boolean getConverted() {
        return this.converted;
    }

    /**
     * Produces two uppercase hex digits per byte plus one trailing space, e.g. {0x4D, 0x54} gives
     * "4D54 ". Callers append their label directly after that space.
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[(bytes.length * 2)];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops negative bytes from sign-extending into an out-of-range
            // index.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars) + this.SPACE;
    }

    public int getFormat() {
        return this.format;
    }

    /**
     * pos counts bits from the most significant bit of data[0]: pos 0 is bit 7 of the first byte
     * and pos 8 is bit 7 of the second. For 0x81, both pos 0 and pos 7 return 1.
     */
    private int getBit(byte[] data, int pos) {
        int posByte = pos / 8;
        int posBit = pos % 8;
        byte valByte = data[posByte];
        return valByte >> (8 - (posBit + 1)) & 0x0001;
    }

    private String getTickTimeStr(long tick, Sequence seq) {
        // No cache is passed, so tick2microsecond builds a new TempoCache on every call.
        long length = tick2microsecond(seq, tick, null);
        return getDateFromMicroseconds(length, true);
    }

    /**
     * Formats a duration, not a clock time. 83,456,000 µs gives "01:23.456" with milliseconds and
     * "01:23" without. Hours appear only from one hour up, and sub-millisecond remainders are
     * dropped.
     */
    private String getDateFromMicroseconds(long micsec, boolean includeMs) {
        long ms = TimeUnit.MILLISECONDS.convert(micsec, TimeUnit.MICROSECONDS);
        long hours = TimeUnit.MILLISECONDS.toHours(ms);
        String format = "mm:ss";
        if (hours > 0) {
            format = "HH:mm:ss";
        }
        if (includeMs) {
            format += ".SSS";
        }
        Date date = new Date();
        date.setTime(ms);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // the value is a duration, so it must not be shifted by the local time zone
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * Rereads the file and returns true on the first track-name meta event that matches; a null
     * keyword never matches. wholeWord means the whole name equals the keyword ignoring case.
     * Otherwise it is a case-insensitive substring match, lower-cased with Locale.ROOT so the
     * result does not depend on the default locale. Names are decoded with the platform default
     * charset.
     */
    public boolean searchForTrack(String keyword, boolean wholeWord) throws InvalidMidiDataException, IOException {
        Sequence sequenceIn = MidiSystem.getSequence(new File(this.fileName));
        for (Track track : sequenceIn.getTracks()) {
            for (int i = 0; i < track.size(); i++) {
                MidiEvent event = track.get(i);
                MidiMessage message = event.getMessage();
                if (message instanceof MetaMessage) {
                    MetaMessage m = (MetaMessage) message;
                    switch (m.getType()) {
                        case Constants.MM_TRACK_NAME:
                            String trackName = new String(m.getData());
                            if (keyword != null) {
                                if (wholeWord && trackName.equalsIgnoreCase(keyword)) {
                                    return true;
                                } else if (!wholeWord && trackName.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))) {
                                    return true;
                                }
                            }
                            break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Dumps the header chunk from the raw bytes and every track's events as parsed by Java Sound,
     * one line per event. As a side effect, set-tempo, SMPTE offset, time signature and key
     * signature events overwrite the matching fields, so the last one in track order wins.
     */
    public String getAsText() throws InvalidMidiDataException, IOException {
        String res = "";

        Sequence sequenceIn = MidiSystem.getSequence(new File(this.fileName));
        InputStream is = new ByteArrayInputStream(Files.readAllBytes(Paths.get(this.fileName)));

        // The header is read by hand: a 4-byte chunk type, then a 4-byte big-endian length
        // (ByteBuffer's default order), then that many bytes. The first six of those hold the
        // format, the track count and the tick division.
        byte[] buffer = new byte[4];
        is.read(buffer);
        String chunkType = new String(buffer);
        res = res + bytesToHex(buffer) + chunkType + Constants.LINE_BREAK;

        buffer = new byte[4];
        is.read(buffer);
        ByteBuffer wrapped = ByteBuffer.wrap(buffer);
        int num = wrapped.getInt();
        res = res + bytesToHex(buffer) + "Chunklen: " + num + Constants.LINE_BREAK;

        // The buffer is sized by the declared length, and the code below needs at least 6 bytes of
        // it.
        buffer = new byte[num];
        is.read(buffer);

        // format
        wrapped = ByteBuffer.wrap(new byte[]{buffer[0], buffer[1]});
        res = res + bytesToHex(new byte[]{buffer[0], buffer[1]}) + "Format: " + wrapped.getShort() + Constants.LINE_BREAK;

        // number of tracks
        wrapped = ByteBuffer.wrap(new byte[]{buffer[2], buffer[3]});
        short NrOfTracks = wrapped.getShort();
        res = res + bytesToHex(new byte[]{buffer[2], buffer[3]}) + "NrOfTracks: " + NrOfTracks + Constants.LINE_BREAK;

        // tickdiv
        byte tickdivBytes[] = new byte[]{buffer[4], buffer[5]};
        // The top bit of the division selects the timing mode, but the full value is still printed
        // as a signed short, so a timecode division shows as negative. For example, 0x01E0 is
        // metrical with 480 ticks per quarter note.
        int timing = getBit(tickdivBytes, 0); // 0 = metrical, 1 = timecode
        String timingStr = (timing == 0) ? "metrical" : "timecode";
        wrapped = ByteBuffer.wrap(tickdivBytes);
        res = res + bytesToHex(tickdivBytes) + "TickDiv: " + wrapped.getShort() + " " + timingStr + Constants.LINE_BREAK;

        for (int t = 0; t < sequenceIn.getTracks().length; t++) {
            // The chunk ID text is fixed here rather than read from the file. Tracks are numbered
            // from 1.
            res = res + "4D54726B MTrk (" + (t + 1) + ")" + Constants.LINE_BREAK;
            Track track = sequenceIn.getTracks()[t];
            for (int i = 0; i < track.size(); i++) {
                MidiEvent event = track.get(i);
                // the tick is the event's timing: when in the MIDI file it happens.
                res = res + TAB + event.getTick() + " (" + getTickTimeStr(event.getTick(), sequenceIn) + ") ";
                MidiMessage message = event.getMessage();
                if (message instanceof ShortMessage) {
                    ShortMessage sm = (ShortMessage) message;
                    // command constants such as NOTE_ON = 0x90 and NOTE_OFF = 0x80 are defined in ShortMessage
                    res = res + "0x" + Integer.toHexString(sm.getCommand()) + " Ch" + sm.getChannel() + " ";
                    switch (sm.getCommand()) {
                        case ShortMessage.NOTE_ON -> res = res + "NOTE ON => note " + sm.getData1() + " velocity " + sm.getData2();
                        case ShortMessage.NOTE_OFF -> res = res + "NOTE OFF => note " + sm.getData1() + " velocity " + sm.getData2();
                        case ShortMessage.CONTROL_CHANGE -> res = res + "CONTROLLER => controller " + sm.getData1() + " value " + sm.getData2();
                        case ShortMessage.PITCH_BEND -> res = res + "PITCH BEND => lsb " + sm.getData1() + " msb " + sm.getData2();
                        case ShortMessage.PROGRAM_CHANGE -> res = res + "PROGAM CHANGE => program " + sm.getData1();
                        case ShortMessage.CHANNEL_PRESSURE -> res = res + "CHANNEL PRESSURE => pressure " + sm.getData1();
                        case ShortMessage.POLY_PRESSURE ->
                                res = res + "POLYPHONIC PRESSURE => note " + sm.getData1() + " pressure " + sm.getData2();
                        default -> res = res + "UNSUPPORTED";
                    }
                } else if (message instanceof MetaMessage) {
                    MetaMessage m = (MetaMessage) message;
                    byte[] data = m.getData();
                    res = res + "0x" + Integer.toHexString(m.getType()) + " ";
                    switch (m.getType()) {
                        case Constants.MM_SEQUENCE_NR:
                            // The sequence number is two big-endian data bytes: 0x00 0x05 gives 5.
                            res = res + "SEQUENCE NUMBER => " + (((data[0] & 0xff) << 8) | (data[1] & 0xff));
                            break;
                        case Constants.MM_TEXT:
                            res = res + "TEXT => " + new String(m.getData());
                            break;
                        case Constants.MM_COPYRIGHT:
                            res = res + "COPYRIGHT => " + new String(m.getData());
                            break;
                        case Constants.MM_TRACK_NAME:
                            res = res + "TRACK/SEQ NAME => " + new String(m.getData());
                            break;
                        case Constants.MM_INSTRUMENT_NAME:
                            res = res + "INSTRUMENT NAME => " + new String(m.getData());
                            break;
                        case Constants.MM_LYRIC:
                            res = res + "LYRIC => " + new String(m.getData());
                            break;
                        case Constants.MM_MARKER:
                            res = res + "MARKER => " + new String(m.getData());
                            break;
                        case Constants.MM_CUEPOINT:
                            res = res + "CUE POINT => " + new String(m.getData());
                            break;
                        case Constants.MM_PROGRAM_NAME:
                            res = res + "PROGRAM NAME => " + new String(m.getData());
                            break;
                        case Constants.MM_DEVICE_NAME:
                            res = res + "DEVICE_NAME => " + new String(m.getData());
                            break;
                        case Constants.MM_CHANNEL_PREFIX:
                            res = res + "CHANNEL PREFIX => " + m.getData()[0];
                            break;
                        case Constants.MM_MIDI_PORT:
                            res = res + "MIDI PORT => " + m.getData()[0];
                            break;
                        case Constants.MM_END_OF_TRACK:
                            res = res + "END OF TRACK";
                            break;
                        case Constants.MM_SET_TEMPO:
                            // Three big-endian bytes of microseconds per quarter note. 0x07 0xA1
                            // 0x20 is 500000, so bpm is 60,000,000 / 500,000 = 120. tempo is a
                            // float, so the division is not truncated, and a zero tempo gives
                            // Infinity.
                            this.tempo = ((data[0] & 0xff) << 16) | ((data[1] & 0xff) << 8) | (data[2] & 0xff);
                            this.bpm = 60000000 / this.tempo;
                            // The raw bytes are printed as signed Java bytes, so the example above
                            // prints "7 -95 32".
                            res = res + "TEMPO => " + data[0] + " " + data[1] + " " + data[2] + " (" + this.tempo + " / " + this.bpm + " BPM)";
                            break;
                        case Constants.MM_SMPTE_OFFSET:
                            // Bytes are stored signed as read, so values above 127 become
                            // negative.
                            this.smpteOffset.setHr(data[0]);
                            this.smpteOffset.setMn(data[1]);
                            this.smpteOffset.setSe(data[2]);
                            this.smpteOffset.setFr(data[3]);
                            this.smpteOffset.setFf(data[4]);
                            res = res + "SMTPE OFFSET => " +
                                    this.smpteOffset.getHr() + " " + this.smpteOffset.getMn() + " " + this.smpteOffset.getSe() + " " + this.smpteOffset.getFr() +
                                    " " + this.smpteOffset.getFf();
                            break;
                        case Constants.MM_TIME_SIGNATURE:
                            // time signature: (nn, dd, cc, bb) corresponding to the numerator, the denominator, a metronome click, and the number of 32nd notes to the beat.
                            this.timeSignature.setNn(data[0]);
                            // dd is a power-of-two exponent: 2 means a quarter-note denominator
                            // and 3 an eighth.
                            this.timeSignature.setDd(data[1]);
                            this.timeSignature.setCc(data[2]);
                            this.timeSignature.setBb(data[3]);
                            res = res + "TIME SIGNATURE => " +
                                    this.timeSignature.getNn() + " " + this.timeSignature.getDd() + " " + this.timeSignature.getCc() + " " + this.timeSignature.getBb();
                            break;
                        case Constants.MM_KEY_SIGNATURE:
                            // The signed byte keeps sf negative for flats; 0xFD is stored as -3,
                            // meaning three flats.
                            this.keySignature.setSf(data[0]);
                            this.keySignature.setMi(data[1]);
                            res = res + "KEY SIGNATURE => " + this.keySignature.getSf() + " " + this.keySignature.getMi();
                            break;
                        case Constants.MM_SEQ_SPECIFIC_EVENT:
                            // Prints the data as signed decimals separated by spaces, e.g. bytes
                            // 1, 2, 3 give "1 2 3".
                            res = res + "SEQUENCER SPECIFIC EVENT => " + Arrays.toString(data).replaceAll("[\\[\\],]", "");
                            break;
                        default:
                            res = res + "UNSUPPORTED";
                    }
                }
                res = res + Constants.LINE_BREAK;
            }
        }
        is.close();
        return res;
    }

    /**
     * Loads the format, the length and the distinct note numbers of NOTE_ON events (velocity 0
     * included) across all tracks. Returns false before reading if the file does not exist.
     * noteList is not cleared, so a repeated call only adds notes not already present. isValid is
     * set only when the read completes.
     */
    public boolean readInfo() throws InvalidMidiDataException, IOException {
        this.file = new File(this.fileName);
        if (!this.file.exists()) {
            return false;
        }

        MidiFileFormat format = MidiSystem.getMidiFileFormat(this.file);
        this.format = format.getType();
        Sequence sequenceIn = MidiSystem.getSequence(this.file);
        if (sequenceIn == null) {
            return false;
        }

        this.lengthMicroseconds = sequenceIn.getMicrosecondLength();
        for (Track track : sequenceIn.getTracks()) {
            for (int i = 0; i < track.size(); i++) {
                MidiEvent event = track.get(i);
                MidiMessage message = event.getMessage();
                if (message instanceof ShortMessage) {
                    ShortMessage sm = (ShortMessage) message;
                    if (sm.getCommand() == ShortMessage.NOTE_ON) {
                        MidiNote note = new MidiNote(sm.getData1());
                        if (!this.noteList.contains(note)) {
                            this.noteList.add(note);
                        }
                    }
                }
            }
        }
        Collections.sort(this.noteList, new MidiNoteComparator());
        this.isValid = true;
        return true;
    }

    /**
     * Used for every input that is not type 1. Only the first input track is copied, into the
     * single track a type 0 file holds; further input tracks are not written.
     */
    private boolean convertFormat0(ConvertOptions options) throws InvalidMidiDataException, IOException {
        Sequence sequenceIn = MidiSystem.getSequence(new File(this.fileName));
        Sequence sequenceOut = new Sequence(sequenceIn.getDivisionType(), sequenceIn.getResolution());

        long highestTick = 0;
        Track trackIn = sequenceIn.getTracks()[0];
        Track trackOut = sequenceOut.createTrack();
        for (int i = 0; i < trackIn.size(); i++) {
            MidiEvent event = trackIn.get(i);
            MidiMessage message = event.getMessage();
            if (message instanceof MetaMessage) {
                MetaMessage m = (MetaMessage) message;
                if (m.getType() == Constants.MM_END_OF_TRACK) {
                    // setTick changes the event object taken from sequenceIn, placing end of track
                    // at the latest tick seen before it.
                    event.setTick(highestTick);
                }
            }
            highestTick = Math.max(event.getTick(), highestTick);
            trackOut.add(event);
        }
        File out;
        if (options.getKeepOriginalFile()) {
            // A trailing ".mid" in any case is replaced, otherwise the suffix is appended. For
            // example, "song.MID" gives "song CONV.mid" and "song.midi" gives "song.midi
            // CONV.mid".
            out = new File(this.fileName.replaceFirst("(?i)(\\.mid)?$", " CONV.mid"));
        } else {
            out = new File(this.fileName);
        }
        MidiSystem.write(sequenceOut, 0, out);
        this.converted = true;
        // readInfo reads this.fileName, which is still the untouched source when the result went
        // to a separate file above.
        readInfo();
        return true;
    }

    /**
     * Writes a type 1 file in place. Track 0 is copied as the tempo track, and each later track is
     * either kept whole or dropped whole.
     */
    private boolean convertFormat1(ConvertOptions options) throws InvalidMidiDataException, IOException {
        boolean validTrack;
        boolean emptyRegion;
        Sequence sequenceIn = MidiSystem.getSequence(new File(this.fileName));
        Sequence sequenceOut = new Sequence(sequenceIn.getDivisionType(), sequenceIn.getResolution());

        long highestTick = 0;

        // create the tempo track
        Track tempoTrackIn = sequenceIn.getTracks()[0];
        Track tempoTrackOut = sequenceOut.createTrack();
        for (int i = 0; i < tempoTrackIn.size(); i++) {
            MidiEvent event = tempoTrackIn.get(i);
            MidiMessage message = event.getMessage();
            if (message instanceof MetaMessage) {
                MetaMessage m = (MetaMessage) message;
                if (m.getType() == Constants.MM_END_OF_TRACK) {
                    event.setTick(highestTick);
                }
            }
            highestTick = Math.max(event.getTick(), highestTick);
            tempoTrackOut.add(event);
        }

        // add the remaining tracks
        for (Track track : Arrays.copyOfRange(sequenceIn.getTracks(), 1, sequenceIn.getTracks().length)) {
            validTrack = true;
            for (int i = 0; i < track.size(); i++) {
                MidiEvent event = track.get(i);
                MidiMessage message = event.getMessage();
                if (message instanceof MetaMessage) {
                    MetaMessage m = (MetaMessage) message;
                    // A track holding any tempo, SMPTE offset, time signature or key signature
                    // event is dropped entirely, notes included.
                    if ((m.getType() == Constants.MM_SET_TEMPO) ||
                            (m.getType() == Constants.MM_SMPTE_OFFSET) ||
                            (m.getType() == Constants.MM_TIME_SIGNATURE) ||
                            (m.getType() == Constants.MM_KEY_SIGNATURE)) {
                        validTrack = false;
                        break;
                    }
                }
            }
            if (validTrack) {
                // A track with only meta events counts as empty and is skipped when the option is
                // set.
                emptyRegion = true;
                for (int i = 0; i < track.size(); i++) {
                    MidiEvent event = track.get(i);
                    MidiMessage message = event.getMessage();
                    if (!(message instanceof MetaMessage)) {
                        emptyRegion = false;
                    }
                }
                if (emptyRegion && options.getIgnoreEmptyTracks()) {
                    continue;
                }
                Track trackOut = sequenceOut.createTrack();
                for (int i = 0; i < track.size(); i++) {
                    MidiEvent event = track.get(i);
                    MidiMessage message = event.getMessage();
                    // Channel prefix events are filtered per event, only from the kept tracks and
                    // never from track 0.
                    if ((message instanceof MetaMessage) && (((MetaMessage) message).getType() == Constants.MM_CHANNEL_PREFIX) && (options.getIgnoreChannelPrefix()))
                        continue;
                    trackOut.add(event);
                }
            }
        }
        File out = new File(this.fileName);
        // The source is copied to "... ORIGINAL.mid" before it is overwritten, replacing any
        // earlier file of that name.
        if (options.getKeepOriginalFile()) {
            Path source = Paths.get(this.fileName);
            Path dest = Paths.get(this.fileName.replaceFirst("(?i)(\\.mid)?$", " ORIGINAL.mid"));
            Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
        }
        MidiSystem.write(sequenceOut, 1, out);
        this.converted = true;
        // Reloads from the overwritten file, so the fields describe the converted result.
        readInfo();
        return true;
    }

    /**
     * Type 1 goes through convertFormat1. Types 0 and 2 go through convertFormat0, which writes
     * type 0.
     */
    public boolean convert(ConvertOptions options) throws InvalidMidiDataException, IOException {
        MidiFileFormat format = MidiSystem.getMidiFileFormat(new File(this.fileName));
        if (format.getType() == 1) {
            return convertFormat1(options);
        }
        return convertFormat0(options);
    }

    /**
     * Converts an absolute tick to microseconds from the start. For SMPTE timing the division type
     * is frames per second and the resolution is ticks per frame. For example, 25 fps with 40
     * ticks per frame is 1000 ticks per second, so tick 2500 gives 2,500,000 µs.
     */
    private long tick2microsecond(Sequence seq, long tick, TempoCache cache) {
        if (seq.getDivisionType() != Sequence.PPQ) {
            double seconds = ((double) tick) / (seq.getDivisionType() * seq.getResolution());
            return (long) (seconds * 1000000L);
        } else {
            // For PPQ timing the time is summed over tempo segments up to tick. This relies on
            // cache.ticks being ascending and parallel to cache.tempos.
            if (cache == null) {
                cache = new TempoCache(seq);
            }
            int resolution = seq.getResolution();
            long[] ticks = cache.ticks;
            int[] tempos = cache.tempos;
            int cacheCount = tempos.length;
            int snapshotIndex = cache.snapshotIndex;
            long snapshotMicro = cache.snapshotMicro;
            long us = 0;
            // The stored snapshot is reused only when it lies strictly inside the cache and at or
            // before tick; otherwise the walk restarts from the first entry.
            if (snapshotIndex <= 0 || snapshotIndex >= cacheCount || ticks[snapshotIndex] > tick) {
                snapshotMicro = 0;
                snapshotIndex = 0;
            }
            // With no tempo entries the result is 0.
            if (cacheCount > 0) {
                for (int i = snapshotIndex + 1; i < cacheCount && ticks[i] <= tick; i++) {
                    snapshotMicro += ticks2microsec(ticks[i] - ticks[i - 1], tempos[i - 1], resolution);
                    snapshotIndex = i;
                }
                us = snapshotMicro + ticks2microsec(tick - ticks[snapshotIndex], tempos[snapshotIndex], resolution);
            }
            // Saving the snapshot lets a later call with a shared cache and a later tick resume
            // from here.
            cache.snapshotIndex = snapshotIndex;
            cache.snapshotMicro = snapshotMicro;
            return us;
        }
    }

    /**
     * Computes tick × microseconds per quarter / ticks per quarter, truncated. For example, 960
     * ticks at 500,000 µs and resolution 480 give 1,000,000 µs.
     */
    private long ticks2microsec(long tick, double tempoMPQ, int resolution) {
        return (long) (tick * tempoMPQ / resolution);
    }

    public File getFile() {
        return this.file;
    }

    /**
     * Divides the frame count by the rate, so the result is never shorter than the millisecond
     * length. 2001 ms at 44100 Hz gives 88245 / 44100 ≈ 2.001020 s. A rate of 0 yields NaN.
     */
    public double getRealSeconds(long sampleRate) {
        return (double) getTotalNrOfFrames(sampleRate) / sampleRate;
    }

    public long getLengthMicroseconds() {
        return this.lengthMicroseconds;
    }

    /**
     * Whole seconds times the rate, plus the leftover milliseconds rounded up to a whole frame.
     * For example, 2001 ms at 44100 Hz is 88200 + ceil(44.1) = 88245.
     */
    public long getTotalNrOfFrames(long sampleRate) {
        TimeData timeData = getTotalLength();
        long numFrames = timeData.seconds * sampleRate;
        double extraDuration = Math.ceil(((timeData.milliseconds - (timeData.seconds * 1000d)) / 1000d) * sampleRate);
        long extraNrOfFrame = (long) extraDuration;
        numFrames += extraNrOfFrame;
        return numFrames;
    }

    public boolean isValid() {
        return this.isValid;
    }
}
