/*
 * Opens an audio file once in the constructor and keeps its tag and track length, then serves
 * single fields on demand. Text fields go through text, which trims the value and turns blanks and
 * lookup errors into null. Numeric fields go through number, which parses the leading digits of
 * that same text. The static block switches jaudiotagger's logging off before any file is read.
 */
package com.lannedor.audio;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an audio file's tags through jaudiotagger. A missing or blank tag reads as null, numbers
 * that are missing or not numbers as 0; a file it cannot read has no tags. Nothing throws.
 */
public class TagEditor {
    /** Held so the level set on jaudiotagger's logger stays. */
    static final Logger LOG = Logger.getLogger("org.jaudiotagger");
    /**
     * Optional whitespace, then digits with an optional decimal part, anchored at the start. A
     * leading minus sign or any other prefix gives no match.
     */
    static final Pattern NUMBER = Pattern.compile("^\\s*(\\d+(\\.\\d+)?)");

    static {
        LOG.setLevel(Level.OFF);
    }

    private Tag tag;
    private int duration;

    /**
     * mode is not read.
     */
    public TagEditor(String path, int mode) {
        try {
            org.jaudiotagger.audio.AudioFile file = AudioFileIO.read(new File(path));
            this.tag = file.getTag();
            // Track length from the audio header, in seconds. If reading fails before this line,
            // duration stays 0 and tag stays null.
            this.duration = file.getAudioHeader().getTrackLength();
        } catch (Exception e) {
            // Unreadable: no tags, duration 0.
        }
    }

    private String text(FieldKey key) {
        try {
            // Any exception from the tag lookup is caught below and reads as null.
            String value = this.tag == null ? null : this.tag.getFirst(key);
            return value == null || value.trim().isEmpty() ? null : value.trim();
        } catch (Exception e) {
            return null;
        }
    }

    /** The leading number of the tag ("3/12" gives 3, "1999-05-01" 1999), or 0. */
    private float number(FieldKey key) {
        String value = text(key);
        Matcher m = NUMBER.matcher(value == null ? "" : value);
        // For example, " 120.5 bpm" gives 120.5, and a null or blank tag matches nothing and gives
        // 0.
        return m.find() ? Float.parseFloat(m.group(1)) : 0;
    }

    public String title() {
        return text(FieldKey.TITLE);
    }

    public String album() {
        return text(FieldKey.ALBUM);
    }

    public String artist() {
        return text(FieldKey.ARTIST);
    }

    public String genre() {
        return text(FieldKey.GENRE);
    }

    public String composer() {
        return text(FieldKey.COMPOSER);
    }

    public String key() {
        return text(FieldKey.KEY);
    }

    public int trackNumber() {
        // Truncates the parsed float.
        return (int) number(FieldKey.TRACK);
    }

    public int year() {
        return (int) number(FieldKey.YEAR);
    }

    /** In seconds. */
    public int duration() {
        return this.duration;
    }

    public float bpm() {
        return number(FieldKey.BPM);
    }
}
