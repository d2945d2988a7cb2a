/*
 * Checked exception whose message is also kept in the public detail field.
 */
package app.update;

public final class LegalLoadException extends Exception {
    public final String detail;

    public LegalLoadException(String str) {
        super(str);
        this.detail = str;
    }
}
