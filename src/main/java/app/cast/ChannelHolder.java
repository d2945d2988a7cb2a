/*
 * Immutable holder for one CastChannel reference, stored exactly as given, null included.
 */
package app.cast;

public final class ChannelHolder {
    public final CastChannel channel;

    public ChannelHolder(CastChannel channel) {
        this.channel = channel;
    }
}
