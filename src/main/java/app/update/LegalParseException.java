package app.update;

/**
 * Checked exception whose message is also kept in the public detail field.
 */
public final class LegalParseException extends Exception {
    public final String detail;

    public LegalParseException(String str) {
        super(str);
        this.detail = str;
    }
}
