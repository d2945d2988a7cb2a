package com.pelvilia.receiver.player.exolegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.capability.BufferPolicy;
import app.capability.MediaSourceBuilder;
import app.capability.MediaType;
import app.capability.PlaybackOptions;
import app.capability.PlaybackRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LegacyExoPlayerTest {

    @Test
    public void progressiveMediaPreparesPlaysAndPausesThroughTheCommandMailbox() throws Exception {
        LegacyExoPlayer player = new LegacyExoPlayer(RuntimeEnvironment.getApplication());
        MediaSourceBuilder builder = new MediaSourceBuilder();
        builder.uri = "http://media.invalid/clip.mp4";
        builder.type = MediaType.VIDEO;
        builder.mimeType = "video/mp4";
        PlaybackRequest request = PlaybackRequest.fromSource(builder.build());
        player.loadMedia(request, null, 0L, 1L, null,
                new PlaybackOptions(false, BufferPolicy.DISABLED, 0, false, true, null));
        awaitPlaying(player, true);
        assertTrue(player.isReady());
        player.setPlayWhenReady(false);
        awaitPlaying(player, false);
        player.release();
    }

    private static void awaitPlaying(LegacyExoPlayer player, boolean playing) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (player.isPlaying() != playing && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20L);
        }
        assertEquals(playing, player.isPlaying());
    }
}
