// SRT (SubRip) subtitle parser: a small working replacement for the parser library the gateway video screen uses (no registry serves it).
package com.subtitles.format.srt;

import java.util.Map;
import java.util.TreeMap;

/** A parsed subtitle file: its name and its cues by cue number, in order. */
public final class SubtitleTrack {
    public final String name;
    public final Map<Integer, SubtitleLine> lines = new TreeMap<Integer, SubtitleLine>();

    public SubtitleTrack(String name) {
        this.name = name;
    }
}
