package app.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import app.capability.MediaSourceBuilder;
import app.capability.MediaType;
import app.capability.PlaybackRequest;
import app.capability.PlaybackSession;
import app.capability.SessionFlags;
import app.capability.ViewportConfig;
import app.cast.CastReceiver;
import app.cast.ReceiverSettings;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The remote's keys on a shown photo: the options menu, zoom and pan, through the attached player screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerViewImageKeysTest {

    private static void press(PlayerView view, int keyCode) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuZoomsThePhotoAndDirectionKeysPanIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFC82828);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PlaybackSession session = new PlaybackSession();
        CastReceiver receiver = new CastReceiver(app, new ReceiverSettings(), session);
        receiver.attachToView(new FrameLayout(app));
        PlayerView view = receiver.videoView;

        MediaSourceBuilder photo = new MediaSourceBuilder();
        photo.uri = Uri.fromFile(file).toString();
        photo.type = MediaType.IMAGE;
        photo.mimeType = "image/png";
        session.prepare(PlaybackRequest.fromSource(photo.build()), 1.0F, false, SessionFlags.EMPTY, SessionFlags.EMPTY);
        session.play(SessionFlags.EMPTY, false);
        for (int i = 0; i < 200 && view.getImageSurface().getDrawable() == null; i++) {
            Thread.sleep(25L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        float fitScale = session.getViewportConfig().scale;

        // MENU opens the image options at level 1 (the session's viewport carries the open menu).
        press(view, KeyEvent.KEYCODE_MENU);
        ViewportConfig menu = session.getViewportConfig();
        assertTrue(menu.flipped);
        assertEquals(1, menu.maxZoom);

        // Right to "放大", OK: the menu closes and the photo is zoomed past the window.
        press(view, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(view, KeyEvent.KEYCODE_DPAD_CENTER);
        ViewportConfig zoomed = session.getViewportConfig();
        assertFalse(zoomed.flipped);
        assertTrue(zoomed.scale > fitScale);
        assertTrue(zoomed.canPanX);

        // A zoomed photo pans with the direction keys, and back.
        press(view, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(session.getViewportConfig().offsetX < zoomed.offsetX);
        press(view, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(zoomed.offsetX, session.getViewportConfig().offsetX, 0.01f);

        // MENU, left to "适应", OK fits it again.
        press(view, KeyEvent.KEYCODE_MENU);
        press(view, KeyEvent.KEYCODE_DPAD_LEFT);
        press(view, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(fitScale, session.getViewportConfig().scale, 0.001f);

        // An image group's window shown full screen: the arrows move to the next image, titled or not.
        java.util.ArrayList<app.capability.WindowState> windows = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) {
            windows.add(new app.capability.WindowState("g:slot-" + i, i, "image-" + i, "", 800, 600, 0L, null, i == 0, "ready"));
        }
        session.canvasState = new app.capability.CanvasState("g", "grid", 3, "g:slot-0", "g:slot-0", 0, 3, 1, "", 1L, windows);
        press(view, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("g:slot-1", session.canvasState.fullscreenWindowId);
    }
}
