package cast.extension;

/**
 * What a subscription state answers for a media revision and key: code 1 current, 2 another
 * key, 3 another revision, 4 a change pending; with the subscription's revision, sequence and
 * service key.
 */
public final class SubscriptionDecision {
    public final int code;
    public final long revision;
    public final long sequence;
    public final String key;

    public SubscriptionDecision(int code, long revision, long sequence, String key) {
        this.code = code;
        this.revision = revision;
        this.sequence = sequence;
        this.key = key;
    }
}
