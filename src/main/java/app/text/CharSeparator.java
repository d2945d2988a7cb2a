package app.text;

/** Splits text at one separator character. */
public final class CharSeparator {

    public final char separator;

    public CharSeparator(char separator) {
        this.separator = separator;
    }

    public boolean matches(char c) {
        return c == separator;
    }
}
