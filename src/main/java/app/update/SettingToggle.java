/*
 * Flips a boolean setting for the row's owner card. Kind 2 toggles video quality enhancement,
 * which changes only on the EXO player route. Every other kind toggles boot autostart. Each branch
 * writes the preference first and then sets the label from the owner's action store.
 */
package app.update;

import android.widget.TextView;

import app.access.CommandRouter;
import app.cache.net.ReceiverRuntime;

import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.analytics.ReporterHolder;

public final class SettingToggle {
  /**
   * owner.identity is cast to CastSettingsController and owner.action to LegalAcceptanceStore.
   */
  public final MediaItemCard owner;
  public final int kind;

  public SettingToggle(MediaItemCard card, int kind) {
    this.kind = kind;
    this.owner = card;
  }

  public void toggleSetting(TextView view) {
    LegalAcceptanceStore action = (LegalAcceptanceStore) owner.action;
    switch (kind) {
      case 2:
        CastSettingsController cod = (CastSettingsController) owner.identity;
        MainActivity activity = cod.activity;
        // Quality enhancement only applies to the EXO player route.
        if (activity.settings.preferredPlayerRoute() == PlayerType.EXO) {
          // Off the EXO route nothing is written, but the label is still refreshed.
          boolean enabled = activity.settings.isVideoQualityEnhancementEnabled();
          boolean newValue = !enabled;
          activity.settings.prefs.delegate.edit().putBoolean("video_quality_enhancement_enabled", newValue).apply();
          // Switching on clears any stored failure reason and time.
          if (!enabled) {
            activity.settings.prefs.delegate.edit()
              .remove("video_quality_enhancement_failed_reason")
              .remove("video_quality_enhancement_failed_at")
              .apply();
          }
          ReporterHolder.trackCommand("settings.video_quality_enhancement.changed");
          ReceiverRuntime runtime = activity.runtime;
          // The running runtime, if any, gets the new value at once.
          if (runtime != null) runtime.setVideoEnhancement(newValue);
          activity.showToast(newValue ? "画质增强已开启" : "画质增强已关闭", true);
        }
        // The label is read from owner.action, not from activity.settings, which is where the
        // value was written.
        view.setText(CommandRouter.formatLabel(action.isVideoQualityEnhancementEnabled() ? "开启" : "关闭"));
        break;
      default:
        // The flag is read and written through the activity's settings; the label below reads
        // owner.action instead.
        LegalAcceptanceStore store = ((CastSettingsController) owner.identity).activity.settings;
        boolean enabled2 = !store.isBootAutostartEnabled();
        store.prefs.delegate.edit().putBoolean("boot_autostart_enabled", enabled2).apply();
        ReporterHolder.trackCommand("settings.boot_autostart.changed");
        view.setText(CommandRouter.formatLabel(action.isBootAutostartEnabled() ? "开启" : "关闭"));
        break;
    }
  }
}
