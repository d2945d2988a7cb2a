/*
 * Holds two final strings and shares one empty instance.
 */
package cast.extension;

public final class TextPair {

    public static final TextPair EMPTY = new TextPair("", "", false);
    public final String first;
    public final String second;

    /**
     * Stores both strings as given, nulls included, and does not use the boolean; the two-argument
     * form below turns null into an empty string.
     */
    public TextPair(String first, String second, boolean ignored) {
        this.first = first;
        this.second = second;
    }

    public TextPair(String first, String second) {
        this.first = first != null ? first : "";
        this.second = second != null ? second : "";
    }
}
