/*
 * Reads and writes PCM WAV files one block of whole frames at a time. openWavFile walks the RIFF
 * chunks up to data, checks the fmt chunk, and leaves the stream at the first sample. readFrames
 * then sign-extends each little-endian sample into an int per channel. A file made for writing
 * gets its complete header at once from the declared frame count, writeFrames must then supply
 * exactly that many frames, and close adds the pad byte. Each instance either reads or writes,
 * depending on which of in and out is set.
 */
package com.js.base.wav;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Buffered reader and writer of little-endian PCM WAV files with 16, 24 or 32 bit samples. */
public class WavFile implements AutoCloseable {
    /** Header figures of a WAV file; a file that can't be read gives isValid false and the reason in errorMessage. */
    public static class WavInformation {
        public File file;
        public boolean isValid;
        public String errorMessage;
        /**
         * Left at 0 when isValid is false.
         */
        public int numChannels;
        public long numFrames;
        public long sampleRate;
        public int validBits;

        public WavInformation(String path) {
            file = new File(path);
            // Only the header is read. The try-with-resources closes the file before any samples
            // are touched.
            try (WavFile wav = openWavFile(file)) {
                numChannels = wav.numChannels;
                numFrames = wav.numFrames;
                sampleRate = wav.sampleRate;
                validBits = wav.validBits;
                isValid = true;
            } catch (IOException | WavFileException e) {
                // Some exceptions carry no message, so toString is used instead.
                errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }
    }

    private static final int BUFFER_BYTES = 65536;
    /**
     * Packs four ASCII characters little-endian, so comparing with getInt on a little-endian
     * buffer matches the bytes as they lie in the file.
     */
    private static final int RIFF = id("RIFF"), WAVE = id("WAVE"), FMT = id("fmt "), DATA = id("data");
    /**
     * Compared with bytes 26 to 39 of an extensible fmt chunk in open().
     */
    private static final byte[] PCM_GUID_TAIL = {0, 0, 0, 0, 0x10, 0, (byte) 0x80, 0, 0, (byte) 0xAA, 0, 0x38,
            (byte) 0x9B, 0x71};

    private final int numChannels;
    private final long numFrames;
    private final long sampleRate;
    private final int validBits;
    /**
     * For example, 2 channels of 24-bit samples give 6 bytes per frame.
     */
    private final int frameBytes;
    private final byte[] buffer;
    private final InputStream in;
    private final OutputStream out;
    /**
     * Counts down as frames are read or written. close() uses it to detect a short write.
     */
    private long framesRemaining;
    private boolean closed;

    private WavFile(int numChannels, long numFrames, int validBits, long sampleRate, InputStream in,
            OutputStream out) {
        this.numChannels = numChannels;
        this.numFrames = numFrames;
        this.validBits = validBits;
        this.sampleRate = sampleRate;
        this.in = in;
        this.out = out;
        frameBytes = numChannels * (validBits / 8);
        // The buffer holds only whole frames: 6-byte frames give 10,922 frames in 65,532 bytes.
        // When one frame is larger than 65,536 bytes, max(1, ...) still leaves room for one frame.
        buffer = new byte[Math.max(1, BUFFER_BYTES / frameBytes) * frameBytes];
        framesRemaining = numFrames;
    }

    public static WavFile newWavFile(File file, int numChannels, long numFrames, int validBits, long sampleRate)
            throws IOException, WavFileException {
        return create(file, numChannels, numFrames, validBits, sampleRate, 0);
    }

    /** Like newWavFile, with a JUNK chunk so that the samples start at byte 104 as uTrack24 expects. */
    public static WavFile newUTrack24WavFile(File file, int numChannels, long numFrames, int validBits,
            long sampleRate) throws IOException, WavFileException {
        return create(file, numChannels, numFrames, validBits, sampleRate, 52);
    }

    private static WavFile create(File file, int numChannels, long numFrames, int validBits, long sampleRate,
            int junkBytes) throws IOException, WavFileException {
        if (numChannels < 1 || numChannels > 0xFFFF || numFrames < 0 || sampleRate < 1 || !supported(validBits)) {
            throw new WavFileException("Unsupported WAV format: " + numChannels + " channels, " + validBits
                    + " bits, " + sampleRate + " Hz");
        }
        int blockAlign = numChannels * (validBits / 8);
        // 44 bytes is the 12-byte RIFF header plus a 24-byte fmt chunk plus the 8-byte data
        // header. A JUNK chunk adds its own 8-byte header plus its contents, so 52 + 52 = 104.
        int headerBytes = junkBytes > 0 ? 52 + junkBytes : 44;
        long dataBytes = numFrames * blockAlign;
        // RIFF sizes are unsigned 32-bit, so the data size, the RIFF size including the pad byte,
        // and the byte rate must each fit in them. The first test also keeps numFrames ×
        // blockAlign from overflowing; with stereo 16-bit audio it allows at most 1,073,741,823
        // frames.
        if (numFrames > 0xFFFF_FFFFL / blockAlign || headerBytes - 8 + dataBytes + (dataBytes & 1) > 0xFFFF_FFFFL
                || sampleRate * blockAlign > 0xFFFF_FFFFL) {
            throw new WavFileException("WAV file would exceed the RIFF size limit: " + file);
        }
        ByteBuffer header = ByteBuffer.allocate(headerBytes).order(ByteOrder.LITTLE_ENDIAN);
        // The fmt chunk is the plain 16-byte form with format tag 1 (PCM).
        header.putInt(RIFF).putInt((int) (headerBytes - 8 + dataBytes + (dataBytes & 1))).putInt(WAVE)
                .putInt(FMT).putInt(16).putShort((short) 1).putShort((short) numChannels).putInt((int) sampleRate)
                .putInt((int) (sampleRate * blockAlign)).putShort((short) blockAlign).putShort((short) validBits);
        if (junkBytes > 0) {
            // ByteBuffer.allocate fills with zeros, so moving the position leaves the JUNK
            // contents as zeros.
            header.putInt(id("JUNK")).putInt(junkBytes).position(header.position() + junkBytes);
        }
        // The data size leaves out the pad byte, which close() writes.
        header.putInt(DATA).putInt((int) dataBytes);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file), BUFFER_BYTES);
        try {
            out.write(header.array());
        } catch (IOException e) {
            // The caller gets no WavFile to close, so the stream is closed here before rethrowing.
            out.close();
            throw e;
        }
        return new WavFile(numChannels, numFrames, validBits, sampleRate, null, out);
    }

    /** Opens a WAV file for reading, positioned at its first frame. */
    public static WavFile openWavFile(File file) throws IOException, WavFileException {
        InputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER_BYTES);
        try {
            ByteBuffer riff = read(in, 12);
            if (riff.getInt(0) != RIFF || riff.getInt(8) != WAVE) {
                throw new WavFileException("Not a RIFF WAVE file: " + file);
            }
            ByteBuffer fmt = null;
            while (true) {
                ByteBuffer chunk = read(in, 8);
                // Chunk sizes are unsigned, so a size with the top bit set is read as a large
                // positive number rather than a negative one.
                long size = Integer.toUnsignedLong(chunk.getInt(4));
                if (chunk.getInt(0) == DATA) {
                    // The stream now sits at the first data byte, and the data chunk's size
                    // decides the frame count.
                    return open(fmt, size, in, file);
                } else if (chunk.getInt(0) == FMT && size >= 16 && size <= 1024) {
                    fmt = read(in, (int) size);
                    // Chunks are padded to an even length, so an odd size is followed by one byte
                    // that must be skipped.
                    in.skipNBytes(size & 1);
                } else {
                    in.skipNBytes(size + (size & 1));
                }
            }
        } catch (EOFException e) {
            in.close();
            throw new WavFileException("Truncated WAV header: " + file);
        } catch (Throwable e) {
            in.close();
            throw e;
        }
    }

    private static WavFile open(ByteBuffer fmt, long dataBytes, InputStream in, File file) throws WavFileException {
        if (fmt == null) {
            throw new WavFileException("WAV data before a format chunk: " + file);
        }
        int format = fmt.getShort(0) & 0xFFFF, channels = fmt.getShort(2) & 0xFFFF;
        int blockAlign = fmt.getShort(12) & 0xFFFF, bits = fmt.getShort(14) & 0xFFFF;
        long rate = Integer.toUnsignedLong(fmt.getInt(4));
        // A file counts as PCM with format tag 1. It also counts with the extensible tag 0xFFFE
        // when the chunk has at least 40 bytes, its subformat code is 1, the remaining subformat
        // bytes match, and its valid-bits field equals the container bits or is 0.
        boolean pcm = format == 1 || format == 0xFFFE && fmt.capacity() >= 40 && fmt.getShort(24) == 1
                && Arrays.equals(fmt.array(), 26, 40, PCM_GUID_TAIL, 0, 14)
                && ((fmt.getShort(18) & 0xFFFF) == bits || fmt.getShort(18) == 0);
        // blockAlign must equal channels × bytes per sample, so a layout with 24-bit samples
        // stored in 4 bytes is refused.
        if (!pcm || channels < 1 || rate < 1 || !supported(bits) || blockAlign != channels * (bits / 8)) {
            throw new WavFileException("Unsupported WAV format (16, 24 or 32 bit PCM only): " + file);
        }
        // A data size that isn't a multiple of blockAlign loses its trailing partial frame to the
        // integer division.
        return new WavFile(channels, dataBytes / blockAlign, bits, rate, in, null);
    }

    private static ByteBuffer read(InputStream in, int bytes) throws IOException {
        // readNBytes returns fewer bytes only at end of stream, and that is turned into
        // EOFException.
        byte[] data = in.readNBytes(bytes);
        if (data.length != bytes) {
            throw new EOFException();
        }
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static boolean supported(int bits) {
        return bits == 16 || bits == 24 || bits == 32;
    }

    private static int id(String chunkId) {
        return ByteBuffer.wrap(chunkId.getBytes(StandardCharsets.US_ASCII)).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public int getNumChannels() {
        return numChannels;
    }

    public long getNumFrames() {
        return numFrames;
    }

    public long getFramesRemaining() {
        return framesRemaining;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    public int getValidBits() {
        return validBits;
    }

    /** Reads up to numFramesToRead frames, one array per channel; returns the frames read (0 at the end). */
    public int readFrames(int[][] sampleBuffer, int numFramesToRead) throws IOException, WavFileException {
        // Never reads past the declared frame count. Each channel array must hold at least the
        // returned number of frames, and shift is used below to sign-extend.
        int frames = (int) Math.min(numFramesToRead, framesRemaining), bytes = validBits / 8, shift = 32 - validBits;
        for (int done = 0; done < frames; ) {
            int n = Math.min(buffer.length / frameBytes, frames - done);
            // If the data runs out, this throws, and framesRemaining has already been reduced for
            // any earlier blocks.
            if (in.readNBytes(buffer, 0, n * frameBytes) != n * frameBytes) {
                throw new WavFileException("WAV data is shorter than its header says");
            }
            for (int f = done, p = 0; f < done + n; f++) {
                for (int c = 0; c < numChannels; c++) {
                    int v = 0;
                    for (int b = 0; b < bytes; b++) {
                        v |= (buffer[p++] & 0xFF) << (8 * b);
                    }
                    // Sign extension: the 24-bit bytes FF FF FF make 0x00FFFFFF, which shifts to
                    // 0xFFFFFF00 and then back to -1. With 32-bit samples, shift is 0.
                    sampleBuffer[c][f] = v << shift >> shift;
                }
            }
            done += n;
            framesRemaining -= n;
        }
        return frames;
    }

    /** Writes numFramesToWrite frames of a mono file. */
    public int writeFrames(int[] samples, int numFramesToWrite) throws IOException {
        // Passes a single array, so it fits only a one-channel file.
        return writeFrames(new int[][] {samples}, numFramesToWrite);
    }

    /** Writes numFramesToWrite frames, one array per channel; refuses to go past the frame count of the file. */
    public int writeFrames(int[][] sampleBuffer, int numFramesToWrite) throws IOException {
        // The check comes before anything is written, so a refused call leaves the file as it was.
        if (numFramesToWrite > framesRemaining) {
            throw new IOException("Cannot write past the " + numFrames + " frames of the WAV file");
        }
        int bytes = validBits / 8;
        for (int done = 0; done < numFramesToWrite; ) {
            int n = Math.min(buffer.length / frameBytes, numFramesToWrite - done), p = 0;
            for (int f = done; f < done + n; f++) {
                for (int c = 0; c < numChannels; c++) {
                    int v = sampleBuffer[c][f];
                    for (int b = 0; b < bytes; b++) {
                        // Only the low validBits bits of each int are written, least significant
                        // byte first. For example, 40000 in a 16-bit file reads back as -25536.
                        buffer[p++] = (byte) (v >> (8 * b));
                    }
                }
            }
            out.write(buffer, 0, p);
            done += n;
            framesRemaining -= n;
        }
        return numFramesToWrite;
    }

    /** Closes the file; a written file gets its pad byte, and fails if it holds fewer frames than declared. */
    @Override
    public void close() throws IOException {
        // Calling close again does nothing.
        if (closed) {
            return;
        }
        closed = true;
        if (in != null) {
            in.close();
            return;
        }
        // The try-with-resources closes the stream even when the frame count check throws, which
        // leaves a file whose header declares more frames than it holds.
        try (OutputStream o = out) {
            if (framesRemaining > 0) {
                throw new IOException("WAV file closed after " + (numFrames - framesRemaining) + " of "
                        + numFrames + " frames");
            }
            // RIFF data must have an even length. Three mono 24-bit frames make 9 bytes and get
            // one pad byte.
            if ((numFrames * frameBytes & 1) != 0) {
                o.write(0);
            }
        }
    }
}
