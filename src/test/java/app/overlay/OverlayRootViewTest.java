package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.KeyEvent;
import android.view.View;

import app.settings.LoadLimiter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The danmaku settings panel on the remote: INFO opens it, the first row switches danmaku, BACK closes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OverlayRootViewTest {

    private static KeyEvent key(int action, int code) {
        return new KeyEvent(action, code);
    }

    @Test
    public void settingsPanelSwitchesDanmakuFromTheRemote() {
        LoadLimiter state = new LoadLimiter();
        OverlayRootView root = new OverlayRootView(RuntimeEnvironment.getApplication(), state);
        boolean enabledBefore = state.getOptions().enabled;

        assertTrue(root.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO)));
        root.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_INFO));
        assertEquals(View.VISIBLE, root.tracksMenu.getVisibility());
        assertEquals(0, root.tracksMenu.selectedIndex);

        root.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertNotEquals(enabledBefore, state.getOptions().enabled);

        root.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, root.tracksMenu.getVisibility());
    }
}
