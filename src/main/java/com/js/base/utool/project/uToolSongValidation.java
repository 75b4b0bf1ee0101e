/*
 * Derives a hex MD5 fingerprint of a song project's settings and the identities of its MIDI and
 * audio files, so a stored value can be compared against a recomputed one. The project overload
 * resolves each file to an absolute normalized path, reads its modification time and the WAV
 * sample rate, and maps rates and bit depths to small codes. It then hands everything to the
 * primitive overload, which packs fixed-width little-endian fields into the digest. Field order,
 * widths and byte order all feed the hash, so changing any of them changes every result.
 */
package com.js.base.utool.project;

import com.js.base.wav.WavFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Compatibility validation calculator for song projects. */
public final class uToolSongValidation {
	/** File identity; the modification time is hashed at one-second precision. */
	public record Source(String fullPath, long modifiedTimeMillis) {
		/**
		 * Only the path is checked; any time value, including zero or negative, is kept and later
		 * floored to a whole second.
		 */
		public Source {
			Objects.requireNonNull(fullPath, "fullPath");
		}
	}

	/** Multitrack row: output channel, audio source, channel within the source and its sampling rate code. */
	public record Track(int channel, Source source, int sourceChannel, int samplingRateCode) {
		/**
		 * Only the source is null-checked; channel indexes and the rate code are taken as given.
		 */
		public Track {
			Objects.requireNonNull(source, "source");
		}
	}

	private uToolSongValidation() {
	}

	/**
	 * The digest covers a 36-byte block followed by one 28-byte block per track. The 36-byte block
	 * holds two ints, the duration, the MIDI path hash and floored time, and the type code. Tracks
	 * are hashed in list order, so reordering them changes the result, and a null MIDI source is
	 * written as two zero longs.
	 */
	public static String calculate(
		int samplingRateCode,
		int resolutionCode,
		double durationSeconds,
		int projectTypeCode,
		Source midi,
		List<Track> tracks
	) {
		if(!Double.isFinite(durationSeconds) || durationSeconds < 0)
			throw new IllegalArgumentException("Invalid song duration");
		Objects.requireNonNull(tracks, "tracks");
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch(NoSuchAlgorithmException ex) {
			throw new IllegalStateException("MD5 unavailable", ex);
		}

		ByteBuffer header = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
		header.putInt(samplingRateCode)
			.putInt(resolutionCode)
			.putDouble(durationSeconds)
			.putLong(midi == null ? 0L : pathHash(midi.fullPath()))
			.putLong(midi == null ? 0L : wholeSecondMillis(midi.modifiedTimeMillis()))
			.putInt(projectTypeCode);
		md5.update(header.array());

		for(Track track: tracks) {
			// The 36-byte buffer is reused, but only bytes up to the current position, 28 per
			// track, are hashed, so leftovers from the header block never enter the digest.
			header.clear();
			header.putInt(track.channel())
				.putLong(pathHash(track.source().fullPath()))
				.putLong(wholeSecondMillis(track.source().modifiedTimeMillis()))
				.putInt(track.sourceChannel())
				.putInt(track.samplingRateCode());
			md5.update(header.array(), 0, header.position());
		}
		return HexFormat.of().formatHex(md5.digest());
	}

	/** Computes the validation hash for a multitrack project from its MIDI file and audio sources. */
	public static String calculate(uToolSongProject project) throws IOException {
		Objects.requireNonNull(project, "project");
		if(!"multitrack".equals(project.getSongType()))
			throw new IllegalArgumentException("Validation currently supports multitrack songs only");

		Source midiSource = null;
		String midiPath = project.getMidiFileName();
		// A missing MIDI file or a path that is not a regular file leaves the MIDI source null,
		// hashed as zeros; other read errors propagate.
		if(midiPath != null && !midiPath.isEmpty()) {
			Path midi = Path.of(midiPath).toAbsolutePath().normalize();
			try {
				BasicFileAttributes a = Files.readAttributes(midi, BasicFileAttributes.class);
				if(a.isRegularFile())
					midiSource = new Source(midi.toString(), a.lastModifiedTime().toMillis());
			} catch(NoSuchFileException ignored) {
			}
		}

		record Audio(Source source, int rate) {}
		// Tracks naming the same normalized path share one Source and rate, so each WAV is read
		// once.
		Map<Path, Audio> byPath = new HashMap<>();
		List<Track> tracks = new ArrayList<>();
		for(uToolSongProject.uToolProjectTrack track: project.getTracks()) {
			if(track == null || track.audioFile == null || track.audioFile.file == null)
				throw new IOException("Track has no audio source");
			Path path = track.audioFile.file.toPath().toAbsolutePath().normalize();
			Audio audio = byPath.get(path);
			if(audio == null) {
				BasicFileAttributes a = Files.readAttributes(path, BasicFileAttributes.class);
				if(!a.isRegularFile())
					throw new IOException("Not an audio file: " + path);
				WavFile.WavInformation info = new WavFile.WavInformation(path.toString());
				if(!info.isValid)
					throw new IOException("Cannot validate WAV: " + path + ": " + info.errorMessage);
				audio = new Audio(
					new Source(path.toString(), a.lastModifiedTime().toMillis()),
					samplingRateCode((int)info.sampleRate));
				byPath.put(path, audio);
			}
			// The rate code here comes from the WAV header, not from the project's own sampling
			// rate.
			tracks.add(new Track(track.channel, audio.source(), track.audioFileTrackIndex, audio.rate()));
		}

		int resolution = switch(project.getResolution()) {
			case 16 -> 1;
			case 24 -> 2;
			case 32 -> 3;
			default -> throw new IllegalArgumentException("Unsupported resolution: " + project.getResolution());
		};
		// The literal 1 is the project type code passed for multitrack songs, the only type
		// accepted above.
		return calculate(
			samplingRateCode(project.getSamplingRate()), resolution, project.getValidationDurationSeconds(),
			1, midiSource, tracks);
	}

	/** Polynomial hash (base 101) over the path's code points. */
	static long pathHash(String path) {
		// Overflow wraps silently; for "ab" the result is 97*101+98 = 9895.
		long h = 0;
		for(int i = 0; i < path.length(); ) {
			int c = path.codePointAt(i);
			h = h * 101 + c;
			i += Character.charCount(c);
		}
		return h;
	}

	private static long wholeSecondMillis(long millis) {
		// Floors toward negative infinity: 1999 gives 1000 and -1 gives -1000, so times within the
		// same second hash alike.
		return Math.floorDiv(millis, 1000) * 1000;
	}

	private static int samplingRateCode(int hz) {
		// Any rate not listed, such as 22050, maps to 6.
		return switch(hz) {
			case 44100 -> 1;
			case 48000 -> 2;
			case 88200 -> 3;
			case 96000 -> 4;
			default -> 6;
		};
	}
}
