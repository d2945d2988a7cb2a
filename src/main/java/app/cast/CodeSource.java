/*
 * Supplies an integer code and shares one stub host created with mode 7.
 */
package app.cast;

public interface CodeSource {
    StubCastHost STUB = new StubCastHost(7);
    int code();
}
