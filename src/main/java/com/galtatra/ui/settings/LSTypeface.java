/*
 * Pairs a font name with its learning language; equals and hashCode compare both, and toString
 * gives the font name that ArrayAdapter shows.
 */
package com.galtatra.ui.settings;

import com.galtatra.ui.languagechooser.Language;

import java.util.Objects;

/**
 * One of the game's fonts of a learning language, as the settings list it.
 */
public class LSTypeface {

    private final String font;
    private final Language language;

    public LSTypeface(String font, Language language) {
        this.font = font;
        this.language = language;
    }

    public String getTypeface() {
        return font;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LSTypeface)) {
            return false;
        }
        LSTypeface other = (LSTypeface) o;
        // The same font name under two languages counts as two typefaces; the language enum is
        // compared by identity.
        return Objects.equals(font, other.font) && language == other.language;
    }

    @Override
    public int hashCode() {
        return Objects.hash(font, language);
    }

    @Override
    public String toString() {
        return font;
    }
}
