/*
 * Removes ANSI CSI escape sequences with one pattern built once for the class. stripAnsi returns
 * strings without an escape character as they are, and otherwise replaces every match with
 * nothing.
 */
package com.lantatra.sing_box.core;

import java.util.regex.Pattern;

/**
 * Text sanitization shared across the plugin.
 *
 * <p>The pattern below covers ANSI CSI escape sequences.
 */
public final class Text {

    // A stateless helper; one instance is shared by every caller.
    public static final Text INSTANCE = new Text();

    private Text() {
    }

    /**
     * Removes ANSI escape sequences from [value].
     */
    public String stripAnsi(String value) {
        // Fast path: when there is no escape byte there is nothing to strip, so skip the regex and
        // hand back the original instance.
        if (value.indexOf('\u001B') < 0) {
            return value;
        }
        return ansi.matcher(value).replaceAll("");
    }

    private static final Pattern ansi = Pattern.compile("\u001b\\[[0-9;?]*[ -/]*[@-~]");
}
