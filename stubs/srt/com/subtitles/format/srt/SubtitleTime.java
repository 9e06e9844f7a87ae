// SRT (SubRip) subtitle parser: a small working replacement for the parser library the gateway video screen uses (no registry serves it).
package com.subtitles.format.srt;

/** A time in a subtitle track: millis from the start of the video. */
public final class SubtitleTime {
    public final long millis;

    public SubtitleTime(long millis) {
        this.millis = millis;
    }
}
