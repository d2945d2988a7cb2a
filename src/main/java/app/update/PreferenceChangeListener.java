/*
 * Runs the stored callback only when the watched preference key changes. Other keys are ignored,
 * and so is a null changed key, because key.equals returns false for it.
 */
package app.update;

import android.content.SharedPreferences;

public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final String key;
    public final DispatchRunnable callback;

    public PreferenceChangeListener(String key, DispatchRunnable callback) {
        this.key = key;
        this.callback = callback;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String changedKey) {
        if (!key.equals(changedKey)) {
            return;
        }
        callback.run();
    }
}
