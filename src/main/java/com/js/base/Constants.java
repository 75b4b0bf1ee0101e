/*
 * Holds the constants shared across the module. Enums give labels for log levels, the supported
 * devices with their channel counts and folder names, the kinds of file and map nodes, and the
 * edit modes. String constants give map names and file extensions. Numeric constants give Standard
 * MIDI File meta-event types and channel-message status bytes, and a table gives note names for
 * the twelve pitches.
 */
package com.js.base;

public final class Constants {

    private Constants() {
        // private ctor
    }

    public enum LOG_TYPE {
        DEFAULT("Default"),
        INFO("Info"),
        WARNING("Warning"),
        ERROR("Error");

        private final String stringVal;

        LOG_TYPE(final String stringVal) {
            this.stringVal = stringVal;
        }

        public String getStringVal() {
            return stringVal;
        }
    }

    /**
     * Each device carries a display description, a channel count and a map name, and the two
     * lookups below search on those strings; NONE has zero channels.
     */
    public enum DEVICE_TYPE {
        UTRACK24("uTrack24", 24, "uTrack24"),
        LP16("LP-16", 16, "LP16"),
        UTRACK_X32("uTrackX32", 32, "uTrackX32"),
        NONE("None", 0, "None");

        private final String description;
        private final String mapName;
        private final int channels;

        DEVICE_TYPE(final String description, final int channels, final String mapName) {
            this.description = description;
            this.channels = channels;
            this.mapName = mapName;
        }

        public String getDescription() {
            return description;
        }

        public String getMapName() {
            return mapName;
        }

        public int getChannels() {
            return channels;
        }

        /**
         * Linear search over all constants with a case-sensitive exact match, so "None" gives NONE
         * but "none" throws; an unknown or null name throws IllegalArgumentException instead of
         * falling back to NONE.
         */
        public static DEVICE_TYPE fromMap(String map) {
            for (DEVICE_TYPE c : DEVICE_TYPE.values()) {
                if (c.mapName.equals(map)) {
                    return c;
                }
            }
            throw new IllegalArgumentException(map);
        }

        /**
         * Matches on the description, which differs from the map name for LP16, so
         * fromDescription("LP-16") gives LP16 while fromDescription("LP16") throws.
         */
        public static DEVICE_TYPE fromDescription(String description) {
            for (DEVICE_TYPE c : DEVICE_TYPE.values()) {
                if (c.description.equals(description)) {
                    return c;
                }
            }
            throw new IllegalArgumentException(description);
        }
    }

    public static final String MAP_EXPORT_TARGET_PLAYLISTS = "#PLAYLISTS";
    public static final String MAP_EXPORT_TARGET_MULTITRACK = "MultiTrack";
    public static final String MAP_EXPORT_TARGET_RECORDING = "Recording";

    public static final String MAP_MULTITRACK_SONGS = "Multitrack Songs";
    public static final String MAP_MULTITRACK_PLAYLISTS = "Multitrack Playlists";
    public static final String MAP_STEREO_PLAYLISTS = "Stereo Playlists";
    public static final String MAP_STEREO_SONGS = "Stereo Songs";
    public static final String MAP_PLAYLISTS = "Playlists";
    public static final String PLAYLIST_FILE_EXT = ".playlistprj";
    public static final String SONGPROJECT_FILE_EXT = ".songprj";
    public static final String PLAYLIST_FILE_TARGET_EXT = ".play";
    public static final String SONGPROJECT_FILE_TARGET_EXT = ".set";

    /**
     * Newline comes first and carriage return second, the reverse of the usual pair.
     */
    public static final String LINE_BREAK = "\n\r";

    /**
     * Only SONG_PROJECT and PLAYLIST pass true for isFile; every other constant uses the
     * one-argument constructor.
     */
    public enum FILE_TYPE {
        ROOT("Root"),
        SONG_PROJECT("SongProject", true),
        PLAYLIST("Playlist", true),

        DEVICE_MAP("DeviceMap"),

        PLAYLIST_MAP("PlaylistMap"),
        MULTITRACK_SONG_MAP("MultitrackSongMap"),
        MULTITRACK_PLAYLIST_MAP("MultitrackPlaylistMap"),
        STEREO_PLAYLIST_MAP("StereoPlaylistMap"),
        STEREO_SONGS_MAP("StereoSongsMap"),
        SUBMAP("SubMap"),

        STEREO_SONG("StereoSong");

        private final String stringVal;

        /**
         * true if this type denotes a file rather than a map
         */
        private boolean isFile = false;

        private FILE_TYPE(final String stringVal, final boolean isFile) {
            this.stringVal = stringVal;
            this.isFile = isFile;
        }

        /**
         * Leaves isFile at its initializer value of false, so map-like nodes report isFile() as
         * false.
         */
        private FILE_TYPE(final String stringVal) {
            this.stringVal = stringVal;
        }

        public String getStringVal() {
            return stringVal;
        }

        public boolean isFile() {
            return isFile;
        }
    }

    public enum EDIT_MODE {
        NEW("New"),
        EDIT("Edit");

        private final String stringVal;

        private EDIT_MODE(final String stringVal) {
            this.stringVal = stringVal;
        }

        public String getStringVal() {
            return stringVal;
        }
    }

    /**
     * Index n holds the name of the pitch n semitones above C, so a MIDI note number modulo 12
     * selects the name; for example 61 % 12 = 1 gives "C#".
     */
    public static final String[] SM_NOTE_NAMES = new String[]{"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    /**
     * Meta-event type bytes from the Standard MIDI File format; in a file they follow the 0xFF
     * meta status byte.
     */
    public static final int MM_SEQUENCE_NR = 0x00;
    public static final int MM_TEXT = 0x01;
    public static final int MM_COPYRIGHT = 0x02;
    public static final int MM_TRACK_NAME = 0x03;
    public static final int MM_INSTRUMENT_NAME = 0x04;
    public static final int MM_LYRIC = 0x05;
    public static final int MM_MARKER = 0x06;
    public static final int MM_CUEPOINT = 0x07;
    public static final int MM_PROGRAM_NAME = 0x08;
    public static final int MM_DEVICE_NAME = 0x09;
    public static final int MM_CHANNEL_PREFIX = 0x20;
    public static final int MM_MIDI_PORT = 0x21;
    public static final int MM_END_OF_TRACK = 0x2F;
    public static final int MM_SET_TEMPO = 0x51;
    public static final int MM_SMPTE_OFFSET = 0x54;
    public static final int MM_TIME_SIGNATURE = 0x58;
    public static final int MM_KEY_SIGNATURE = 0x59;
    public static final int MM_SEQ_SPECIFIC_EVENT = 0x7F;
    /**
     * Channel-message status values with the low four channel bits cleared, so a status byte is
     * compared after masking with 0xF0; for example 0x93 & 0xF0 = 0x90 is a note-on on channel
     * index 3.
     */
    public static final int SM_NOTE_ON = 0x90;
    public static final int SM_NOTE_OFF = 0x80;
    public static final int SM_POLY_PRESSURE = 0xA0;
    public static final int SM_PROGAM_CHANGE = 0xC0;
    public static final int SM_CONTROLLER = 0xB0;
    public static final int SM_CHANNEL_PRESSURE = 0xD0;
    public static final int SM_PITCH_BEND = 0xE0;
}
