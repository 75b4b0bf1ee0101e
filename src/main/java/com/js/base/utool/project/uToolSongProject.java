/*
 * Loads a song project XML file into song-wide fields and a list of tracks, and turns them into
 * the XML SET file the player reads. The constructor reads each track's WAV header and any MIDI
 * file as it parses. Export settings are not part of the project file: callers set them, and only
 * copyForExport carries them into a copy. getSetBytes combines the loaded fields with figures the
 * caller passes in a SetExportData, and exportRole always supplies the sync_device element.
 */
package com.js.base.utool.project;

import com.js.base.Constants;
import com.js.base.Utilities;
import com.js.base.midi.MidiFile;
import com.js.base.wav.WavFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** A multitrack song project: its audio tracks, optional MIDI file and the device it is made for. */
public class uToolSongProject {
	/** One output channel of the song, fed by one channel of a WAV file. */
	public static class uToolProjectTrack {
		/**
		 * The sort key of tracksForSetExport. It is written unchanged as output_channel, and as
		 * channel + 1 in the LP16 chan ids.
		 */
		public int channel;
		public String trackName;
		/**
		 * Read when the project loads. A file that can't be read leaves this object with isValid
		 * false rather than throwing.
		 */
		public WavFile.WavInformation audioFile;
		public int audioFileTrackIndex;
		public double monitorLevel;
		public int monitorMute;
		public double monitorPan;
	}

	/** Audio layout and validation code written to a SET file. */
	public record SetExportData(long totalSampleCount, int waveFileCount, String validationCode, List<Long> waveSwitches) {
		/**
		 * The validation code must be empty or exactly 32 hex digits, so "abc" throws and a null
		 * code throws a NullPointerException. List.copyOf gives an unmodifiable copy, so later
		 * changes to the caller's list don't reach the record, and a null list or null element
		 * throws.
		 */
		public SetExportData {
			if(!validationCode.isEmpty() && !validationCode.matches("[0-9a-fA-F]{32}"))
				throw new IllegalArgumentException("Invalid validation code: " + validationCode);
			waveSwitches = List.copyOf(waveSwitches);
		}

		/**
		 * For exports that have no wave file switches.
		 */
		public SetExportData(long totalSampleCount, int waveFileCount, String validationCode) {
			this(totalSampleCount, waveFileCount, validationCode, List.of());
		}
	}

	private String fileName;
	private String songName;
	/**
	 * Kept when the project has no song_type element.
	 */
	private String songType = "multitrack";
	private long timeStamp;
	private int samplingRate;
	private int resolution;
	private Constants.DEVICE_TYPE deviceType;
	private int syncUnits = 1;
	private MidiFile midiFile;
	private List<uToolProjectTrack> tracks = new ArrayList<>();

	/**
	 * The four export fields below are never read from or written to the project file. getClone
	 * leaves them at these defaults, and copyForExport copies them.
	 */
	private boolean audioConversion;
	private uToolSongExporter.SyncRole exportRole = uToolSongExporter.SyncRole.STANDALONE;
	private long exportFrameFloor;
	private boolean silentExport;

	/**
	 * Throws IOException if the root element isn't song_project, or if sampling_rate, resolution
	 * or a track's channel or audio_file is missing. A field that is not a number throws
	 * NumberFormatException. The audio and MIDI paths are resolved against the project file's
	 * directory.
	 */
	public uToolSongProject(String projectFile, String projectsDir) throws Exception {
		File file = new File(projectFile).getAbsoluteFile();
		Element root = newXmlFactory().newDocumentBuilder().parse(file).getDocumentElement();
		if(!root.getTagName().equals("song_project"))
			throw new IOException("Not a song project: " + projectFile);
		fileName = file.getPath();
		// Drops the project extension only when it is present. "Intro" plus that extension becomes
		// "Intro", and any other name is kept whole.
		songName = file.getName().endsWith(Constants.SONGPROJECT_FILE_EXT)
			? file.getName().substring(0, file.getName().length() - Constants.SONGPROJECT_FILE_EXT.length()) : file.getName();
		deviceType = Utilities.getDeviceTypeFromPath(projectsDir, projectFile);
		songType = text(root, "song_type", songType);
		timeStamp = Long.parseLong(text(root, "timestamp", "0"));
		// A null fallback makes text() throw when the field is absent, so these two fields are
		// required.
		samplingRate = Integer.parseInt(text(root, "sampling_rate", null));
		resolution = Integer.parseInt(text(root, "resolution", null));
		syncUnits = Integer.parseInt(text(root, "sync_units", "1"));
		// An empty or absent midi_file element leaves the project without MIDI and midiFile null.
		String midi = text(root, "midi_file", "");
		if(!midi.isEmpty())
			setMidiFile(readMidi(file.getParentFile().toPath().resolve(midi)));
		// getElementsByTagName searches all descendants in document order, not only direct
		// children.
		NodeList trackNodes = root.getElementsByTagName("track");
		for(int i = 0; i < trackNodes.getLength(); i++) {
			Element node = (Element)trackNodes.item(i);
			uToolProjectTrack track = newTrack();
			track.channel = Integer.parseInt(text(node, "channel", null));
			track.trackName = text(node, "track_name", "");
			// normalize() folds "." and ".." segments in the relative audio_file path before the
			// header is read.
			track.audioFile = new WavFile.WavInformation(
				file.getParentFile().toPath().resolve(text(node, "audio_file", null)).normalize().toString());
			track.audioFileTrackIndex = Integer.parseInt(text(node, "audio_file_track", "0"));
			track.monitorLevel = Double.parseDouble(text(node, "monitor_level", "0"));
			track.monitorMute = Integer.parseInt(text(node, "monitor_mute", "0"));
			track.monitorPan = Double.parseDouble(text(node, "monitor_pan", "0"));
			addTrack(track);
		}
	}

	/**
	 * Each track is copied into a new object, so editing the copy's tracks leaves the source's
	 * tracks alone. The WavInformation and MidiFile objects themselves are shared.
	 */
	private uToolSongProject(uToolSongProject source) {
		fileName = source.fileName; songName = source.songName; songType = source.songType;
		timeStamp = source.timeStamp; samplingRate = source.samplingRate; resolution = source.resolution;
		deviceType = source.deviceType; syncUnits = source.syncUnits; midiFile = source.midiFile;
		for(uToolProjectTrack track: source.tracks) {
			uToolProjectTrack copy = newTrack();
			copy.channel = track.channel; copy.trackName = track.trackName; copy.audioFile = track.audioFile;
			copy.audioFileTrackIndex = track.audioFileTrackIndex; copy.monitorLevel = track.monitorLevel;
			copy.monitorMute = track.monitorMute; copy.monitorPan = track.monitorPan;
			tracks.add(copy);
		}
	}

	/**
	 * Takes the first descendant with that tag and strips surrounding whitespace, so "<timestamp>
	 * 12 </timestamp>" gives "12". It returns the fallback when the tag is absent and throws when
	 * the fallback is null.
	 */
	private static String text(Element parent, String tag, String fallback) throws IOException {
		NodeList nodes = parent.getElementsByTagName(tag);
		if(nodes.getLength() > 0)
			return nodes.item(0).getTextContent().strip();
		if(fallback == null)
			throw new IOException("Missing project field: " + tag);
		return fallback;
	}

	/**
	 * readInfo runs before the object is returned, so its length and frame figures are ready for
	 * the callers.
	 */
	private static MidiFile readMidi(Path path) throws Exception {
		MidiFile midi = new MidiFile(path.toAbsolutePath().normalize().toString());
		midi.readInfo();
		return midi;
	}

	public String getFileName() { return fileName; }
	public String getSongName() { return songName; }
	public String getSongType() { return songType; }
	public long getTimeStamp() { return timeStamp; }
	public int getSamplingRate() { return samplingRate; }
	public int getResolution() { return resolution; }
	public Constants.DEVICE_TYPE getDeviceType() { return deviceType; }
	public int getSyncUnits() { return syncUnits; }
	public void setSyncUnits(int syncUnits) { this.syncUnits = syncUnits; }
	public MidiFile getMidiFile() { return midiFile; }
	public void setMidiFile(MidiFile midiFile) { this.midiFile = midiFile; }
	public String getMidiFileName() { return midiFile == null ? null : midiFile.getFileName(); }
	/**
	 * This is the live list, so changes to it change the project.
	 */
	public List<uToolProjectTrack> getTracks() { return tracks; }
	public uToolProjectTrack newTrack() { return new uToolProjectTrack(); }
	public void addTrack(uToolProjectTrack track) { tracks.add(Objects.requireNonNull(track, "track")); }

	/** The tracks in output-channel order: the order of the exported WAV channels and the SET's channel list. */
	public List<uToolProjectTrack> tracksForSetExport() {
		// The sort is stable: tracks with channels 2, 0, 1 come out as 0, 1, 2, and tracks that
		// share a channel keep their load order. Stream.toList returns an unmodifiable list.
		return tracks.stream().sorted(Comparator.comparingInt(track -> track.channel)).toList();
	}

	/**
	 * The clone keeps the export settings at their defaults (STANDALONE, 0, no silent export, no
	 * audio conversion).
	 */
	public uToolSongProject getClone() {
		return new uToolSongProject(this);
	}

	/** A copy that also keeps the export settings, taken before an export starts. */
	public uToolSongProject copyForExport() {
		uToolSongProject copy = new uToolSongProject(this);
		copy.audioConversion = audioConversion;
		// Goes through setSyncExport, so the copied role is checked for null again.
		copy.setSyncExport(exportRole, exportFrameFloor, silentExport);
		return copy;
	}

	public void setAudioConversionEnabled(boolean enabled) { audioConversion = enabled; }
	public boolean audioConversionEnabled() { return audioConversion; }

	public void setSyncExport(uToolSongExporter.SyncRole role, long frames, boolean silent) {
		// A null role is refused here, so getSetBytes can always call exportRole.xmlName().
		exportRole = Objects.requireNonNull(role, "role");
		exportFrameFloor = frames;
		silentExport = silent;
	}

	public uToolSongExporter.SyncRole exportRole() { return exportRole; }
	public long exportFrameFloor() { return exportFrameFloor; }
	public boolean silentExport() { return silentExport; }

	public long midiExportFrames() {
		// Counts frames at the project's sampling rate, and gives 0 when there is no MIDI file.
		return midiFile == null ? 0 : midiFile.getTotalNrOfFrames(samplingRate);
	}

	public long midiSetSamples() {
		// midi_length_samples in the SET is the same number as midiExportFrames.
		return midiExportFrames();
	}

	public long midiSetSeconds() {
		// 0 when there is no MIDI file.
		return midiFile == null ? 0 : midiFile.getTotalLength().secondsCeil;
	}

	/** Points the project at the exported copy of its MIDI file. */
	public void useCopiedMidiFile(Path copy) throws Exception {
		// After this, getSetBytes writes the copy's file name as midi_file.
		midiFile = readMidi(copy);
	}

	public String getValidationCode() throws IOException {
		return uToolSongValidation.calculate(this);
	}

	/** The song's length: its longest track audio or its MIDI, whichever is longer. */
	public double getValidationDurationSeconds() {
		// For example, 90 s of MIDI with one track of 4,410,000 frames at 44,100 Hz gives 100 s.
		// Tracks whose sample rate is 0, such as unreadable files, are skipped.
		double seconds = midiFile == null ? 0 : midiFile.getLengthMicroseconds() / 1_000_000d;
		for(uToolProjectTrack track: tracks)
			if(track.audioFile != null && track.audioFile.sampleRate > 0)
				seconds = Math.max(seconds, (double)track.audioFile.numFrames / track.audioFile.sampleRate);
		return seconds;
	}

	public String getTargetSetFileName() {
		// Every LP16 song uses the same fixed name.
		return deviceType == Constants.DEVICE_TYPE.LP16 ? "song.set" : songName + Constants.SONGPROJECT_FILE_TARGET_EXT;
	}

	/** Refuses text that an XML 1.0 document can't hold. */
	public static void validateXmlText(String text) throws IOException {
		// Works by code point. An unpaired surrogate keeps its own value in the 0xD800–0xDFFF
		// range and is refused, as are U+FFFE, U+FFFF and the control characters below 0x20 other
		// than tab, LF and CR.
		if(text == null)
			throw new IOException("Missing text");
		for(int c: text.codePoints().toArray())
			if(!(c == 0x9 || c == 0xA || c == 0xD || c >= 0x20 && c <= 0xD7FF || c >= 0xE000 && c <= 0xFFFD || c >= 0x10000))
				throw new IOException("Text contains a character XML can't hold: " + text);
	}

	/** The factory that reads project and SET files; they carry no DTD. */
	public static DocumentBuilderFactory newXmlFactory() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Any DOCTYPE then makes parsing fail. setFeature throws if the parser doesn't support the
		// feature, which is why the method declares Exception.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory;
	}

	/** The SET file that tells the player how to play the exported song. */
	public byte[] getSetBytes(SetExportData data) throws Exception {
		Document doc = newXmlFactory().newDocumentBuilder().newDocument();
		Element root = add(doc, doc, "song_settings", null);
		add(doc, root, "version", "2.0");
		// deviceType must be set, or getDescription throws a NullPointerException.
		add(doc, root, "target_device", deviceType.getDescription());
		add(doc, root, "playback_type", "multitrack");
		add(doc, root, "timestamp", timeStamp);
		add(doc, root, "song_name", songName);
		add(doc, root, "validationcode", data.validationCode());
		List<uToolProjectTrack> channels = tracksForSetExport();
		// The count of tracks, taken from the list sorted by channel so that it matches the
		// entries below.
		add(doc, root, "channel_count", channels.size());
		add(doc, root, "sampling_rate", samplingRate);
		add(doc, root, "resolution", resolution);
		// Two layouts. LP16 gets three lists of chan entries with id = channel + 1; other devices
		// get sample figures, wave switches and one channel element per track with id = its
		// position. Channels 3 and 5 give LP16 ids 4 and 6, but other ids 0 and 1 with
		// output_channel 3 and 5.
		if(deviceType == Constants.DEVICE_TYPE.LP16) {
			Element levels = add(doc, root, "output_level", null);
			Element pans = add(doc, root, "monitor_pan", null);
			Element mutes = add(doc, root, "channel_mute", null);
			for(uToolProjectTrack track: channels) {
				add(doc, levels, "chan", track.monitorLevel).setAttribute("id", Integer.toString(track.channel + 1));
				add(doc, pans, "chan", track.monitorPan).setAttribute("id", Integer.toString(track.channel + 1));
				add(doc, mutes, "chan", track.monitorMute).setAttribute("id", Integer.toString(track.channel + 1));
			}
		} else {
			// These figures come from the caller's data and are not computed from the tracks here.
			add(doc, root, "total_sample_count", data.totalSampleCount());
			add(doc, root, "wave_file_count", data.waveFileCount());
			Element switches = add(doc, root, "wave_file_switches", null);
			for(long frame: data.waveSwitches())
				add(doc, switches, "switch", frame);
			Element list = add(doc, root, "channels", null);
			for(int i = 0; i < channels.size(); i++) {
				uToolProjectTrack track = channels.get(i);
				Element channel = add(doc, list, "channel", null);
				channel.setAttribute("id", Integer.toString(i));
				add(doc, channel, "output_channel", track.channel);
				add(doc, channel, "track_name", track.trackName);
				add(doc, channel, "monitor_volume", track.monitorLevel);
				add(doc, channel, "monitor_mute", track.monitorMute);
				add(doc, channel, "monitor_pan", track.monitorPan);
				// Output level and mute are written as fixed zeros, whatever the track says.
				add(doc, channel, "output_level", 0.0);
				add(doc, channel, "output_mute", 0);
			}
		}
		if(midiFile != null) {
			// Only the file name is written, without its directory.
			add(doc, root, "midi_file", midiFile.getFile().getName());
			add(doc, root, "midi_length", midiSetSeconds());
			add(doc, root, "midi_length_samples", midiSetSamples());
			add(doc, root, "midi_offset", 0);
		}
		add(doc, root, "sync_device", exportRole.xmlName());

		// Indented UTF-8 output. The bytes are returned rather than written, so saveAsSet and
		// other callers decide what to do with them.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	public void saveAsSet(String path, SetExportData data) throws Exception {
		// Files.write creates the file or truncates an existing one.
		Files.write(Path.of(path), getSetBytes(data));
	}

	/**
	 * A null value gives an empty element, which is used as a container. Other values go through
	 * toString, so a double level of 0 is written as "0.0".
	 */
	private static Element add(Document doc, org.w3c.dom.Node parent, String tag, Object value) {
		Element element = doc.createElement(tag);
		if(value != null)
			element.setTextContent(value.toString());
		parent.appendChild(element);
		return element;
	}
}
