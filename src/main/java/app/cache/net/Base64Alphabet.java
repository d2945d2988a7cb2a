/*
 * Supplies the 64-symbol URL-safe Base64 table, with '-' and '_' last.
 */
package app.cache.net;

/** URL-safe Base64 alphabet. */
public abstract class Base64Alphabet {
    public static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
}
