package com.js.base.wav;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WavFileTest {
    @TempDir
    Path dir;

    private static int[][] read(File file, int frames) throws Exception {
        try (WavFile wav = WavFile.openWavFile(file)) {
            int[][] samples = new int[wav.getNumChannels()][frames + 1];
            assertEquals(frames, wav.readFrames(samples, frames + 1));
            return samples;
        }
    }

    @Test
    void roundTrip24BitMultichannel() throws Exception {
        File file = dir.resolve("multi.wav").toFile();
        int frames = 70001;
        int[][] samples = new int[3][frames];
        for (int c = 0; c < 3; c++) {
            for (int f = 0; f < frames; f++) {
                samples[c][f] = (int) ((f * 7919L + c * 104729L) % (1 << 24)) - (1 << 23);
            }
        }
        try (WavFile wav = WavFile.newWavFile(file, 3, frames, 24, 48000)) {
            assertEquals(frames, wav.writeFrames(samples, frames));
            assertThrows(Exception.class, () -> wav.writeFrames(samples, 1));
        }
        assertEquals(44 + frames * 9L + 1, file.length());
        try (WavFile wav = WavFile.openWavFile(file)) {
            assertEquals(3, wav.getNumChannels());
            assertEquals(frames, wav.getNumFrames());
            assertEquals(48000, wav.getSampleRate());
            assertEquals(24, wav.getValidBits());
        }
        int[][] back = read(file, frames);
        for (int c = 0; c < 3; c++) {
            assertArrayEquals(samples[c], Arrays.copyOf(back[c], frames));
        }
    }

    @Test
    void uTrack24DataStartsAtByte104() throws Exception {
        File file = dir.resolve("utrack.wav").toFile();
        int[] samples = {0x123456, -1, 7, -8388608, 8388607};
        try (WavFile wav = WavFile.newUTrack24WavFile(file, 1, 5, 24, 44100)) {
            wav.writeFrames(samples, 5);
        }
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(104 + 15 + 1, bytes.capacity());
        assertEquals("data", new String(bytes.array(), 96, 4, "US-ASCII"));
        assertEquals(15, bytes.getInt(100));
        assertEquals(0x56, bytes.get(104));
        assertEquals(bytes.capacity() - 8, bytes.getInt(4));
        assertArrayEquals(samples, Arrays.copyOf(read(file, 5)[0], 5));
    }

    @Test
    void notRiffIsRejected() throws Exception {
        Path path = dir.resolve("text.wav");
        Files.writeString(path, "This is not a RIFF WAVE file at all.");
        assertThrows(WavFileException.class, () -> WavFile.openWavFile(path.toFile()));
        WavFile.WavInformation info = new WavFile.WavInformation(path.toString());
        assertFalse(info.isValid);
        assertNotNull(info.errorMessage);
    }

    @Test
    void convertsRampTo48k24Bit() throws Exception {
        File source = dir.resolve("ramp.wav").toFile(), target = dir.resolve("converted.wav").toFile();
        int frames = 44100;
        int[][] ramp = new int[2][frames];
        for (int f = 0; f < frames; f++) {
            ramp[0][f] = f - 20000;
            ramp[1][f] = 20000 - f;
        }
        try (WavFile wav = WavFile.newWavFile(source, 2, frames, 16, 44100)) {
            wav.writeFrames(ramp, frames);
        }
        List<Double> progress = new ArrayList<>();
        WavTools.convertForExport(source, target, 48000, 24, progress::add);
        assertEquals(1.0, progress.getLast());
        int[][] out = read(target, 48000);
        for (int j = 0; j < 48000; j++) {
            long position = Math.min(j * 44100L, (frames - 1) * 48000L); // source frame * 48000, held at the end
            assertEquals(Math.floorDiv(position * 256, 48000) - 20000 * 256, out[0][j], "frame " + j);
            assertEquals(Math.floorDiv(-position * 256, 48000) + 20000 * 256, out[1][j], "frame " + j);
        }
        assertEquals(-20000 << 8, out[0][0]);
        assertEquals((22050 - 20000) << 8, out[0][24000]);
    }
}
