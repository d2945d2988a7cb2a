package app.access;

import java.security.SecureRandom;

/** Random, URL-safe tokens and ids for access links, owner bootstrap and interaction handoffs. */
public final class TokenGenerator {
    public final SecureRandom random;

    public TokenGenerator() {
        this(new SecureRandom());
    }

    public TokenGenerator(SecureRandom random) {
        this.random = random;
    }

    /** 32 random bytes as lowercase hex. */
    public final String nextToken() {
        return hex(32);
    }

    /** The prefix, a dash and 16 random bytes as lowercase hex. */
    public final String createPrefixedToken(String prefix) {
        return prefix + "-" + hex(16);
    }

    private String hex(int byteCount) {
        byte[] bytes = new byte[byteCount];
        random.nextBytes(bytes);
        StringBuilder builder = new StringBuilder(byteCount * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }
}
