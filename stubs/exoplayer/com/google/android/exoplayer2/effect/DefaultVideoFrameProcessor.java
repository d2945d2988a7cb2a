// Stand-in for ExoPlayer's com.google.android.exoplayer2.effect.DefaultVideoFrameProcessor (ExoPlayer is not served by any registry here):
// only the members this project calls (by reflection, from LegacyMediaUtils), written from its callers.
package com.google.android.exoplayer2.effect;

/** The GL video frame processor; only its factory is reached from this project. */
public final class DefaultVideoFrameProcessor {

    private DefaultVideoFrameProcessor() {
    }

    /** Makes frame processors with the default settings. */
    public static final class Factory {

        Factory() {
        }

        public static final class Builder {

            public Builder() {
            }

            public Factory build() {
                return new Factory();
            }
        }
    }
}
