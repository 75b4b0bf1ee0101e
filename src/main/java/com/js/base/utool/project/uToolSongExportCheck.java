/*
 * Decides whether one uTool song project, or a batch of them, must be exported to a USB drive, and
 * how. It does this by checking that the sources can be exported, finding the song folder under
 * the device's multitrack directory, and comparing that folder's SET file and media against the
 * export plan. check(project, usbRoot) inspects the sources first, then resolves the drive root
 * and reads the parent and song folder without following links, then hands off to compare. compare
 * parses the SET through readSettings and checks the MIDI and WAV files. Every outcome is a
 * Result; checkAll runs check per project and then blocks destinations that collide. Thread
 * interruption is polled between steps and raised as InterruptedIOException instead of being
 * reported as a Result.
 */
package com.js.base.utool.project;

import com.js.base.Constants;
import com.js.base.midi.MidiFile;
import com.js.base.wav.WavFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** Conservative preflight classifier for uTool project/USB export decisions. */
public final class uToolSongExportCheck {
    /**
     * Only static methods are used; the class has no instances.
     */
    private uToolSongExportCheck() {
    }

    /**
     * Only NEW and CHANGED count as needing an export (see requiresExport). NOT_CHECKED is used
     * when the sources are fine but no drive was selected or the drive is absent.
     */
    public enum Status {
        NEW, CHANGED, UP_TO_DATE, CANNOT_EXPORT, NOT_CHECKED
    }

    /**
     * CREATE is used for a song folder that does not exist. UPDATE_SETTINGS is used when the media
     * on the drive pass every check and only the SET differs. FULL_EXPORT is used when the
     * existing media cannot be reused.
     */
    public enum Action {
        NONE, CREATE, UPDATE_SETTINGS, FULL_EXPORT
    }

    /**
     * A Result built by the result helpers carries one Reason; compare can gather several into one
     * Result, and checkAll can append TARGET_NAME_COLLISION to any of them.
     */
    public enum Reason {
        SOURCE_NOT_EXPORTABLE, TARGET_NOT_SELECTED, TARGET_UNAVAILABLE,
        TARGET_UNREADABLE, TARGET_PATH_UNSAFE, TARGET_NOT_WRITABLE,
        TARGET_NAME_COLLISION, SONG_NOT_ON_TARGET, TARGET_SETTINGS_MISSING,
        TARGET_SETTINGS_INVALID, TARGET_MEDIA_INVALID, TARGET_LAYOUT_DIFFERENT,
        VALIDATION_CODE_UNKNOWN, VALIDATION_CODE_CHANGED,
        PROJECT_TIMESTAMP_CHANGED, SETTINGS_CHANGED, MATCH
    }

    /**
     * path is the file or folder the reason concerns; it is null where no path applies, such as
     * TARGET_NOT_SELECTED or a source failure.
     */
    public record Detail(Reason reason, String message, Path path) {
    }

    /**
     * usbRoot, songDirectory and source may be null depending on how far the check got: source is
     * null when the sources failed, and songDirectory is null when no drive was selected or the
     * drive is missing.
     */
    public record Result(String songName, Status status, Action action,
                         List<Detail> details, Path usbRoot, Path songDirectory,
                         uToolSongExporter.SourceInfo source) {
        /**
         * List.copyOf makes details unmodifiable, so checkAll builds a new list rather than
         * editing it. It also throws on a null list or a null element.
         */
        public Result {
            details = List.copyOf(details);
        }

        public boolean requiresExport() {
            return status == Status.NEW || status == Status.CHANGED;
        }

        /**
         * Export is preselected exactly for the results that need one.
         */
        public boolean selectedByDefault() {
            return requiresExport();
        }
    }

    /**
     * Because usbRoot is null, exportable sources give NOT_CHECKED with TARGET_NOT_SELECTED;
     * failing sources give CANNOT_EXPORT.
     */
    public static Result checkSources(uToolSongProject project)
            throws InterruptedIOException {
        return check(project, null);
    }

    /**
     * Builds the project from its file. Any failure other than interruption becomes CANNOT_EXPORT,
     * with the file name as the song name and no source.
     */
    public static Result check(Path projectFile, String projectsBaseDir,
                               Path usbRoot) throws InterruptedIOException {
        Objects.requireNonNull(projectFile, "projectFile");
        interrupted();
        try {
            return check(new uToolSongProject(projectFile.toString(),
                    projectsBaseDir), usbRoot);
        } catch (InterruptedIOException interrupt) {
            // Must come before the generic catch, because InterruptedIOException is also an
            // Exception.
            throw interrupt;
        } catch (Exception ex) {
            // If the failure came from an interrupt, the interruption is thrown instead of being
            // reported as an unexportable project.
            interrupted();
            return result(projectFile.getFileName().toString(),
                    Status.CANNOT_EXPORT, Action.NONE,
                    Reason.SOURCE_NOT_EXPORTABLE, message(ex), projectFile,
                    usbRoot, null, null);
        }
    }

    /**
     * Order: sources, then drive selection, then the real root path, then the multitrack parent,
     * then the song folder, then compare. Each step returns early with its own status, and a
     * result that needs an export is finally checked for writability.
     */
    public static Result check(uToolSongProject project, Path usbRoot)
            throws InterruptedIOException {
        Objects.requireNonNull(project, "project");
        interrupted();
        final uToolSongExporter.SourceInfo source;
        try {
            // A failure here leaves songDirectory null, so checkAll never groups this result for
            // collisions.
            source = uToolSongExporter.inspectSources(project);
        } catch (InterruptedIOException interrupt) {
            throw interrupt;
        } catch (Exception ex) {
            interrupted();
            return result(project.getSongName(), Status.CANNOT_EXPORT,
                    Action.NONE, Reason.SOURCE_NOT_EXPORTABLE, message(ex),
                    null, usbRoot, null, null);
        }
        interrupted();
        if (usbRoot == null) {
            return result(source, Status.NOT_CHECKED, Action.NONE,
                    Reason.TARGET_NOT_SELECTED,
                    "Sources are exportable; select a USB drive to compare.",
                    null, null, null);
        }

        final Path root;
        try {
            // toRealPath fails when the drive is absent and resolves links in the root itself.
            // NoSuchFileException must be caught before IOException, its supertype: a missing
            // drive is NOT_CHECKED, while other errors are CANNOT_EXPORT.
            root = usbRoot.toRealPath();
        } catch (NoSuchFileException ex) {
            return result(source, Status.NOT_CHECKED, Action.NONE,
                    Reason.TARGET_UNAVAILABLE,
                    "Selected USB drive is not available.", usbRoot, usbRoot,
                    null);
        } catch (IOException | SecurityException ex) {
            interrupted();
            return result(source, Status.CANNOT_EXPORT, Action.NONE,
                    Reason.TARGET_UNREADABLE, message(ex), usbRoot, usbRoot,
                    null);
        }

        // The parent depends on both the resolved root and the device type; the song folder is
        // named after the source song name.
        final Path parent = uToolSongExporter.getMultitrackDirectory(root,
                source.device());
        final Path directory = parent.resolve(source.songName());
        try {
            if (!Files.isDirectory(root) || !Files.isReadable(root)) {
                throw new IOException(
                        "Selected USB root is not a readable directory: "
                                + root);
            }
            // attributes returns null when the multitrack directory is absent. The song is then
            // NEW, and writability is checked on the root, where that directory would be created.
            final BasicFileAttributes parentAttrs = attributes(parent);
            if (parentAttrs == null) {
                return writable(result(source, Status.NEW, Action.CREATE,
                        Reason.SONG_NOT_ON_TARGET,
                        "Song is not on the selected USB drive.", directory,
                        root, directory), root);
            }
            // Throws UnsafeTarget if the multitrack parent is a symbolic link or not a directory.
            requireDirectory(parent, parentAttrs);

            final BasicFileAttributes songAttrs = attributes(directory);
            // The parent exists but the song folder does not, so writability is checked on the
            // parent.
            if (songAttrs == null) {
                return writable(result(source, Status.NEW, Action.CREATE,
                        Reason.SONG_NOT_ON_TARGET,
                        "Song is not on the selected USB drive.", directory,
                        root, directory), parent);
            }
            requireDirectory(directory, songAttrs);
            // writable only acts when compare returns NEW or CHANGED; it then checks that the song
            // folder itself can be written.
            return writable(compare(source, root, directory, project),
                    directory);
        } catch (UnsafeTarget ex) {
            return result(source, Status.CANNOT_EXPORT, Action.NONE,
                    Reason.TARGET_PATH_UNSAFE, message(ex), ex.path, root,
                    directory);
        } catch (InterruptedIOException ex) {
            throw ex;
        } catch (IOException | SecurityException ex) {
            interrupted();
            return result(source, Status.CANNOT_EXPORT, Action.NONE,
                    Reason.TARGET_UNREADABLE, message(ex), directory, root,
                    directory);
        }
    }

    /**
     * Checks each project in iteration order, then blocks every project that shares a destination
     * folder with another. The key is the song folder path, NFC-normalized and lowercased with
     * Locale.ROOT, so ".../Song" and ".../SONG" collide. Only results that have a drive, a source
     * and a song folder get a key.
     */
    public static List<Result> checkAll(Collection<? extends uToolSongProject> projects,
                                         Path usbRoot) throws InterruptedIOException {
        Objects.requireNonNull(projects, "projects");
        final List<Result> results = new ArrayList<>();
        final Map<String, List<Integer>> destinations = new HashMap<>();
        for (uToolSongProject project : projects) {
            final Result checked = check(project, usbRoot);
            // The index is taken before add, so it is the position the result will occupy.
            final int index = results.size();
            results.add(checked);
            if (usbRoot != null && checked.source() != null
                    && checked.songDirectory() != null) {
                final String name = Normalizer
                        .normalize(checked.songDirectory().toString(), Normalizer.Form.NFC)
                        .toLowerCase(Locale.ROOT);
                destinations.computeIfAbsent(name, ignored -> new ArrayList<>())
                        .add(index);
            }
        }
        // Every member of a group of two or more becomes CANNOT_EXPORT, the first one included.
        // The collision detail is appended to the existing details. Results are replaced by index,
        // so HashMap iteration order does not matter.
        for (List<Integer> group : destinations.values()) {
            if (group.size() > 1) {
                for (int index : group) {
                    final Result current = results.get(index);
                    final List<Detail> details = new ArrayList<>(current.details());
                    details.add(new Detail(Reason.TARGET_NAME_COLLISION,
                            "Multiple selected projects map to the same USB song folder.",
                            current.songDirectory()));
                    results.set(index, new Result(current.songName(),
                            Status.CANNOT_EXPORT, Action.NONE, details,
                            current.usbRoot(), current.songDirectory(),
                            current.source()));
                }
            }
        }
        return List.copyOf(results);
    }

    /**
     * Precondition: directory exists as a real directory. The SET is parsed first, then the
     * validation code and layout decide whether the media can be reused, and the media are checked
     * only when they can.
     */
    private static Result compare(uToolSongExporter.SourceInfo source, Path root,
                                  Path directory, uToolSongProject project)
            throws IOException {
        interrupted();
        final Path settings = directory.resolve(source.settingsName());
        BasicFileAttributes attrs = attributes(settings);
        // A song folder without a SET cannot be matched against anything, so everything is
        // exported again.
        if (attrs == null) {
            return result(source, Status.CHANGED, Action.FULL_EXPORT,
                    Reason.TARGET_SETTINGS_MISSING,
                    "Song folder exists but its SET file is missing.", settings,
                    root, directory);
        }
        // A symbolic link throws UnsafeTarget. Any other non-regular file throws IOException,
        // which check turns into CANNOT_EXPORT with TARGET_UNREADABLE.
        requireRegular(settings, attrs);

        final TargetSet target;
        try {
            // UnsafeTarget, such as an unsafe MIDI name, must stay CANNOT_EXPORT. Every other
            // parse or format error means the SET cannot be trusted and gives FULL_EXPORT.
            target = readSettings(settings, attrs.size(), source);
        } catch (UnsafeTarget ex) {
            throw ex;
        } catch (Exception ex) {
            interrupted();
            return result(source, Status.CHANGED, Action.FULL_EXPORT,
                    Reason.TARGET_SETTINGS_INVALID,
                    "Existing SET cannot be verified: " + message(ex), settings,
                    root, directory);
        }

        final List<Detail> details = new ArrayList<>();
        // readSettings returns "" when the SET has no validationcode element. The hex comparison
        // ignores case.
        final boolean hasCode = !target.validationCode().isEmpty();
        final boolean codeChanged = hasCode && !target.validationCode()
                .equalsIgnoreCase(source.validationCode());
        // At most one of these two details is added, and it is always the first entry, which the
        // replacement after media verification relies on.
        if (!hasCode) {
            details.add(new Detail(Reason.VALIDATION_CODE_UNKNOWN,
                    "Existing SET has no validation code; audio reuse cannot be established.",
                    settings));
        } else if (codeChanged) {
            details.add(new Detail(Reason.VALIDATION_CODE_CHANGED,
                    "Source validation code differs; individual changed files are not identifiable from the SET.",
                    settings));
        }

        // Only on UTRACK24 can a changed validation code still allow media reuse, by comparing PCM
        // samples. On other devices a changed code always leads to FULL_EXPORT.
        final boolean verifyPcm = codeChanged
                && source.device() == Constants.DEVICE_TYPE.UTRACK24;
        // The frame count is skipped for LP16 because readSettings stores 0 frames for that
        // device. A non-zero MIDI offset also counts as a different layout.
        final boolean sameLayout = target.channelCount() == source.channelCount()
                && target.rate() == source.samplingRate()
                && target.bits() == source.resolution()
                && (source.device() == Constants.DEVICE_TYPE.LP16
                    || target.frames() == source.totalSampleCount())
                && target.parts() == source.partFrames().size()
                && target.waveSwitches().equals(source.setData().waveSwitches())
                && Objects.equals(target.midiName(), source.midiFileName())
                && target.midiOffset() == 0L;
        if (!sameLayout) {
            String reason = "Existing SET audio/MIDI layout differs from the source export plan.";
            // The frame counts are added only when they are what differs, for example "WAV frame
            // count: 1000 on target, 1200 planned."
            if (source.device() != Constants.DEVICE_TYPE.LP16
                    && target.frames() != source.totalSampleCount()) {
                reason += " WAV frame count: " + target.frames()
                        + " on target, " + source.totalSampleCount()
                        + " planned.";
            }
            details.add(new Detail(Reason.TARGET_LAYOUT_DIFFERENT, reason,
                    settings));
        }
        // These checks run whatever the layout, so a linked media file makes the result
        // CANNOT_EXPORT even where a full export would follow. Absent files pass here.
        for (String name : source.waveNames()) {
            rejectSymlink(directory.resolve(name));
        }
        if (target.midiName() != null) {
            rejectSymlink(directory.resolve(target.midiName()));
        }

        // Media are verified only when the layout matches, a code is present, and the code is
        // either unchanged or can be checked by PCM. Otherwise control falls through to
        // FULL_EXPORT.
        if (sameLayout && hasCode && (!codeChanged || verifyPcm)) {
            try {
                if (source.midiFileName() != null) {
                    final Path midiPath = directory.resolve(source.midiFileName());
                    requireRegular(midiPath, attributes(midiPath));
                    final MidiFile midi = new MidiFile(midiPath.toString());
                    // Files.mismatch returns -1 only when the existing MIDI is byte-identical to
                    // the project's MIDI file.
                    if (!midi.readInfo() || !midi.isValid()
                            || Files.mismatch(midiPath, project.getMidiFile()
                                    .getFile().toPath()) != -1L) {
                        throw new IOException(
                                "Existing MIDI is invalid or differs from the source: "
                                    + midiPath);
                    }
                }
                for (int index = 0; index < source.waveNames().size(); index++) {
                    final Path wave = directory.resolve(source.waveNames().get(index));
                    requireRegular(wave, attributes(wave));
                    try (WavFile wav = WavFile.openWavFile(wave.toFile())) {
                        // LP16 wave files are expected to be mono; other devices expect
                        // source.channelCount() channels. Each part's frame count comes from
                        // framesInWave(index).
                        final int channels = source.device() == Constants.DEVICE_TYPE.LP16
                                ? 1 : source.channelCount();
                        if (wav.getNumChannels() != channels
                                || wav.getNumFrames() != source.framesInWave(index)
                                || wav.getSampleRate() != source.samplingRate()
                                || wav.getValidBits() != source.resolution()) {
                            throw new IOException(
                                    "Existing WAV header differs from the export plan: "
                                        + wave);
                        }
                    }
                }
                // Sample-level comparison runs last, only after every header has matched.
                if (verifyPcm) {
                    uToolSongExporter.verifyUTrack24Pcm(project, source,
                            directory);
                }
            } catch (UnsafeTarget ex) {
                throw ex;
            } catch (Exception ex) {
                interrupted();
                return result(source, Status.CHANGED, Action.FULL_EXPORT,
                        Reason.TARGET_MEDIA_INVALID, message(ex), directory,
                        root, directory);
            }
            interrupted();
            if (verifyPcm) {
                // Index 0 is the VALIDATION_CODE_CHANGED detail, because verifyPcm implies
                // codeChanged. It is replaced so the message says that only the SET needs
                // rewriting.
                details.set(0, new Detail(Reason.VALIDATION_CODE_CHANGED,
                        "Source validation code differs. WAV samples and MIDI match; only the SET needs updating.",
                        settings));
            }
            // A source timestamp of zero or less is always flagged, because it cannot confirm a
            // match.
            if (target.timestamp() != source.projectTimestamp()
                    || source.projectTimestamp() <= 0L) {
                details.add(new Detail(Reason.PROJECT_TIMESTAMP_CHANGED,
                        "Project timestamp differs; exported media checks passed.",
                        settings));
            }
            // defaultOutputs is false when any channel on the target has a non-zero output level
            // or output mute.
            if (target.midiSeconds() != source.midiLengthSeconds()
                    || target.midiFrames() != source.midiLengthSamples()
                    || !target.songName().equals(source.songName())
                    || !target.channels().equals(source.channels())
                    || !target.syncRole().equals(source.syncRole().xmlName())
                    || !target.defaultOutputs()) {
                details.add(new Detail(Reason.SETTINGS_CHANGED,
                        "Existing song/channel settings differ from the source project.",
                        settings));
            }
            // The media passed, so any remaining difference needs only a SET rewrite; with no
            // details the song is UP_TO_DATE.
            if (!details.isEmpty()) {
                return new Result(source.songName(), Status.CHANGED,
                        Action.UPDATE_SETTINGS, details, root, directory, source);
            }
            return result(source, Status.UP_TO_DATE, Action.NONE, Reason.MATCH,
                    "Project timestamp, validation code, settings and exported media layout match.",
                    settings, root, directory);
        }
        // Reached when the layout differs, the code is missing, or the code changed on a device
        // other than UTRACK24. Each of these cases added a detail, so details is never empty here.
        return new Result(source.songName(), Status.CHANGED, Action.FULL_EXPORT,
                details, root, directory, source);
    }

    /**
     * Values read from an existing SET. For LP16, frames is 0, parts is 1, waveSwitches is empty
     * and defaultOutputs is true.
     */
    private record TargetSet(long timestamp, String songName, String validationCode,
                             int channelCount, int rate, int bits, long frames, int parts,
                             List<Long> waveSwitches, String midiName, long midiSeconds,
                             long midiFrames, long midiOffset,
                             List<uToolSongExporter.ChannelSettings> channels,
                             boolean defaultOutputs, String syncRole) {
    }

    /**
     * Parses and range-checks an existing SET, throwing IOException, NumberFormatException or
     * ArithmeticException on anything unexpected. The size comes from the attributes compare
     * already read, and is checked before any parsing.
     */
    private static TargetSet readSettings(Path path, long size,
                                          uToolSongExporter.SourceInfo source)
            throws Exception {
        if (size > 1024L * 1024L) {
            throw new IOException("SET exceeds 1 MiB metadata limit");
        }
        final DocumentBuilderFactory factory = uToolSongProject.newXmlFactory();
        final DocumentBuilder builder = factory.newDocumentBuilder();
        // DefaultHandler ignores recoverable errors by default. Rethrowing them makes any parser
        // error abort the read; warnings are still ignored.
        builder.setErrorHandler(new DefaultHandler() {
            public void error(SAXParseException ex) throws SAXParseException {
                throw ex;
            }

            public void fatalError(SAXParseException ex) throws SAXParseException {
                throw ex;
            }
        });
        final Element root;
        try (InputStream input = Files.newInputStream(path)) {
            root = builder.parse(input).getDocumentElement();
        }
        // The root tag, version, device description and playback type must match exactly, with no
        // trimming.
        if (!root.getTagName().equals("song_settings")
                || !text(root, "version").equals("2.0")
                || !text(root, "target_device").equals(source.device().getDescription())
                || !text(root, "playback_type").equals("multitrack")) {
            throw new IOException("Unsupported SET format");
        }
        final boolean lp16 = source.device() == Constants.DEVICE_TYPE.LP16;
        final long timestamp = number(root, "timestamp");
        final String name = text(root, "song_name");
        final Element validation = child(root, "validationcode", false);
        final String code = validation == null ? ""
                : validation.getTextContent().strip();
        // The code must be empty or exactly 32 hex digits; a missing element is treated as "", not
        // as an error.
        if (timestamp < 0L || !(code.isEmpty() || code.matches("[0-9a-fA-F]{32}"))) {
            throw new IOException("Invalid SET timestamp/code");
        }
        // Math.toIntExact throws ArithmeticException for values outside int range, and compare
        // treats that as an invalid SET.
        final int count = Math.toIntExact(number(root, "channel_count"));
        final int rate = Math.toIntExact(number(root, "sampling_rate"));
        final int bits = Math.toIntExact(number(root, "resolution"));
        final long frames = lp16 ? 0L : number(root, "total_sample_count");
        final int parts = lp16 ? 1
                : Math.toIntExact(number(root, "wave_file_count"));
        // && binds tighter than ||, so the frames test applies only to non-LP16 devices. Accepted
        // values: 1 up to the device's channel count, parts 1 to 9999, four sampling rates, and 16
        // or 24 bits.
        if (count < 1 || count > source.device().getChannels()
                || !lp16 && frames < 1L || parts < 1 || parts > 9999
                || rate != 44100 && rate != 48000 && rate != 88200 && rate != 96000
                || bits != 16 && bits != 24) {
            throw new IOException("Invalid SET audio format");
        }
        List<Long> waveSwitches = new ArrayList<>();
        // Switch points must rise strictly, lie strictly between 0 and frames, and number at most
        // parts - 1. With frames 1000 and parts 3, switches 400 and 800 pass, but 0, 1000 or a
        // third switch fail. Whitespace between elements is allowed; other elements or text are
        // rejected.
        if (!lp16) {
            Element switches = child(root, "wave_file_switches", true);
            long previous = 0L;
            for (Node node = switches.getFirstChild(); node != null;
                    node = node.getNextSibling()) {
                if (node instanceof Element point && point.getTagName().equals("switch")) {
                    long frame = Long.parseLong(point.getTextContent().strip());
                    if (frame <= previous || frame >= frames
                            || waveSwitches.size() >= parts - 1) {
                        throw new IOException("Invalid WAV switch point");
                    }
                    waveSwitches.add(frame);
                    previous = frame;
                } else if (!node.getTextContent().isBlank()
                        || node instanceof Element) {
                    throw new IOException("Invalid WAV switch point");
                }
            }
        }
        Element midiElement = child(root, "midi_file", false);
        // A blank midi_file means no MIDI. A non-blank name is used as written, not stripped.
        final String midi = midiElement != null
                        && !midiElement.getTextContent().isBlank()
                        ? midiElement.getTextContent() : null;
        // The name is later resolved inside the song folder, so ".", "..", control characters,
        // slashes, backslashes and colons are refused. UnsafeTarget makes this CANNOT_EXPORT
        // rather than FULL_EXPORT.
        if (midi != null && (midi.equals(".") || midi.equals("..")
                || midi.chars().anyMatch(
                        c -> c < 32 || "/\\:".indexOf(c) >= 0))) {
            throw new UnsafeTarget(path, "SET references an unsafe MIDI filename");
        }
        // The MIDI length and offset fields are required only when a MIDI name is present.
        final long seconds = midi == null ? 0L : number(root, "midi_length");
        final long midiFrames = midi == null ? 0L
                : number(root, "midi_length_samples");
        final long offset = midi == null ? 0L : number(root, "midi_offset");
        if (seconds < 0L || midiFrames < 0L) {
            throw new IOException("Invalid SET MIDI duration");
        }
        final Element role = child(root, "sync_device", false);
        // An absent sync_device means "Standalone", which is later compared with
        // source.syncRole().xmlName().
        final String syncRole = role == null ? "Standalone"
                : role.getTextContent().strip();

        // LP16 keeps levels, pans and mutes in three separate lists keyed by channel. They must
        // hold count entries with identical keys. Entries come out in ascending channel order from
        // the TreeMap built by monoSettings. Track names are not read from the SET; they are
        // copied from the source by output channel, or "" if none matches.
        if (lp16) {
            Map<Integer, Double> levels = monoSettings(root, "output_level");
            Map<Integer, Double> pans = monoSettings(root, "monitor_pan");
            Map<Integer, Double> mutes = monoSettings(root, "channel_mute");
            if (levels.size() != count || !levels.keySet().equals(pans.keySet())
                    || !levels.keySet().equals(mutes.keySet())) {
                throw new IOException("Inconsistent LP-16 channel settings");
            }
            List<uToolSongExporter.ChannelSettings> settings = levels.entrySet()
                    .stream().map(entry -> {
                        int output = entry.getKey();
                        String trackName = source.channels().stream()
                                .filter(channel -> channel.outputChannel() == output)
                                .map(uToolSongExporter.ChannelSettings::trackName)
                                .findFirst().orElse("");
                        return new uToolSongExporter.ChannelSettings(output,
                                trackName, entry.getValue(),
                                mutes.get(output).intValue(), pans.get(output));
                    }).toList();
            return new TargetSet(timestamp, name, code, count, rate, bits,
                    frames, parts, List.copyOf(waveSwitches), midi, seconds,
                    midiFrames, offset, settings, true, syncRole);
        }

        // Channel elements must run in order with id "0", "1", and so on, so the second channel
        // must carry id="1". The output must lie below the device's channel count, and the mute
        // must be 0 or 1.
        Element channels = child(root, "channels", true);
        List<uToolSongExporter.ChannelSettings> settings = new ArrayList<>();
        boolean outputs = true;
        for (Node node = channels.getFirstChild(); node != null;
                node = node.getNextSibling()) {
            if (node instanceof Element ch) {
                if (!ch.getTagName().equals("channel")
                        || !ch.getAttribute("id").equals(Integer.toString(settings.size()))) {
                    throw new IOException("Invalid SET channel order");
                }
                final int output = Math.toIntExact(number(ch, "output_channel"));
                final int mute = Math.toIntExact(number(ch, "monitor_mute"));
                final double volume = decimal(ch, "monitor_volume");
                final double pan = decimal(ch, "monitor_pan");
                if (output < 0 || output >= source.device().getChannels()
                        || (mute != 0 && mute != 1)) {
                    throw new IOException("Invalid SET channel settings");
                }
                // outputs stays true only while every channel has output_level 0 and output_mute
                // 0.
                outputs &= decimal(ch, "output_level") == 0.0
                        && number(ch, "output_mute") == 0L;
                settings.add(new uToolSongExporter.ChannelSettings(output,
                        text(ch, "track_name"), volume, mute, pan));
            }
        }
        // The declared channel_count must match the number of channel elements actually listed.
        if (settings.size() != count) {
            throw new IOException("SET channel count differs from its channel list");
        }
        return new TargetSet(timestamp, name, code, count, rate, bits, frames,
                parts, List.copyOf(waveSwitches), midi, seconds, midiFrames,
                offset, List.copyOf(settings), outputs, syncRole);
    }

    /**
     * Reads <chan id="n"> children with 1-based ids, stored 0-based; for example, id="16" becomes
     * 15, the highest allowed. Duplicates are caught by putIfAbsent. The id and value are parsed
     * before the tag check, so non-numeric text throws NumberFormatException, which compare also
     * treats as an invalid SET.
     */
    private static Map<Integer, Double> monoSettings(Element root, String name)
            throws IOException {
        final TreeMap<Integer, Double> result = new TreeMap<>();
        final Element parent = child(root, name, true);
        for (Node node = parent.getFirstChild(); node != null;
                node = node.getNextSibling()) {
            if (node instanceof Element channel) {
                final int id = Integer.parseInt(channel.getAttribute("id")) - 1;
                final double value = Double.parseDouble(channel.getTextContent().strip());
                if (!channel.getTagName().equals("chan") || id < 0 || id >= 16
                        || !Double.isFinite(value)
                        || name.equals("channel_mute")
                                && value != 0.0 && value != 1.0
                        || result.putIfAbsent(id, value) != null) {
                    throw new IOException("Invalid LP-16 channel settings");
                }
            }
        }
        return result;
    }

    /**
     * Searches direct children only. A second match is an error even for optional fields, and an
     * absent optional field returns null.
     */
    private static Element child(Element parent, String tag, boolean required)
            throws IOException {
        Element result = null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && e.getTagName().equals(tag)) {
                if (result != null) {
                    throw new IOException("Duplicate SET field: " + tag);
                }
                result = e;
            }
        }
        if (result == null && required) {
            throw new IOException("Missing SET field: " + tag);
        }
        return result;
    }

    /**
     * Returns the field's raw text without trimming; callers that parse numbers trim it
     * themselves.
     */
    private static String text(Element parent, String tag) throws IOException {
        Element field = child(parent, tag, true);
        for (Node n = field.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                throw new IOException("Nested SET field: " + tag);
            }
        }
        return field.getTextContent();
    }

    private static long number(Element parent, String tag) throws IOException {
        return Long.parseLong(text(parent, tag).trim());
    }

    private static double decimal(Element parent, String tag) throws IOException {
        final double value = Double.parseDouble(text(parent, tag).trim());
        if (!Double.isFinite(value)) {
            throw new IOException("Invalid SET number: " + tag);
        }
        // -0.0 == 0.0 is true, so a signed zero is returned as 0.0 and is not seen as a difference
        // by comparisons that tell the two apart, such as Double.equals.
        return value == 0.0 ? 0.0 : value;
    }

    /**
     * NOFOLLOW_LINKS makes a symbolic link report itself rather than its target. Only
     * NoSuchFileException maps to null; other I/O errors propagate.
     */
    private static BasicFileAttributes attributes(Path path) throws IOException {
        try {
            return Files.readAttributes(path, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException ex) {
            return null;
        }
    }

    private static void requireDirectory(Path path, BasicFileAttributes attrs)
            throws IOException {
        if (attrs.isSymbolicLink() || !attrs.isDirectory()) {
            throw new UnsafeTarget(path,
                    "Not a real USB song directory: " + path);
        }
    }

    /**
     * A missing file gives a plain IOException, which compare's media block reports as
     * TARGET_MEDIA_INVALID; only a link escalates to UnsafeTarget.
     */
    private static void requireRegular(Path path, BasicFileAttributes attrs)
            throws IOException {
        if (attrs == null) {
            throw new IOException("Exported file is missing: " + path);
        }
        if (attrs.isSymbolicLink()) {
            throw new UnsafeTarget(path,
                    "Exported file is a symbolic link: " + path);
        }
        if (!attrs.isRegularFile()) {
            throw new IOException("Not an exported file: " + path);
        }
    }

    /**
     * Unlike requireRegular, an absent file passes, because this runs before it is known whether
     * the media will be checked.
     */
    private static void rejectSymlink(Path path) throws IOException {
        BasicFileAttributes attrs = attributes(path);
        if (attrs != null && attrs.isSymbolicLink()) {
            throw new UnsafeTarget(path,
                    "Exported file is a symbolic link: " + path);
        }
    }

    /**
     * Being an IOException, it passes through every method that declares IOException. Every catch
     * must handle it before IOException or Exception to keep the TARGET_PATH_UNSAFE outcome. path
     * names the offending file or folder.
     */
    private static final class UnsafeTarget extends IOException {
        final Path path;

        UnsafeTarget(Path path, String message) {
            super(message);
            this.path = path;
        }
    }

    /**
     * Only results that need an export are checked, against the folder where files would be
     * written. A failure replaces the whole result, dropping its earlier details.
     */
    private static Result writable(Result result, Path parent) {
        if (result.requiresExport() && !Files.isWritable(parent)) {
            return result(result.source(), Status.CANNOT_EXPORT, Action.NONE,
                    Reason.TARGET_NOT_WRITABLE,
                    "USB destination is not writable.", parent,
                    result.usbRoot(), result.songDirectory());
        }
        return result;
    }

    /**
     * Builds a single-detail result, taking the song name from the source.
     */
    private static Result result(uToolSongExporter.SourceInfo source, Status status,
                                  Action action, Reason reason, String message,
                                  Path problem, Path root, Path directory) {
        return result(source.songName(), status, action, reason, message, problem,
                root, directory, source);
    }

    private static Result result(String songName, Status status, Action action,
                                  Reason reason, String message, Path problem,
                                  Path root, Path directory,
                                  uToolSongExporter.SourceInfo source) {
        return new Result(songName, status, action,
                List.of(new Detail(reason, message, problem)), root, directory,
                source);
    }

    /**
     * Falls back to the exception's simple class name, such as "NullPointerException", when the
     * exception has no message.
     */
    private static String message(Exception ex) {
        return ex.getMessage() == null ? ex.getClass().getSimpleName()
                : ex.getMessage();
    }

    /**
     * isInterrupted leaves the interrupt flag set, so callers further up still see that the thread
     * was interrupted.
     */
    private static void interrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Export check interrupted");
        }
    }
}
