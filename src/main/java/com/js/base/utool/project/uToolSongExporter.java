/*
 * Plans and writes a song export directory under a USB root. A snapshot of the project is
 * validated and its tracks are bound to opened source WAV channels, which are format-converted
 * only when writing. The song length is the longest of the sources, the MIDI length and the
 * project's floor. That length is split into parts, which are streamed block by block into a
 * staging directory beside the target together with a copied MIDI file and the descriptor. The
 * staging directory is moved into place only after every file is finished. inspectSources runs the
 * same planning without writing, verifyUTrack24Pcm replays it to compare existing files, and
 * forSyncUnit cuts a stacked project into per-unit projects of equal length.
 */
package com.js.base.utool.project;

import com.js.base.Constants;
import com.js.base.midi.MidiFile;
import com.js.base.wav.WavFile;
import com.js.base.wav.WavFileException;
import com.js.base.wav.WavTools;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.DoubleConsumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Exports a song project as a multitrack song directory.
 *
 * <p>The directory contains one generated {@code .set} song descriptor, the
 * song's WAV audio and an optional copied MIDI file. In uTrack24 song mode the
 * audio is one multichannel WAV file, split into numbered parts sized against a
 * 2&nbsp;GiB limit. LP16 uses {@code song.set} and one mono WAV file per
 * channel.</p>
 */
public final class uToolSongExporter
{
	/**
	 * Per-part byte ceiling for uTrack24 WAV files, 2^31 bytes; partFrames sizes parts so that the
	 * header, the audio and one block of headroom stay within it.
	 */
	private static final long UTRACK_PART_BYTES = 0x80000000L;

	/** Utility for filesystem, WAV and MIDI exports. */
	private uToolSongExporter() { }

	/**
	 * Picks the existing primary folder, else an existing legacy-named folder, else the primary
	 * path even when it is absent, so the exporter can create it. The existence checks do not
	 * follow links, so a link at the primary name counts as present.
	 */
	public static Path getMultitrackDirectory(Path root)
	{
		Path primary = root.resolve(Constants.MAP_EXPORT_TARGET_MULTITRACK);
		if (Files.exists(primary, LinkOption.NOFOLLOW_LINKS))
			return primary;
		Path legacy = root.resolve("MultiTrack Songs");
		return Files.exists(legacy, LinkOption.NOFOLLOW_LINKS) ? legacy : primary;
	}

	public static Path getMultitrackDirectory(Path root, Constants.DEVICE_TYPE deviceType)
	{
		// LP16 always exports into the recording target; other devices go through the
		// primary/legacy lookup.
		return deviceType == Constants.DEVICE_TYPE.LP16 ? root.resolve(Constants.MAP_EXPORT_TARGET_RECORDING) : getMultitrackDirectory(root);
	}

	/**
	 * Role written for a linked export; forSyncUnit maps unit n to values()[n+1], so unit 0
	 * becomes MASTER and units 1 to 3 become SLAVE1 to SLAVE3.
	 */
	public enum SyncRole { STANDALONE("Standalone"), MASTER("Master"), SLAVE1("Slave1"), SLAVE2("Slave2"), SLAVE3("Slave3");
		private final String xmlName; SyncRole(String xmlName) { this.xmlName=xmlName; } public String xmlName() { return xmlName; } }

	/** Adapt one stacked project to a logical target in a linked batch. */
	public static uToolSongProject forSyncUnit(uToolSongProject source, int unit, int unitCount) throws Exception
	{
		// Only uTrack24 stacks of 2 to 4 units whose declared unit count matches the requested
		// count are split, and unit must index one of them.
		if(source.getDeviceType()!=Constants.DEVICE_TYPE.UTRACK24||unitCount<2||unitCount>4||unit<0||unit>=unitCount
				||source.getSyncUnits()!=unitCount)
			throw new IOException("Select the same number of uTrack24 targets as in the stacked song.");
		if(source.getTracks().isEmpty())
			throw new IOException("Assign at least one track to the stacked song.");
		uToolSongProject project=source.getClone();
		// Each unit carries 8 channels at 88.2 kHz and above, otherwise 24; for example, two units
		// at 48 kHz span channels 0 to 47.
		int unitChannels=source.getSamplingRate()>=88_200?8:24;
		if(project.getTracks().stream().anyMatch(t->t.channel<0||t.channel>=unitChannels*unitCount))
			throw new IOException("A channel is outside the stacked song's unit layout.");
		// The length is taken over every source track, not just this unit's, so all units of the
		// batch export the same frame count; each distinct file is opened once and is closed when
		// the block ends.
		long frames=0;
		try(Sources sources=new Sources(source,false))
		{
			for(uToolSongProject.uToolProjectTrack track:source.getTracks())
			{
				Source input=sources.open(track.audioFile.file.toPath().toRealPath());
				if(track.audioFileTrackIndex<0||track.audioFileTrackIndex>=input.wav.getNumChannels())
					throw new IOException("Invalid source channel: "+track.trackName);
				frames=Math.max(frames,input.frames);
			}
		}
		if(source.getMidiFile()!=null)
		{
			if(!source.getMidiFile().isValid()) throw new IOException("Invalid MIDI source");
			// A longer MIDI file extends the shared length as well.
			frames=Math.max(frames,source.midiExportFrames());
		}
		// Keeps only this unit's channel window; for example, unit 1 at 48 kHz keeps channels 24
		// to 47, and the loop below shifts them to 0 to 23.
		int channelOffset=unit*unitChannels;
		project.getTracks().removeIf(t->t.channel<channelOffset||t.channel>=channelOffset+unitChannels);
		boolean silent=project.getTracks().isEmpty();
		// A unit with no tracks in its window still gets one placeholder track on its first
		// channel, reusing the first source file, so it has something to export; the silent flag
		// passed to setSyncExport marks it as such.
		if(silent)
		{
			uToolSongProject.uToolProjectTrack track=project.newTrack();
			track.channel=channelOffset;
			track.audioFile=source.getTracks().getFirst().audioFile;
			track.trackName="(--silent--)";
			track.monitorLevel=-24;
			project.addTrack(track);
		}
		for(uToolSongProject.uToolProjectTrack track:project.getTracks()) track.channel-=channelOffset;
		// Only unit 0, the master, keeps the MIDI file.
		if(unit!=0) project.setMidiFile(null);
		// The clone is now a single-unit project; its role and the shared length travel with it.
		project.setSyncUnits(1);
		project.setAudioConversionEnabled(source.audioConversionEnabled());
		project.setSyncExport(SyncRole.values()[unit+1],frames,silent);
		return project;
	}

	/** Result of a completed export operation. */
	public record ExportResult(Path songDirectory, Path settingsFile, List<Path> waveFiles,
			Path midiFile, long totalSampleCount, int channelCount)
	{
		public ExportResult
		{
			// List.copyOf makes the list unmodifiable and rejects null entries.
			waveFiles=List.copyOf(waveFiles);
		}
	}

	/** Non-audio mixer state emitted per uTrack24 song-mode channel. */
	public record ChannelSettings(int outputChannel, String trackName, double monitorVolume,
			int monitorMute, double monitorPan)
	{
		public ChannelSettings
		{
			// Normalizes negative zero to zero.
			monitorVolume=monitorVolume==0?0:monitorVolume;
			monitorPan=monitorPan==0?0:monitorPan;
		}
	}

	/** Validated source and export plan information. */
	public record SourceInfo(String songName, long projectTimestamp, String validationCode,
			int samplingRate, int resolution, long totalSampleCount, long waveBytes,
			String midiFileName, long midiLengthSeconds, long midiLengthSamples,
			List<ChannelSettings> channels, Constants.DEVICE_TYPE device, SyncRole syncRole,
			List<String> waveNames, List<Long> partFrames)
	{
		public SourceInfo
		{
			channels=List.copyOf(channels);
			waveNames=List.copyOf(waveNames);
			partFrames=List.copyOf(partFrames);
		}

		/**
		 * Shorthand for a standalone uTrack24 export written as a single part named
		 * songName(0001).wav that holds every frame.
		 */
		public SourceInfo(String songName, long projectTimestamp, String validationCode,
				int samplingRate, int resolution, long totalSampleCount, long waveBytes,
				String midiFileName, long midiLengthSeconds, long midiLengthSamples,
				List<ChannelSettings> channels)
		{
			this(songName,projectTimestamp,validationCode,samplingRate,resolution,totalSampleCount,waveBytes,
					midiFileName,midiLengthSeconds,midiLengthSamples,channels,Constants.DEVICE_TYPE.UTRACK24,SyncRole.STANDALONE,
					List.of(songName+"(0001).wav"),List.of(totalSampleCount));
		}

		/**
		 * LP16 songs always use the fixed descriptor name; uTrack24 descriptors are named after
		 * the song with the target extension.
		 */
		public String settingsName() { return device==Constants.DEVICE_TYPE.LP16?"song.set":songName+Constants.SONGPROJECT_FILE_TARGET_EXT; }
		public int channelCount() { return channels.size(); }
		public uToolSongProject.SetExportData setData()
		{
			return uToolSongExporter.setData(totalSampleCount,partFrames,validationCode);
		}
		/**
		 * LP16 files are per channel and each holds the whole song; uTrack24 files are consecutive
		 * parts, so the index selects that part's frame count.
		 */
		public long framesInWave(int index)
		{
			return device==Constants.DEVICE_TYPE.LP16?totalSampleCount:partFrames.get(index);
		}
		/**
		 * Sizes come from waveBytes, so the header and odd-byte padding are included; LP16 files
		 * count one channel.
		 */
		public long bytesInWave(int index)
		{
			return uToolSongExporter.waveBytes(framesInWave(index),
					device==Constants.DEVICE_TYPE.LP16?1:channelCount(),resolution,device);
		}
	}

	@FunctionalInterface
	public interface ComponentProgress
	{
		/**
		 * Called once per finished component with the running count and a fixed total made of the
		 * WAV files, the optional MIDI copy and the settings file.
		 */
		void updated(String completedComponent, int completed, int total);
	}

	@FunctionalInterface
	public interface TransferProgress
	{
		/**
		 * activityFraction runs from 0 to 1 within the current step, or is -1 when the step has no
		 * measurable progress; overallFraction spans conversion up to 0.20, audio up to 0.60 and
		 * settings at 0.61.
		 */
		void updated(String activity, double activityFraction, double overallFraction);
	}

	/** Validate a snapshot and return the operations performed by the export. */
	public static SourceInfo inspectSources(uToolSongProject project) throws Exception
	{
		// Planning mirrors exportSong on a snapshot but opens sources with writing off, so nothing
		// is converted; converted frame counts are still estimated from the sample-rate ratio.
		uToolSongProject snapshot=exportSnapshot(project);
		List<uToolSongProject.uToolProjectTrack> tracks=snapshot.tracksForSetExport();
		try(Sources sources=new Sources(snapshot,false))
		{
			AudioPlan audioPlan=prepareAudio(snapshot,tracks,sources);
			List<Long> parts=partFrames(audioPlan.frames(),tracks.size(),snapshot.getResolution(),
					snapshot.getDeviceType(),UTRACK_PART_BYTES);
			List<String> waveNames=waveNames(snapshot,tracks,parts.size());
			checkMidiName(snapshot,waveNames);
			// LP16 writes one full-length mono file per name; uTrack24 sums the part sizes, each
			// part with its own header.
			long waveBytes=snapshot.getDeviceType()==Constants.DEVICE_TYPE.LP16
					?waveNames.size()*waveBytes(audioPlan.frames(),1,snapshot.getResolution(),snapshot.getDeviceType())
					:parts.stream().mapToLong(frames->waveBytes(frames,tracks.size(),snapshot.getResolution(),
					snapshot.getDeviceType())).sum();
			List<ChannelSettings> settings=tracks.stream().map(track->new ChannelSettings(
					track.channel,track.trackName,track.monitorLevel,track.monitorMute,track.monitorPan)).toList();
			MidiFile midiFile=snapshot.getMidiFile();
			return new SourceInfo(snapshot.getSongName(),snapshot.getTimeStamp(),snapshot.getValidationCode(),
					snapshot.getSamplingRate(),snapshot.getResolution(),audioPlan.frames(),waveBytes,
					midiFile==null?null:midiFile.getFile().getName(),snapshot.midiSetSeconds(),snapshot.midiSetSamples(),
					settings,snapshot.getDeviceType(),snapshot.exportRole(),waveNames,parts);
		}
	}

	private static uToolSongProject exportSnapshot(uToolSongProject project) throws InterruptedIOException
	{
		// A pending interrupt stops the export before any project copy is made.
		if(Thread.currentThread().isInterrupted())
			throw new InterruptedIOException("Export interrupted");
		Objects.requireNonNull(project,"project");
		if(project.getDeviceType()==Constants.DEVICE_TYPE.NONE)
			throw new IllegalArgumentException("Choose a supported export device");
		return project.copyForExport();
	}

	public static ExportResult exportSong(uToolSongProject project, Path usbRoot) throws Exception
	{
		// An empty validation code makes the export keep the code stored in the project.
		return exportSong(project,usbRoot,"");
	}

	public static ExportResult exportSong(uToolSongProject project, Path usbRoot, String validationCode) throws Exception
	{
		return exportSong(project,usbRoot,validationCode,UTRACK_PART_BYTES);
	}

	static ExportResult exportSong(uToolSongProject project,Path usbRoot,String validationCode,long partLimit) throws Exception
	{
		return exportSong(project,usbRoot,validationCode,partLimit,(s,i,n)->{});
	}

	static ExportResult exportSong(uToolSongProject project, Path usbRoot,
			String validationCode, ComponentProgress progress) throws Exception
	{
		return exportSong(project,usbRoot,validationCode,UTRACK_PART_BYTES,progress);
	}

	private static ExportResult exportSong(uToolSongProject project,Path usbRoot,String validationCode,
			long partBytes,ComponentProgress progress) throws Exception
	{
		return exportSong(project,usbRoot,validationCode,partBytes,progress,(a,f,o)->{});
	}

	static ExportResult exportSong(uToolSongProject project, Path usbRoot,
			String validationCode, ComponentProgress progress, TransferProgress detail) throws Exception
	{
		return exportSong(project,usbRoot,validationCode,UTRACK_PART_BYTES,progress,detail);
	}

	private static ExportResult exportSong(uToolSongProject project,Path usbRoot,String validationCode,
			long partBytes,ComponentProgress progress, TransferProgress detail) throws Exception
	{
		if(Thread.currentThread().isInterrupted())
			throw new InterruptedIOException("Export interrupted");
		Objects.requireNonNull(project,"project");
		Objects.requireNonNull(usbRoot,"usbRoot");
		// Built and discarded, so any rejection of the validation code by that constructor happens
		// before the file system is touched.
		new uToolSongProject.SetExportData(1,1,validationCode);
		uToolSongProject snapshot=exportSnapshot(project);

		List<uToolSongProject.uToolProjectTrack> tracks=snapshot.tracksForSetExport();
		// Resolving the real path makes a missing root fail here and places staging next to the
		// real target.
		Path usb=usbRoot.toRealPath();
		if(!Files.isDirectory(usb))
			throw new IOException("USB root is not a directory: "+usb);
		Path root=getMultitrackDirectory(usb,snapshot.getDeviceType());
		// A link or a plain file in place of the target folder is refused rather than written
		// through.
		if(Files.exists(root,LinkOption.NOFOLLOW_LINKS)
				&&(!Files.isDirectory(root,LinkOption.NOFOLLOW_LINKS)
					||Files.isSymbolicLink(root)))
			throw new IOException("Multitrack target must be a real directory: "+root);

		String songName=snapshot.getSongName();
		String setName=snapshot.getTargetSetFileName();
		Path songDir=root.resolve(songName);
		// An existing song folder is never overwritten; the final move without a replace option
		// also fails if one appears later.
		if(Files.exists(songDir,LinkOption.NOFOLLOW_LINKS))
			throw new FileAlreadyExistsException(songDir.toString());
		ExportResult result;
		// Sources opened here convert mismatched inputs into a temporary folder and report each
		// conversion against the track count.
		try(Sources sources=new Sources(snapshot,true,tracks.size(),detail))
		{
			AudioPlan plan=prepareAudio(snapshot,tracks,sources);
			List<Binding> mapping=plan.bindings();
			long frames=plan.frames();
			List<Long> parts=partFrames(frames,tracks.size(),snapshot.getResolution(),
					snapshot.getDeviceType(),partBytes);
			List<String> waveNames=waveNames(snapshot,tracks,parts.size());
			checkMidiName(snapshot,waveNames);
			MidiFile midi=snapshot.getMidiFile();
			// An explicit code overrides the one stored in the project.
			String code=validationCode.isEmpty()?snapshot.getValidationCode():validationCode;
			uToolSongProject.SetExportData setData=setData(frames,parts,code);
			// Buffers are sized only after prepareAudio has opened every source, because the size
			// depends on the total channel count.
			int buffered=sources.allocateBuffers();
	
			Files.createDirectories(root);
			// Staging inside the USB root keeps it on the same file system as the song folder, so
			// the finished tree can be moved there whole.
			Path staging=Files.createTempDirectory(usb,".utool-export-");
			Throwable active=null;
			try
			{
				// Total components are each WAV file, the MIDI copy when present, and the settings
				// file; for example, three parts plus MIDI give 5.
				int completed=0,expected=waveNames.size()+(midi==null?0:1)+1;
				Path copiedMidi=null;
				if(midi!=null)
				{
					String name=midi.getFile().getName();
					copiedMidi=staging.resolve(name);
					detail.updated("Copying MIDI \u00b7 "+name,-1,0.20);
					Files.copy(midi.getFile().toPath(),copiedMidi);
					// The snapshot now points at the staged copy, which is validated again; a copy
					// longer than the planned frames means the source file changed after planning.
					snapshot.useCopiedMidiFile(copiedMidi);
					if(!snapshot.getMidiFile().isValid()) throw new IOException("Copied MIDI is invalid");
					if(snapshot.midiExportFrames()>frames)
						throw new IOException("MIDI changed while the export was being prepared; retry export");
					progress.updated("MIDI copied",++completed,expected);
				}
				// A single part, which is always the case for LP16 even with many mono files, is
				// streamed in one call whose progress maps onto the 0.20 to 0.60 range.
				if(parts.size()==1)
				{
					String activity="Writing WAV audio";
					detail.updated(activity,0,0.20);
					writeWaves(snapshot,sources,mapping,frames,buffered,staging,waveNames,
							f->detail.updated(activity,f,0.20+0.40*f));
					progress.updated("Audio written",completed+=waveNames.size(),expected);
				}
				else
				{
					// Each call continues reading the same sources where the previous part
					// stopped, so parts are consecutive slices; for example, with parts of 100 and
					// 50 frames the second part starts at overall progress 0.20+0.40*100/150,
					// about 0.47.
					long offset=0;
					for(int part=0;part<parts.size();++part)
					{
						long partOffset=offset,partFrames=parts.get(part);
						String activity="Writing WAV \u00b7 "+waveNames.get(part);
						detail.updated(activity,0,0.20+0.40*partOffset/frames);
						writeWaves(snapshot,sources,mapping,partFrames,buffered,staging,List.of(waveNames.get(part)),
								f->detail.updated(activity,f,
								0.20+0.40*(partOffset+partFrames*f)/frames));
						offset+=partFrames;
						progress.updated(waveNames.get(part)+" written",++completed,expected);
					}
				}
				detail.updated("Writing song settings",-1,0.61);
				snapshot.saveAsSet(staging.resolve(setName).toString(),setData);
				progress.updated("Song settings written",++completed,expected);
				// Sources are closed before the move so that open inputs and temporary conversions
				// are released; the later try-with-resources close finds nothing left to close.
				sources.close();
				Files.move(staging,songDir);
				// The result points into the final song folder, not into staging.
				result=new ExportResult(songDir,songDir.resolve(setName),
						waveNames.stream().map(songDir::resolve).toList(),
					copiedMidi==null?null:songDir.resolve(copiedMidi.getFileName()),frames,tracks.size());
			}
			catch(Exception|Error ex)
			{
				// Remembered so that a cleanup failure below is attached as suppressed instead of
				// hiding the original error.
				active=ex;
				throw ex;
			}
			finally
			{
				// After a successful move the staging path no longer exists and deletion returns
				// at once; after a failure the partial tree is removed.
				try { deleteStaging(staging); }
				catch(IOException ex)
				{
					if(active==null) throw ex;
					active.addSuppressed(ex);
				}
			}
		}
		return result;
	}

	/** Streams all aligned source blocks to one or more finalized WAVE files. */
	private static void writeWaves(uToolSongProject project,Sources sources,List<Binding> mapping,long frames,
			int buffered,Path staging,List<String> waveNames,DoubleConsumer progress) throws Exception
	{
		// LP16 writes one mono file per binding, indexed in mapping order; uTrack24 writes every
		// binding into a single multichannel file, so waveNames then holds exactly one name.
		boolean splitMono=project.getDeviceType()==Constants.DEVICE_TYPE.LP16;
		int waveChannels=splitMono?1:mapping.size();
		try(Outputs outputs=new Outputs())
		{
			for(String name:waveNames)
			{
				File file=staging.resolve(name).toFile();
				int bits=project.getResolution();
				int rate=project.getSamplingRate();
				outputs.waves.add(project.getDeviceType()==Constants.DEVICE_TYPE.UTRACK24
						? WavFile.newUTrack24WavFile(file,waveChannels,frames,bits,rate)
						: WavFile.newWavFile(file,waveChannels,frames,bits,rate));
			}
			int[][] monoBlock=new int[mapping.size()][];
			// Only a silent export has null-source bindings, so the zero buffer is needed only
			// then.
			int[] silence=project.silentExport()?new int[buffered]:null;
			long written=0;
			while(written<frames)
			{
				if(Thread.currentThread().isInterrupted())
					throw new InterruptedIOException("Export interrupted");
				// The last block is shortened to the frames left; for example, 10000 frames with
				// 4096-frame buffers are written as 4096, 4096 and 1808.
				int block=(int)Math.min(buffered,frames-written);
				// Every source advances by the same block, which keeps all inputs on the shared
				// frame position.
				for(Source source:sources.values()) source.read(block);
				for(int channel=0;channel<mapping.size();++channel)
				{
					Binding binding=mapping.get(channel);
					monoBlock[channel]=binding.source==null?silence:binding.source.buffer[binding.sourceChannel];
					if(splitMono&&outputs.waves.get(channel).writeFrames(monoBlock[channel],block)!=block)
						throw new IOException("Incomplete mono WAV write");
				}
				if(!splitMono&&outputs.waves.getFirst().writeFrames(monoBlock,block)!=block)
					throw new IOException("Incomplete multichannel WAV write");
				// Progress is the share of this call's frames written so far.
				progress.accept((double)(written+=block)/frames);
			}
		}
		// Files are reopened after closing to check that the finalized headers match the planned
		// frames, channels, rate and bits.
		for(String name:waveNames)
			try(WavFile out=WavFile.openWavFile(staging.resolve(name).toFile()))
			{
				if(out.getNumFrames()!=frames||out.getNumChannels()!=waveChannels
						||out.getSampleRate()!=project.getSamplingRate()
						||out.getValidBits()!=project.getResolution())
					throw new IOException("Exported WAV does not match the export plan: "+name);
			}
	}

	/** Verify that existing uTrack24 WAVE files contain the expected aligned PCM. */
	static void verifyUTrack24Pcm(uToolSongProject project,SourceInfo expected,Path songDirectory) throws Exception
	{
		// Reuses the export planning and, like inspectSources, reads the sources unconverted.
		uToolSongProject snapshot=exportSnapshot(project);
		try(Sources sources=new Sources(snapshot,false))
		{
			AudioPlan plan=prepareAudio(snapshot,snapshot.tracksForSetExport(),sources);
			if(plan.frames()!=expected.totalSampleCount()||plan.bindings().size()!=expected.channelCount())
				throw new IOException("Source audio layout changed during verification.");
			// Comparing sample values needs sources already in the song's format, since no
			// conversion runs here.
			for(Source source:sources.values())
				if(source.wav.getSampleRate()!=expected.samplingRate()||source.wav.getValidBits()!=expected.resolution())
					throw new IOException("Existing WAV content cannot be verified without converting the source audio: "+songDirectory);

			int buffered=sources.allocateBuffers();
			int[][] target=new int[expected.channelCount()][buffered];
			int[] silence=new int[buffered];
			// Counts frames across all parts, so a mismatch reports a song-wide frame position.
			long inspected=0;
			for(String waveName:expected.waveNames())
			{
				Path wavePath=songDirectory.resolve(waveName);
				try(WavFile wave=WavFile.openWavFile(wavePath.toFile()))
				{
					for(long remaining=wave.getNumFrames();remaining>0;)
					{
						if(Thread.currentThread().isInterrupted())
							throw new InterruptedIOException("Export check interrupted");
						int block=(int)Math.min(buffered,remaining);
						if(wave.readFrames(target,block)!=block)
							throw new IOException("Incomplete target WAV read: "+wavePath);
						for(Source source:sources.values()) source.read(block);
						for(int channel=0;channel<target.length;++channel)
						{
							Binding binding=plan.bindings().get(channel);
							int[] channelSamples=binding.source==null?silence:binding.source.buffer[binding.sourceChannel];
							// Arrays.mismatch returns the first differing index within the block,
							// or -1 when the ranges are equal.
							int mismatch=Arrays.mismatch(channelSamples,0,block,target[channel],0,block);
							if(mismatch>=0) throw new IOException("Existing WAV samples differ on channel "
									+(channel+1)+" at frame "+(inspected+mismatch)+": "+wavePath);
						}
						remaining-=block;
						inspected+=block;
					}
				}
			}
		}
	}

	/** In-progress output files that are finalized before the staged tree is moved. */
	private static final class Outputs implements AutoCloseable
	{
		final List<WavFile> waves=new ArrayList<>();

		@Override
		public void close() throws IOException
		{
			// Every file is closed even after a failure; the first error is thrown with later ones
			// suppressed.
			IOException failure=null;
			for(WavFile wave:waves)
				try { wave.close(); }
				catch(IOException ex)
				{
					if(failure==null) failure=ex;
					else failure.addSuppressed(ex);
				}
			if(failure!=null) throw failure;
		}
	}

	/**
	 * Planned song length in frames, and one binding per exported channel in track order.
	 */
	private record AudioPlan(long frames,List<Binding> bindings) { }

	/**
	 * Input for one output channel: a source and its channel index, or a null source for silence.
	 */
	private record Binding(Source source,int sourceChannel) { }

	/**
	 * Open input whose frames value is its length on the song's rate; remaining counts frames
	 * still to deliver, and buffer is set by allocateBuffers and read by the writers.
	 */
	private static final class Source
	{
		final WavFile wav;
		final long frames;
		long remaining;
		int[][] buffer;

		Source(WavFile wav,long frames)
		{
			this.wav=wav; this.frames=frames; remaining=frames;
		}

		/**
		 * Fill exactly {@code count} frames, using digital silence after any
		 * converted source ends. This keeps every component on the shared grid.
		 */
		void read(int count) throws IOException,WavFileException
		{
			for(int[] channel:buffer) Arrays.fill(channel,0,count,0);
			// Reads no more than the planned length and no more than the file has left, so a
			// converted file shorter than the estimate still yields exactly count frames, padded
			// with zeros.
			int expected=(int)Math.min(Math.min(count,remaining),wav.getFramesRemaining());
			if(wav.readFrames(buffer,expected)!=expected)
				throw new IOException("Incomplete WAV read");
			remaining-=expected;
		}
	}

	/** Shared resource pool for a single export operation. */
	private static final class Sources implements AutoCloseable
	{
		/**
		 * Keyed by real path in opening order, so tracks that share a file share one reader and
		 * one buffer.
		 */
		final Map<Path,Source> inputs=new LinkedHashMap<>();
		private final uToolSongProject project;
		private final boolean write;
		private final int trackCount;
		private final TransferProgress progress;
		private Path conversionDirectory;

		Sources(uToolSongProject project,boolean write)
		{
			this(project,write,1,(a,f,o)->{});
		}

		Sources(uToolSongProject project,boolean write,int trackCount,TransferProgress progress)
		{
			this.project=project; this.write=write; this.trackCount=trackCount; this.progress=progress;
		}

		Source open(Path path) throws Exception
		{
			Source existing=inputs.get(path);
			if(existing!=null) return existing;
			int rate=project.getSamplingRate(),bits=project.getResolution();
			WavFile wav=WavFile.openWavFile(path.toFile());
			boolean exact=wav.getSampleRate()==rate&&wav.getValidBits()==bits;
			// Expected length after resampling, rounded and at least 1 for a non-empty file; for
			// example, 44100 frames at 44.1 kHz give 48000 frames at 48 kHz.
			long converted=wav.getNumFrames()==0?0:Math.max(1,
					Math.round((double)wav.getNumFrames()*rate/wav.getSampleRate()));
			if(!exact&&!project.audioConversionEnabled())
			{
				wav.close();
				throw new IOException("Source format differs from song; conversion is required: "+path);
			}
			WavFile input=wav;
			// Only writing exports convert; inspection keeps the original reader while reporting
			// the converted length.
			if(!exact&&write&&converted>0)
			{
				wav.close();
				if(conversionDirectory==null) conversionDirectory=Files.createTempDirectory("utool-format-");
				// Temporary files are numbered by opening order, and conversion progress fills 0
				// to 0.20 of the overall bar in equal shares per track.
				Path resample=conversionDirectory.resolve(inputs.size()+".wav");
				int index=inputs.size();
				String activity="Converting WAV \u00b7 "+path.getFileName();
				progress.updated(activity,0,0.20*index/trackCount);
				WavTools.convertForExport(path.toFile(),resample.toFile(),rate,bits,
						f->progress.updated(activity,f,0.20*(index+f)/trackCount));
				input=WavFile.openWavFile(resample.toFile());
			}
			Source resource=new Source(input,converted);
			inputs.put(path,resource);
			return resource;
		}

		Iterable<Source> values() { return inputs.values(); }

		int allocateBuffers()
		{
			// Targets about 262144 samples across all open channels, capped at 4096 frames and at
			// least 1; for example, 6 channels give 4096 frames and 100 channels give 2621.
			long frames=262_144;
			long channels=inputs.values().stream().mapToLong(s->s.wav.getNumChannels()).sum();
			int buffered=(int)Math.max(1,Math.min(4096,frames/Math.max(1,channels)));
			for(Source source:inputs.values()) source.buffer=new int[source.wav.getNumChannels()][buffered];
			return buffered;
		}

		@Override
		public void close() throws IOException
		{
			IOException failure=null;
			for(Source resource:inputs.values())
				try { resource.wav.close(); }
				catch(IOException ex)
				{
					if(failure==null) failure=ex;
					else failure.addSuppressed(ex);
				}
			// Clearing the map and nulling the folder make a second close do nothing.
			inputs.clear();
			if(conversionDirectory!=null)
				try { deleteStaging(conversionDirectory); }
				catch(IOException ex)
				{
					if(failure==null) failure=ex;
					else failure.addSuppressed(ex);
				}
				finally { conversionDirectory=null; }
			if(failure!=null) throw failure;
		}
	}

	private static AudioPlan prepareAudio(uToolSongProject snapshot,List<uToolSongProject.uToolProjectTrack> tracks,
			Sources sources) throws Exception
	{
		uToolSongProject.validateXmlText(snapshot.getSongName());
		List<Binding> mapping=new ArrayList<>();
		// The length starts at the project's floor and grows to the longest source and MIDI
		// length.
		long frames=snapshot.exportFrameFloor();
		for(uToolSongProject.uToolProjectTrack track:tracks)
		{
			uToolSongProject.validateXmlText(track.trackName);
			// A silent export binds every track to silence and opens no file.
			if(snapshot.silentExport()) { mapping.add(new Binding(null,0)); continue; }
			Path audioPath=track.audioFile.file.toPath().toRealPath();
			Source resource=sources.open(audioPath);
			if(track.audioFileTrackIndex>=resource.wav.getNumChannels())
				throw new IOException("Source channel does not exist: "+audioPath+" ["+track.audioFileTrackIndex+"]");
			frames=Math.max(frames,resource.frames);
			mapping.add(new Binding(resource,track.audioFileTrackIndex));
		}
		MidiFile midi=snapshot.getMidiFile();
		if(midi!=null)
		{
			if(!midi.isValid()) throw new IOException("Missing or invalid MIDI: "+midi.getFileName());
			frames=Math.max(frames,snapshot.midiExportFrames());
		}
		if(frames<1) throw new IllegalArgumentException("Export must contain audio frames");
		return new AudioPlan(frames,mapping);
	}

	private static void checkMidiName(uToolSongProject project,List<String> waveNames) throws Exception
	{
		MidiFile midi=project.getMidiFile();
		if(midi==null) return;
		String midiName=midi.getFile().getName();
		uToolSongProject.validateXmlText(midiName);
		// Names are compared ignoring case, so Song(0001).WAV also counts as a clash.
		if(waveNames.stream().anyMatch(midiName::equalsIgnoreCase)
				||midiName.equalsIgnoreCase(project.getTargetSetFileName()))
			throw new IOException("MIDI filename conflicts with an export file: "+midiName);
	}

	private static List<String> waveNames(uToolSongProject project,
			List<uToolSongProject.uToolProjectTrack> tracks,int partCount)
	{
		if(project.getDeviceType()==Constants.DEVICE_TYPE.LP16)
			return tracks.stream().map(uToolSongExporter::monoName).toList();
		// uTrack24 parts are numbered from 1 with four digits, for example Song(0001).wav.
		return IntStream.rangeClosed(1,partCount)
				.mapToObj(i->project.getSongName()+String.format(Locale.ROOT,"(%04d).wav",i)).toList();
	}

	private static String monoName(uToolSongProject.uToolProjectTrack track)
	{
		// Replaces characters outside printable ASCII, and those reserved in file names, with
		// underscores; for example, track Kick/In on channel 0 becomes Kick_In_01.wav.
		String safe=track.trackName.replaceAll("[^ -~]|[\\\\/:*?\"<>|]","_").strip();
		if(safe.isEmpty()) safe="Channel";
		// Names that start with a dot or a possibly signed digit get a leading underscore; for
		// example, 1st Vox on channel 9 becomes _1st Vox_10.wav.
		if(safe.startsWith(".")||safe.matches("[+-]?[0-9].*")) safe="_"+safe;
		if(safe.length()>180) safe=safe.substring(0,180);
		return safe+String.format(Locale.ROOT,"_%02d.wav",track.channel+1);
	}

	static List<Long> partFrames(long frames,int channels,int bits,
			Constants.DEVICE_TYPE type,long partLimit) throws IOException
	{
		int headerBytes=waveHeaderBytes(type);
		int frameBytes=(type==Constants.DEVICE_TYPE.LP16?1:channels)*(bits/8);
		if(type==Constants.DEVICE_TYPE.LP16)
		{
			checkSingleWaveSize(frames,1,bits,headerBytes);
			return List.of(frames);
		}
		// Parts are sized in whole blocks of 32768 frames per channel.
		long payloadPerBlock=32768L*frameBytes;
		// Headroom of 4 bytes per sample for one block is reserved below the limit.
		long padding=32768L*channels*Integer.BYTES;
		if(partLimit<headerBytes+padding)
			throw new IOException("WAV part limit cannot hold one export block");
		// Counts the whole blocks that fit, plus one; for example, 24 channels at 24 bits with the
		// 2 GiB limit use 72 bytes a frame and 2359296 bytes a block, and
		// (2147483648-104-3145728)/2359296 gives 908, so a part holds 909 blocks or 29786112
		// frames.
		long framesPerPart=(partLimit-headerBytes-padding)/payloadPerBlock+1;
		framesPerPart*=32768L;
		ArrayList<Long> parts=new ArrayList<>();
		for(long remaining=frames;remaining>0;)
		{
			// Part numbers have four digits, so there are at most 9999 parts.
			if(parts.size()>=9999) throw new IOException("Too many WAV parts");
			long part=Math.min(remaining,framesPerPart);
			long tail=remaining-part;
			// A leftover shorter than one block is folded into this part when the enlarged part
			// still fits, instead of becoming a tiny final part.
			if(tail>0&&tail<32768L
					&&headerBytes+part*frameBytes+tail*channels*Integer.BYTES<=partLimit) part+=tail;
			parts.add(part);
			remaining-=part;
		}
		return List.copyOf(parts);
	}

	private static uToolSongProject.SetExportData setData(long frames,List<Long> parts,String code)
	{
		ArrayList<Long> flips=new ArrayList<>();
		long sample=0;
		// Flips are the cumulative frame positions where each part after the first begins; for
		// example, parts of 100, 100 and 50 give flips at 100 and 200.
		for(int part=0;part<parts.size()-1;++part) flips.add(sample+=parts.get(part));
		return new uToolSongProject.SetExportData(frames,parts.size(),code,flips);
	}

	private static long waveBytes(long frames,int channels,int bits,Constants.DEVICE_TYPE type)
	{
		long data=frames*channels*(bits/8);
		// RIFF data is padded to an even length; for example, one mono 24-bit frame is 3 data
		// bytes plus 1 pad byte.
		return waveHeaderBytes(type)+data+(data&1);
	}

	private static int waveHeaderBytes(Constants.DEVICE_TYPE type)
	{
		return type==Constants.DEVICE_TYPE.UTRACK24?104:44;
	}

	static void checkSingleWaveSize(long frames,int channels,int bits,
			int headerBytes) throws IOException
	{
		// The RIFF size field excludes the 8-byte RIFF header.
		int chunkBytes=headerBytes-8;
		long frameBytes=channels*(long)(bits/8);
		// The bound is tested before multiplying, so frames*frameBytes cannot overflow.
		if(frames<1||frameBytes<1||frames>(0xFFFF_FFFFL-chunkBytes)/frameBytes)
			throw new IOException("Song requires multiple WAV files; split export is not supported yet");
		long data=frames*frameBytes;
		if(chunkBytes+data+(data&1)>0xFFFF_FFFFL)
			throw new IOException("Song exceeds the single RIFF/WAV size limit");
	}

	private static void deleteStaging(Path staging) throws IOException
	{
		// A missing staging path, as after a successful move, is not an error.
		if(!Files.exists(staging,LinkOption.NOFOLLOW_LINKS)) return;
		try(Stream<Path> stream=Files.walk(staging))
		{
			// Reverse path order puts children before their parents, so each directory is empty
			// when it is deleted.
			for(Path path:stream.sorted(Comparator.reverseOrder()).toList())
				Files.delete(path);
		}
	}
}
