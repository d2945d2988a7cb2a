/*
 * Supplies player adapters for route type 2 that run on the native RTSP runtime, and refuses to
 * build one when the JNI bridge found the runtime unusable at class load. Each adapter gets its
 * own bridge instance and the listener given here.
 */
package com.pelvilia.receiver.player.rtspnative;

import cast.route.AdapterProvider;

import android.content.Context;

import app.capability.PlayerAdapter;


public final class NativeRtspAdapterProvider implements AdapterProvider {
    public final Context appContext;
    public final PlaybackListener config;

    public NativeRtspAdapterProvider(Context context) {
        this(context, PlaybackListener.DEFAULT);
    }

    public NativeRtspAdapterProvider(
        Context context,
        PlaybackListener config
    ) {
        // The application context is kept so the provider does not hold on to an Activity. A null
        // context is stored as null.
        this.appContext =
            context == null ? null : context.getApplicationContext();
        this.config = config;
    }

    public static boolean isRuntimeHealthy() {
        return JniNativeRtspBridge.available;
    }

    @Override
    public int getRouteType() {
        return 2;
    }

    @Override
    public PlayerAdapter createAdapter() {
        if (!isRuntimeHealthy()) {
            // The message carries the bridge's reason, for example "native_api_version_mismatch".
            throw new IllegalStateException(
                "Native RTSP runtime unavailable: "
                    + JniNativeRtspBridge.unavailableReason
            );
        }
        NativeRtspPlayer adapter = new NativeRtspPlayer(
            appContext,
            new JniNativeRtspBridge()
        );
        adapter.playbackListener = config;
        return adapter;
    }
}
