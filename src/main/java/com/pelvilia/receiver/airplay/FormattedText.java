package com.pelvilia.receiver.airplay;

import java.util.Locale;

/**
 * A diagnostics line built from a format and its arguments when it is turned into text.
 */
public final class FormattedText {
    public final String format;
    public final Object[] args;

    public FormattedText(String format, Object[] args) {
        this.format = format;
        this.args = args;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, format, args);
    }
}
