package com.pelvilia.receiver.player.rtspnative.codec;

/** The span of the current write anchor: when it began and when it was last advanced (System.nanoTime, 0 = unset). */
public final class AnchorWindow {
    public volatile long startNs;
    public volatile long lastNs;
}
