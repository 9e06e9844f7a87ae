// SRT (SubRip) subtitle parser: a small working replacement for the parser library the gateway video screen uses (no registry serves it).
package com.subtitles.format.srt;

/** One cue: shown from start to end; text is its lines joined by "<br>" (SRT text may hold HTML tags like <i>). */
public final class SubtitleLine {
    public final SubtitleTime start;
    public final SubtitleTime end;
    public final String text;

    public SubtitleLine(SubtitleTime start, SubtitleTime end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }
}
