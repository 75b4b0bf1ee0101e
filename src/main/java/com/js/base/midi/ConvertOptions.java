/*
 * Holds three boolean switches with plain getters and setters and no logic of its own; whatever
 * reads them decides what each flag changes.
 */
package com.js.base.midi;

public class ConvertOptions {
    /**
     * Fields are uninitialized primitives, so every flag starts false until its setter is called.
     */
    private boolean keepOriginalFile;
    private boolean ignoreChannelPrefix;
    private boolean ignoreEmptyTracks;

    public boolean getKeepOriginalFile() {
        return this.keepOriginalFile;
    }

    public void setKeepOriginalFile(boolean keepOriginalFile) {
        this.keepOriginalFile = keepOriginalFile;
    }

    public boolean getIgnoreChannelPrefix() {
        return this.ignoreChannelPrefix;
    }

    public void setIgnoreChannelPrefix(boolean ignoreChannelPrefix) {
        this.ignoreChannelPrefix = ignoreChannelPrefix;
    }

    public boolean getIgnoreEmptyTracks() {
        return this.ignoreEmptyTracks;
    }

    public void setIgnoreEmptyTracks(boolean ignoreEmptyTracks) {
        this.ignoreEmptyTracks = ignoreEmptyTracks;
    }
}
