/*
 * Converts a WAV file to the sample rate and bit depth of an export. Source frames are read in
 * blocks, and each output frame is interpolated from two neighbouring source frames found by exact
 * integer arithmetic. Bit depth is changed by shifting, and the result is written through WavFile
 * while progress goes from 0 to 1. An empty source gives one silent frame.
 */
package com.js.base.wav;

import java.io.File;
import java.io.IOException;
import java.util.function.DoubleConsumer;

/** Conversion of WAV files to the sample rate and bit depth of an export. */
public final class WavTools {
    private static final int BLOCK = 4096;

    private WavTools() {
    }

    /**
     * Writes target as a plain WAV with the source's channels at sampleRate and bits, holding
     * max(1, round(frames * sampleRate / sourceRate)) frames, by linear interpolation between neighbouring frames.
     */
    public static void convertForExport(File source, File target, int sampleRate, int bits, DoubleConsumer progress)
            throws IOException, WavFileException {
        try (WavFile in = WavFile.openWavFile(source)) {
            int channels = in.getNumChannels();
            long sourceRate = in.getSampleRate(), last = in.getNumFrames() - 1;
            long frames = Math.max(1, Math.round((double) in.getNumFrames() * sampleRate / sourceRate));
            // Going from 16 to 24 bits gives up = 8, and from 24 to 16 gives down = 8; one of the
            // two is always 0.
            int up = Math.max(0, bits - in.getValidBits()), down = Math.max(0, in.getValidBits() - bits);
            int[][] block = new int[channels][BLOCK], output = new int[channels][BLOCK];
            int[] previous = new int[channels]; // source frame start - 1; block holds frames [start, start + count)
            long start = 0;
            int count = 0;
            progress.accept(0);
            try (WavFile out = WavFile.newWavFile(target, channels, frames, bits, sampleRate)) {
                for (long done = 0; done < frames; ) {
                    int n = (int) Math.min(BLOCK, frames - done);
                    for (int f = 0; f < n; f++) {
                        // Output frame k lies at k × sourceRate / sampleRate in the source, with
                        // the fraction kept as rem / sampleRate. From 44,100 Hz to 48,000 Hz,
                        // frame 1 gives i = 0 and rem = 44,100, so it lands 44,100/48,000 of the
                        // way from frame 0 to frame 1.
                        long position = (done + f) * sourceRate, rem = position % sampleRate;
                        // Clamping to the last frame makes the tail repeat the final source frame
                        // instead of reading past the end.
                        long i = Math.min(position / sampleRate, last), j = Math.min(i + 1, last);
                        // Moves forward a block at a time until frame j is loaded. previous keeps
                        // the last frame of the block before, because i can lie one frame before
                        // start.
                        while (j >= start + count) {
                            for (int c = 0; c < channels && count > 0; c++) {
                                previous[c] = block[c][count - 1];
                            }
                            start += count;
                            count = in.readFrames(block, (int) Math.min(BLOCK, in.getFramesRemaining()));
                        }
                        for (int c = 0; c < channels; c++) {
                            long a = i < start ? previous[c] : block[c][(int) (i - start)];
                            long b = j < start ? previous[c] : block[c][(int) (j - start)];
                            // Computes a + (b − a) × rem / sampleRate shifted by up and down, all
                            // in one division. floorDiv rounds toward negative infinity, so
                            // negative samples round down as well.
                            output[c][f] = (int) Math.floorDiv((a * sampleRate + (b - a) * rem) << up,
                                    (long) sampleRate << down);
                        }
                    }
                    out.writeFrames(output, n);
                    progress.accept((double) (done += n) / frames);
                }
            }
        }
    }
}
