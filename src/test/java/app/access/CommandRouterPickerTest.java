package app.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import analytics.AnalyticsListener2;
import app.queue.TaskQueue;
import app.update.CastSettingsController;
import app.update.ChoiceItem;
import app.update.LegalAcceptanceStore;
import app.update.PlayerType;
import com.jalrobex.labi.cast.receiver.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandRouterPickerTest {

    @Test
    public void choosingAPlayerSavesItAndUpdatesTheSettingRow() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.settings = new LegalAcceptanceStore(activity);
        CommandRouter picker = new CommandRouter(activity, activity.settings,
                new TaskQueue(new Handler(Looper.getMainLooper())), new CastSettingsController(activity, 0));
        TextView label = new TextView(activity);
        PlayerType current = activity.settings.preferredPlayerRoute();
        PlayerType other = PlayerType.values()[current.ordinal() == 0 ? 1 : 0];

        picker.showPickerDialog("Player", PlayerType.values(), current, new AnalyticsListener2(0), new ChoiceItem(1, picker, label));
        AlertDialog dialog = (AlertDialog) picker.session;
        View row = rowShowing(dialog.getWindow().getDecorView(), other.getDisplayName());
        assertNotNull(row);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(other, activity.settings.preferredPlayerRoute());
        assertEquals(CommandRouter.formatLabel(other.getDisplayName()), label.getText().toString());
        assertFalse(dialog.isShowing());
    }

    /** The clickable option row whose title is the given name. */
    private static View rowShowing(View view, String title) {
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowShowing(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
