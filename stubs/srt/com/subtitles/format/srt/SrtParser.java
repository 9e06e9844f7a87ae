// SRT (SubRip) subtitle parser: a small working replacement for the parser library the gateway video screen uses (no registry serves it).
package com.subtitles.format.srt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SRT (UTF-8): cues separated by blank lines, each a cue number, a timing line
 * "HH:MM:SS,mmm --> HH:MM:SS,mmm" and one or more text lines.
 */
public class SrtParser {
    private static final Pattern TIMING = Pattern.compile(
            "(\\d+):(\\d{2}):(\\d{2})[,.](\\d{3})\\s*-->\\s*(\\d+):(\\d{2}):(\\d{2})[,.](\\d{3}).*");

    /** Parses the stream (closing it) into a track named name; a malformed cue throws IOException. */
    public SubtitleTrack parse(String name, InputStream in) throws IOException {
        final SubtitleTrack track = new SubtitleTrack(name);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (lineNumber == 1 && line.startsWith("\uFEFF")) line = line.substring(1);
                line = line.trim();
                if (line.isEmpty()) continue;

                final int number;
                try {
                    number = Integer.parseInt(line);
                } catch (NumberFormatException e) {
                    throw new IOException(name + ":" + lineNumber + ": cue number expected, found \"" + line + "\"");
                }

                final String timing = reader.readLine();
                lineNumber++;
                final Matcher m = timing != null ? TIMING.matcher(timing.trim()) : null;
                if (m == null || !m.matches()) {
                    throw new IOException(name + ":" + lineNumber + ": timing line expected after cue " + number);
                }
                final SubtitleTime start = new SubtitleTime(millis(m, 1));
                final SubtitleTime end = new SubtitleTime(millis(m, 5));

                final StringBuilder text = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    lineNumber++;
                    if (line.trim().isEmpty()) break;
                    if (text.length() > 0) text.append("<br>");
                    text.append(line);
                }
                track.lines.put(number, new SubtitleLine(start, end, text.toString()));
            }
        } finally {
            reader.close();
        }
        return track;
    }

    private static long millis(Matcher m, int group) {
        return ((Long.parseLong(m.group(group)) * 60 + Long.parseLong(m.group(group + 1))) * 60
                + Long.parseLong(m.group(group + 2))) * 1000 + Long.parseLong(m.group(group + 3));
    }
}
