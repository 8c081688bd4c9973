package com.soldenor.lcpa.ap.rest.utils;

import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;

/**
 * JSON character escapes that also write the HTML-sensitive characters &lt; &gt; &amp; and ' as
 * \\uXXXX sequences, so the JSON text can be placed in an HTML page unchanged.
 */
public class HTMLCharacterEscapes extends CharacterEscapes {
    private static final long serialVersionUID = 1L;

    private final int[] asciiEscapes;

    public HTMLCharacterEscapes() {
        int[] escapes = CharacterEscapes.standardAsciiEscapesForJSON();
        escapes['<'] = CharacterEscapes.ESCAPE_STANDARD;
        escapes['>'] = CharacterEscapes.ESCAPE_STANDARD;
        escapes['&'] = CharacterEscapes.ESCAPE_STANDARD;
        escapes['\''] = CharacterEscapes.ESCAPE_STANDARD;
        asciiEscapes = escapes;
    }

    @Override
    public int[] getEscapeCodesForAscii() {
        return asciiEscapes;
    }

    @Override
    public SerializableString getEscapeSequence(int ch) {
        // no custom sequences: the characters above use the standard \\uXXXX form
        return null;
    }
}
