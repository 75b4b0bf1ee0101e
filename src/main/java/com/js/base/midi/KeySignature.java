package com.js.base.midi;

/**
 * Filled by MidiFile.getAsText from the two data bytes of a key-signature meta event.
 */
public class KeySignature {
    private int sf = 0; // signed byte, number of sharps (positive) or flats (negative): -7 (7 flats) .. 7 (7 sharps)
    private int mi = 0; // signed byte, major or minor key: 0 (major) or 1 (minor)

    public int getSf() {
        return sf;
    }

    public int getMi() {
        return mi;
    }

    public void setSf(int sf) {
        this.sf = sf;
    }

    public void setMi(int mi) {
        this.mi = mi;
    }
}
