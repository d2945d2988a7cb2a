package app.access;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.update.UpdateCheckTask;
import app.update.UpdateRequest;
import com.jalrobex.labi.cast.receiver.PlaybackActivity;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandRouterConsentTest {

    @Test
    public void rejectingTheTermsCancelsTheCheckAndClosesTheScreen() {
        PlaybackActivity activity = Robolectric.buildActivity(PlaybackActivity.class).get();
        UpdateRequest request = new UpdateRequest(null, null, "zh-CN", new java.util.HashMap());
        UpdateCheckTask task = new UpdateCheckTask(request);
        CommandRouter consent = new CommandRouter(new CastReceiverSupport(activity), task, request, null, null);

        consent.stop();

        assertTrue(task.cancelled);
        assertFalse(task.isOpen());
        assertTrue(activity.isFinishing());
    }
}
