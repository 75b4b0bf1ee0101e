/*
 * Builds uTool song projects in a temp folder from generated WAV files, a one-second MIDI file and
 * a small XML project file. It then exports them into a folder that serves as the target drive and
 * checks folder layout and file names per device type, sample data per channel, splitting into
 * parts, rate conversion, splitting into sync units, up-to-date checks with their update actions,
 * and refusals. Sample values encode seed, channel and frame, so a value read back shows which
 * source channel and frame it came from.
 */
package com.js.base.utool.project;

import static org.junit.jupiter.api.Assertions.*;

import com.js.base.Constants;
import com.js.base.utool.project.uToolSongExportCheck.Action;
import com.js.base.utool.project.uToolSongExportCheck.Reason;
import com.js.base.utool.project.uToolSongExportCheck.Status;
import com.js.base.wav.WavFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SongExportTest {
    @TempDir
    Path dir;

    /** Writes a 16-bit WAV whose sample of channel c at frame f is seed + c * 1000 + f % 500. */
    static Path wav(Path file, int channels, int frames, int rate, int seed) throws Exception {
        Files.createDirectories(file.getParent());
        int[][] samples = new int[channels][frames];
        for (int c = 0; c < channels; c++) {
            for (int f = 0; f < frames; f++) {
                // With seed 100, channel 1 and frame 7 the sample is 100 + 1000 + 7 = 1107; f %
                // 500 keeps values well inside 16 bits.
                samples[c][f] = seed + c * 1000 + f % 500;
            }
        }
        try (WavFile out = WavFile.newWavFile(file.toFile(), channels, frames, 16, rate)) {
            out.writeFrames(samples, frames);
        }
        return file;
    }

    /** Writes a MIDI file with one note from tick 0 to 960: one second at the default tempo. */
    static void midi(Path file) throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, 480);
        Track track = seq.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 960));
        MidiSystem.write(seq, 0, file.toFile());
    }

    /** Writes a project; each track is "channel,name,audio file,channel in file". */
    static Path project(Path file, long timestamp, String extra, String... tracks) throws Exception {
        // The timestamp is what the export check compares to detect a changed project, and the
        // monitor level -3.5 later appears in LP-16 settings.
        StringBuilder xml = new StringBuilder("<song_project><timestamp>" + timestamp
                + "</timestamp><sampling_rate>48000</sampling_rate><resolution>16</resolution>" + extra);
        for (String track : tracks) {
            // Fields are split on commas, so names and file names here cannot contain one.
            String[] t = track.split(",");
            xml.append("<track><channel>").append(t[0]).append("</channel><track_name>").append(t[1])
                    .append("</track_name><audio_file>").append(t[2]).append("</audio_file><audio_file_track>")
                    .append(t[3]).append("</audio_file_track><monitor_level>-3.5</monitor_level></track>");
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, xml.append("</song_project>").toString());
        return file;
    }

    Path projects() {
        return dir.resolve("projects");
    }

    Path usb(String name) throws Exception {
        return Files.createDirectories(dir.resolve(name));
    }

    uToolSongProject load(Path file) throws Exception {
        // The projects root lets the device type be read from the folder below it.
        return new uToolSongProject(file.toString(), projects().toString());
    }

    /** A uTrack24 song: a stereo WAV on channels 2 and 0, and a one-second MIDI file. */
    Path drumsSong(long timestamp) throws Exception {
        Path song = projects().resolve("uTrack24/Drums");
        // 24000 frames at 48000 Hz is half a second, shorter than the one-second MIDI file.
        wav(song.resolve("audio/kit.wav"), 2, 24000, 48000, 100);
        midi(song.resolve("click.mid"));
        for (String source : List.of("audio/kit.wav", "click.mid")) {
            // Fixed modification times keep the validation code the same from run to run.
            Files.setLastModifiedTime(song.resolve(source), FileTime.fromMillis(1_700_000_000_000L));
        }
        // Snare on channel 2 takes file channel 1, and Kick on channel 0 takes file channel 0.
        return project(song.resolve("Drums.songprj"), timestamp, "<midi_file>click.mid</midi_file>",
                "2,Snare,audio/kit.wav,1", "0,Kick,audio/kit.wav,0");
    }

    static int[][] read(Path file) throws Exception {
        try (WavFile in = WavFile.openWavFile(file.toFile())) {
            int[][] samples = new int[in.getNumChannels()][(int) in.getNumFrames()];
            in.readFrames(samples, samples[0].length);
            return samples;
        }
    }

    @Test
    void loadsProjectAndItsValidationCode() throws Exception {
        Path file = drumsSong(1765400000000L);
        uToolSongProject project = load(file);
        assertEquals("Drums", project.getSongName());
        assertEquals(Constants.DEVICE_TYPE.UTRACK24, project.getDeviceType());
        assertEquals("multitrack", project.getSongType());
        assertEquals(48000, project.getSamplingRate());
        // Export order sorts by channel, so Kick (0) precedes Snare (2), while getTracks keeps
        // file order with Snare first.
        assertEquals(List.of("Kick", "Snare"), project.tracksForSetExport().stream().map(t -> t.trackName).toList());
        assertEquals(file.getParent().resolve("audio/kit.wav").toFile(), project.getTracks().get(0).audioFile.file);
        assertEquals(1, project.getTracks().get(0).audioFileTrackIndex);
        // 960 ticks at 500000 µs per 480 ticks is 1 s, or 48000 frames at 48 kHz.
        assertEquals(48000, project.midiExportFrames());
        // The longer of the MIDI (1 s) and the audio (0.5 s) sets the duration.
        assertEquals(1.0, project.getValidationDurationSeconds(), 0.01);
        assertEquals("Drums.set", project.getTargetSetFileName());

        String code = project.getValidationCode();
        // The code is 32 lowercase hex digits, equal for a reloaded project, and it changes when a
        // source file's modification time changes.
        assertTrue(code.matches("[0-9a-f]{32}"));
        assertEquals(code, load(file).getValidationCode());
        Files.setLastModifiedTime(file.getParent().resolve("audio/kit.wav"), FileTime.fromMillis(1_000_000_000L));
        assertNotEquals(code, project.getValidationCode());
        assertThrows(IllegalArgumentException.class, () -> new uToolSongProject.SetExportData(1, 1, "abc"));
        assertThrows(Exception.class, () -> load(file.resolveSibling("missing.songprj")));

        uToolProjectList list = new uToolProjectList();
        list.getSongProjects().put(project.getSongName(), project);
        assertSame(project, list.getSongProjects().get("Drums"));
    }

    @Test
    void exportsUTrack24SongThenChecksItUpToDate() throws Exception {
        uToolSongProject project = load(drumsSong(1765400000000L));
        Path usb = usb("usb");
        // Before any export the check reports NEW, while a source check alone reports NOT_CHECKED.
        assertEquals(Status.NEW, uToolSongExportCheck.check(project, usb).status());
        assertEquals(Status.NOT_CHECKED, uToolSongExportCheck.checkSources(project).status());

        uToolSongExporter.ExportResult result = uToolSongExporter.exportSong(project, usb);
        Path songDir = usb.resolve("MultiTrack/Drums");
        assertEquals(songDir, result.songDirectory());
        // uTrack24 songs go to MultiTrack/<song> as one multichannel file numbered (0001).
        assertEquals(List.of(songDir.resolve("Drums(0001).wav")), result.waveFiles());
        // The count follows the one-second MIDI length, not the half-second audio.
        assertEquals(48000, result.totalSampleCount());
        // A mismatch of -1 means the MIDI file was copied byte for byte.
        assertEquals(-1L, Files.mismatch(songDir.resolve("click.mid"), project.getMidiFile().getFile().toPath()));
        int[][] samples = read(result.waveFiles().get(0));
        // Output channels follow export order: channel 0 is Kick from file channel 0, channel 1 is
        // Snare from file channel 1.
        assertEquals(100 + 7, samples[0][7]);
        assertEquals(1100 + 7, samples[1][7]);
        // Frames past the 24000 source frames are filled with silence.
        assertEquals(0, samples[1][30000]);
        // 104 header bytes plus 48000 frames of two 16-bit channels, 4 bytes per frame.
        assertEquals(104 + 48000 * 4, Files.size(result.waveFiles().get(0)));
        String set = Files.readString(result.settingsFile());
        assertTrue(set.contains("<sync_device>Standalone</sync_device>"), set);
        assertTrue(set.contains("<midi_length_samples>48000</midi_length_samples>"), set);

        uToolSongExportCheck.Result check = uToolSongExportCheck.check(project, usb);
        assertEquals(Status.UP_TO_DATE, check.status(), check.details().toString());
        assertEquals(uToolSongExporter.inspectSources(project), check.source());
        // Exporting onto an existing export throws instead of overwriting it.
        assertThrows(java.nio.file.FileAlreadyExistsException.class, () -> uToolSongExporter.exportSong(project, usb));
    }

    @Test
    void checksAndUpdatesChangedExports() throws Exception {
        Path file = drumsSong(1765400000000L);
        Path usb = usb("usb");
        List<String> steps = new ArrayList<>();
        // The progress callback receives each step title, counted against a total.
        uToolSongExportUpdater.UpdateResult created = uToolSongExportUpdater.updateSong(load(file), usb,
                uToolSongExportUpdater.Mode.IF_NEEDED, dir.resolve("buffer"), (title, done, total) -> steps.add(title));
        assertEquals(Action.CREATE, created.action());
        assertTrue(steps.contains("Song settings written"), steps.toString());
        // A second update in the default mode finds nothing to do and skips.
        assertTrue(uToolSongExportUpdater.updateSong(load(file), usb).skipped());

        // Only the project timestamp changes, so only the settings need rewriting.
        drumsSong(1765400099000L);
        uToolSongExportCheck.Result check = uToolSongExportCheck.check(file, projects().toString(), usb);
        assertEquals(Action.UPDATE_SETTINGS, check.action());
        assertEquals(Reason.PROJECT_TIMESTAMP_CHANGED, check.details().get(0).reason());
        assertEquals(Action.UPDATE_SETTINGS, uToolSongExportUpdater.updateSong(load(file), usb).action());
        assertEquals(Status.UP_TO_DATE, uToolSongExportCheck.check(file, projects().toString(), usb).status());

        Path audio = wav(file.resolveSibling("audio/kit.wav"), 2, 24000, 48000, 7);
        // A future modification time makes the source newer than the exported files, so the target
        // media counts as invalid and a full export is needed.
        Files.setLastModifiedTime(audio, FileTime.fromMillis(System.currentTimeMillis() + 60_000));
        check = uToolSongExportCheck.check(file, projects().toString(), usb);
        assertEquals(Action.FULL_EXPORT, check.action(), check.details().toString());
        assertEquals(Reason.TARGET_MEDIA_INVALID, check.details().get(0).reason());
        assertEquals(Action.FULL_EXPORT, uToolSongExportUpdater.updateSong(load(file), usb).action());
        // Seed 7 at channel 0, frame 0 shows the new audio was exported.
        assertEquals(7, read(usb.resolve("MultiTrack/Drums/Drums(0001).wav"))[0][0]);
        assertEquals(Status.UP_TO_DATE, uToolSongExportCheck.check(file, projects().toString(), usb).status());
        // FORCE_FULL_EXPORT exports again even when the target is up to date.
        assertEquals(Action.FULL_EXPORT, uToolSongExportUpdater.updateSong(load(file), usb,
                uToolSongExportUpdater.Mode.FORCE_FULL_EXPORT).action());
        // Updates leave nothing but the MultiTrack folder at the target's top level.
        assertEquals(List.of("MultiTrack"), Files.list(usb).map(p -> p.getFileName().toString()).toList());
    }

    @Test
    void splitsLongSongsIntoNumberedParts() throws Exception {
        Path song = projects().resolve("uTrack24/Long");
        wav(song.resolve("a.wav"), 2, 70000, 48000, 0);
        uToolSongProject project = load(project(song.resolve("Long.songprj"), 1, "", "0,L,a.wav,0", "1,R,a.wav,1"));
        // The last argument caps the file size in bytes; with it the 70000 frames end up split
        // into two files at frame 32768.
        uToolSongExporter.ExportResult result = uToolSongExporter.exportSong(project, usb("usb"), "",
                104 + 32768L * 2 * 4);
        assertEquals(2, result.waveFiles().size());
        int[][] second = read(result.waveFiles().get(1));
        // The second part holds the remaining 37232 frames and starts at source frame 32768, so
        // its first sample is 32768 % 500 = 268.
        assertEquals(70000 - 32768, second[0].length);
        assertEquals(32768 % 500, second[0][0]);
        // The settings record the frame where playback switches to the next part.
        assertTrue(Files.readString(result.settingsFile()).contains("<switch>32768</switch>"));
    }

    @Test
    void exportsLp16SongAsMonoFiles() throws Exception {
        Path song = projects().resolve("LP16/Band");
        wav(song.resolve("a.wav"), 2, 1000, 48000, 0);
        // LP-16 songs go to Recording/<song> with settings in song.set and one mono file per
        // track, named <name>_<channel + 1 in two digits> and ordered by channel.
        uToolSongProject project = load(project(song.resolve("Band.songprj"), 5, "", "3,Bass,a.wav,1", "0,Keys,a.wav,0"));
        Path usb = usb("usb");
        uToolSongExporter.ExportResult result = uToolSongExporter.exportSong(project, usb);
        Path songDir = usb.resolve("Recording/Band");
        assertEquals(songDir.resolve("song.set"), result.settingsFile());
        assertEquals(List.of(songDir.resolve("Keys_01.wav"), songDir.resolve("Bass_04.wav")), result.waveFiles());
        // Bass reads file channel 1, so frame 9 is 1000 + 9.
        assertEquals(1000 + 9, read(result.waveFiles().get(1))[0][9]);
        // Channel ids in the settings count from 1, so channel 3 is id 4, carrying its monitor
        // level.
        assertTrue(Files.readString(result.settingsFile()).contains("<chan id=\"4\">-3.5</chan>"));
        assertEquals(Status.UP_TO_DATE, uToolSongExportCheck.check(project, usb).status());
    }

    @Test
    void convertsSourcesOfAnotherRateOnlyWhenEnabled() throws Exception {
        Path song = projects().resolve("uTrackX32/Slow");
        // One second of mono audio at 44100 Hz in a 48 kHz project.
        wav(song.resolve("a.wav"), 1, 44100, 44100, 0);
        uToolSongProject project = load(project(song.resolve("Slow.songprj"), 5, "", "0,A,a.wav,0"));
        uToolSongExportCheck.Result refused = uToolSongExportCheck.checkSources(project);
        assertEquals(Status.CANNOT_EXPORT, refused.status());
        assertTrue(refused.details().get(0).message().contains("conversion is required"));

        project.setAudioConversionEnabled(true);
        // With conversion enabled the audio is resampled to 48000 frames at 48 kHz.
        uToolSongExporter.ExportResult result = uToolSongExporter.exportSong(project, usb("usb"));
        try (WavFile out = WavFile.openWavFile(result.waveFiles().get(0).toFile())) {
            assertEquals(48000, out.getNumFrames());
            assertEquals(48000, out.getSampleRate());
        }
        // 44 header bytes plus 2 bytes per mono 16-bit frame.
        assertEquals(44 + 48000 * 2, Files.size(result.waveFiles().get(0)));
    }

    @Test
    void splitsStackedSongIntoSyncUnits() throws Exception {
        Path song = projects().resolve("uTrack24/Stack");
        wav(song.resolve("long.wav"), 1, 2000, 48000, 0);
        wav(song.resolve("short.wav"), 1, 500, 48000, 300);
        // Two sync units; channel 25 belongs to the second unit.
        uToolSongProject project = load(project(song.resolve("Stack.songprj"), 5, "<sync_units>2</sync_units>",
                "0,Long,long.wav,0", "25,Short,short.wav,0"));
        uToolSongProject master = uToolSongExporter.forSyncUnit(project, 0, 2);
        uToolSongProject slave = uToolSongExporter.forSyncUnit(project, 1, 2);
        assertEquals(uToolSongExporter.SyncRole.MASTER, master.exportRole());
        // In unit 1 the track on channel 25 appears on channel 1, and the original project keeps
        // both tracks.
        assertEquals(1, slave.getTracks().get(0).channel);
        assertEquals(2, project.getTracks().size());

        uToolSongExporter.ExportResult result = uToolSongExporter.exportSong(slave, usb("usb2"));
        // The length covers the longest track of the whole song (2000 frames), not only this
        // unit's 500-frame track.
        assertEquals(2000, result.totalSampleCount());
        assertEquals(300, read(result.waveFiles().get(0))[0][0]);
        assertTrue(Files.readString(result.settingsFile()).contains("<sync_device>Slave1</sync_device>"));
        // A unit count other than the project's two is rejected.
        assertThrows(Exception.class, () -> uToolSongExporter.forSyncUnit(project, 0, 3));
    }

    @Test
    void refusesProjectsThatCannotBeExported() throws Exception {
        Path usb = usb("usb");
        wav(projects().resolve("uTrack24/a/x.wav"), 1, 100, 48000, 0);
        wav(projects().resolve("uTrack24/b/x.wav"), 1, 100, 48000, 0);
        // The two song names differ only in letter case.
        List<uToolSongProject> twins = List.of(
                load(project(projects().resolve("uTrack24/a/Song.songprj"), 5, "", "0,A,x.wav,0")),
                load(project(projects().resolve("uTrack24/b/song.songprj"), 5, "", "0,A,x.wav,0")));
        for (uToolSongExportCheck.Result result : uToolSongExportCheck.checkAll(twins, usb)) {
            assertEquals(Status.CANNOT_EXPORT, result.status());
            // The collision is the last detail of each result.
            assertEquals(Reason.TARGET_NAME_COLLISION, result.details().getLast().reason());
        }
        // uTrack24 and uTrackX32 share MultiTrack/, LP-16 songs go to Recording/
        wav(projects().resolve("uTrackX32/c/x.wav"), 1, 100, 48000, 0);
        wav(projects().resolve("LP16/d/x.wav"), 1, 100, 48000, 0);
        uToolSongProject x32 = load(project(projects().resolve("uTrackX32/c/Song.songprj"), 5, "", "0,A,x.wav,0"));
        uToolSongProject lp16 = load(project(projects().resolve("LP16/d/Song.songprj"), 5, "", "0,A,x.wav,0"));
        // uTrack24 and uTrackX32 both export to MultiTrack/, so the same song name collides there;
        // an LP-16 song goes to Recording/ and does not.
        assertEquals(List.of(Status.CANNOT_EXPORT, Status.CANNOT_EXPORT), uToolSongExportCheck
                .checkAll(List.of(twins.get(0), x32), usb).stream().map(uToolSongExportCheck.Result::status).toList());
        assertEquals(List.of(Status.NEW, Status.NEW), uToolSongExportCheck
                .checkAll(List.of(twins.get(0), lp16), usb).stream().map(uToolSongExportCheck.Result::status).toList());

        wav(dir.resolve("elsewhere/x.wav"), 1, 100, 48000, 0);
        // A project outside the projects root cannot be exported: the check reports
        // SOURCE_NOT_EXPORTABLE and export throws.
        Path outside = project(dir.resolve("elsewhere/Song.songprj"), 5, "", "0,A,x.wav,0");
        uToolSongExportCheck.Result result = uToolSongExportCheck.check(outside, projects().toString(), usb);
        assertEquals(Status.CANNOT_EXPORT, result.status());
        assertEquals(Reason.SOURCE_NOT_EXPORTABLE, result.details().get(0).reason());
        assertThrows(Exception.class, () -> uToolSongExporter.exportSong(load(outside), usb));
    }
}
