package com.js.base.wav;

/** A file that is not a WAV file this package can read, or a WAV format it cannot write. */
public class WavFileException extends Exception {
    public WavFileException(String message) {
        super(message);
    }
}
