package com.pelvilia.receiver.player.exolegacy;

/**
 * Decoder-name prefixes for which the legacy player applies its low-latency profile once the video
 * decoder is initialized (EventDispatchHandler): the hardware video decoders of the TV chip
 * vendors, in their OMX and Codec2 names. Matching is case-sensitive, as MediaCodec reports them.
 */
public final class LowLatencyCodecs {

    public static final String[] codecPrefixes = {
            "OMX.amlogic.", "c2.amlogic.",
            "OMX.MTK.", "c2.mtk.",
            "OMX.realtek.", "c2.realtek.",
            "OMX.hisi.", "c2.hisi.",
    };

    private LowLatencyCodecs() {
    }
}
