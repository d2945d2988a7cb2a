/*
 * Carries out settings-screen actions on the owning activity and its settings, runtime and
 * dialogs. setDeviceName stores or removes the custom name, updates the runtime config under the
 * runtime lock, and queues a command that carries the name. requestCapability maps a capability's
 * category to a system settings screen or a runtime permission request and reports the outcome as
 * a Resolution. onPermissionResult records the outcome of that flow, shows feedback and redraws
 * the overlay. showPermissionRationale records that the explanation was shown, then replaces any
 * open support dialog. selectDevice sends legal-document URLs to the built-in legal screens and
 * any other URL to openLegalUrl.
 */
package app.update;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cache.net.ReceiverRuntime;
import app.cache.net.SessionConfig;
import app.cast.CastReceiver;
import app.command.RuntimeCommand;
import app.castplayer.NetworkMonitor;
import app.legal.LegalCache;
import app.meta.AppInfo;
import app.playback.Resolution;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.analytics.ReporterHolder;

import java.util.Locale;

/**
 * Settings-screen actions carried out through the owning MainActivity. In this class, kind is read
 * only by dp.
 */
public final class CastSettingsController implements Controller {
  public final int kind;
  public final MainActivity activity;

  public CastSettingsController(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  /**
   * In both modes activity.deviceName takes the raw str. With save true the trimmed name is stored
   * under custom_device_name; with save false that key is removed. The runtime, when present,
   * receives the untrimmed name. The overlay is then restored with a null title.
   */
  public void setDeviceName(String str, boolean save) {
    activity.deviceName = str;
    if (save) {
      activity.settings.prefs.delegate.edit().putString("custom_device_name", ReceiverUiUtils.trimOrEmpty(str)).apply();
    } else {
      activity.settings.prefs.delegate.edit().remove("custom_device_name").apply();
    }
    ReceiverRuntime rt = activity.runtime;
    if (rt != null) {
      String name = activity.deviceName;
      CastReceiver receiver;
      String configuredName;
      // Swap in an updated config copy under the runtime lock, then queue the change.
      synchronized (rt) {
        // The old config object is left unchanged; rt.config gets a new instance built from the
        // edited copy.
        SessionConfig config = rt.config.copy();
        config.setName(name);
        rt.config = new SessionConfig(config);
        // The receiver and the configured name are read inside the same lock, so the command gets
        // values that match the config just installed.
        receiver = rt.runtimeShell;
        configuredName = rt.config.name;
        rt.notifyState("device-name");
      }
      // The command is built and enqueued only after the lock is released, so the task runner is
      // never called while rt is held.
      RuntimeCommand command = new RuntimeCommand(1, rt, receiver, configuredName);
      rt.taskRunner.enqueue("set-device-name", "set-device-name", command);
    }
    ReporterHolder.trackCommand(save ? "settings.device_name.changed" : "settings.device_name.reset");
    activity.refreshTheme();
    activity.restoreOverlay(null);
  }

  public TextView createLabel(String str, boolean compact) {
    // Returns the activity's button view for the text, not a createLabel text view.
    return activity.createButton(str, compact);
  }

  public TextView createOptionView(String str) {
    TextView view = activity.createLabel(str, 16, true, activity.theme.optionTextColor);
    view.setGravity(Gravity.CENTER);
    view.setIncludeFontPadding(false);
    view.setPadding(0, 0, 0, 0);
    // Being focusable in touch mode lets D-pad focus land on the option; the focus listener reacts
    // to focus changes.
    view.setFocusable(true);
    view.setFocusableInTouchMode(true);
    view.setClickable(true);
    activity.setStrikeText(view, false);
    view.setOnFocusChangeListener(new ViewFocusListener(activity, view, 0));
    return view;
  }

  /**
   * Every kind resolves to activity.dp(value), so the result depends on value alone.
   */
  public int dp(int value) {
    switch (kind) {
      case 0:
        return activity.dp(value);
      case 1:
        return activity.dp(value);
      case 2:
        return activity.dp(value);
      case 7:
        return activity.dp(value);
      default:
        return activity.dp(value);
    }
  }

  /**
   * Capability 0 returns the default at once; any other value is mapped by categoryOf to one of
   * four flows. Launching a settings screen yields Resolution(2, 0, false), a started permission
   * request yields Resolution(1, requestCode, false), and every failure or unknown category yields
   * the default.
   */
  public Resolution requestCapability(int capability) {
    MainActivity activity = this.activity;
    if (capability == 0) {
      return Resolution.createDefault();
    }
    switch (AirPlayStatusCodes.categoryOf(capability)) {
      case 0:
        // With location permission already held, only the system location switch can be missing,
        // so its settings screen is opened. If launching it throws, the app settings screen is the
        // fallback.
        if (activity.hasLocationPermission()) {
          boolean opened = true;
          try {
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
          } catch (Throwable ignored) {
            opened = activity.openAppSettings();
          }
          if (opened) {
            return new Resolution(2, 0, false);
          }
          return Resolution.createDefault();
        }
        // When the settings-required flag is set, no runtime prompt is attempted and the app
        // settings screen is opened instead.
        if (activity.isPermissionSettingsRequired(capability)) {
          if (activity.openAppSettings()) {
            return new Resolution(2, 0, false);
          }
          return Resolution.createDefault();
        }
        // Coarse and fine location are requested together under code 1001. A false return from
        // requestPermissionsCompat gives the default Resolution.
        if (activity.requestPermissionsCompat(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1001)) {
          return new Resolution(1, 1001, false);
        }
        return Resolution.createDefault();
      case 1: {
        boolean opened = true;
        // The battery-optimization screen is opened only on API 23 and later, and only when the
        // app is not already unrestricted. A thrown launch also counts as not opened.
        if (Build.VERSION.SDK_INT >= 23) {
          try {
            if (!ReceiverUiUtils.isBatteryUnrestricted(activity)) {
              activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } else {
              opened = false;
            }
          } catch (Throwable ignored) {
            opened = false;
          }
        } else {
          opened = false;
        }
        if (opened) {
          return new Resolution(2, 0, false);
        }
        return Resolution.createDefault();
      }
      case 2:
        // Below API 23 the app settings screen is used. From API 23 the overlay screen is aimed at
        // this package through a "package:<name>" URI.
        if (Build.VERSION.SDK_INT < 23) {
          if (activity.openAppSettings()) {
            return new Resolution(2, 0, false);
          }
          return Resolution.createDefault();
        }
        try {
          Intent intent = new Intent(
                  Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                  Uri.parse("package:" + activity.getPackageName())
          );
          activity.startActivity(intent);
          return new Resolution(2, 0, false);
        } catch (Throwable ignored) {
          if (activity.openAppSettings()) {
            return new Resolution(2, 0, false);
          }
          return Resolution.createDefault();
        }
      case 3:
        if (activity.isPermissionSettingsRequired(capability)) {
          boolean opened = true;
          // The per-app notification settings action is used from API 26; earlier releases, and a
          // thrown launch, fall back to app settings.
          if (Build.VERSION.SDK_INT < 26) {
            opened = activity.openAppSettings();
          } else {
            try {
              Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
              intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
              activity.startActivity(intent);
            } catch (Throwable ignored) {
              opened = activity.openAppSettings();
            }
          }
          if (opened) {
            return new Resolution(2, 0, false);
          }
          return Resolution.createDefault();
        }
        // The notification permission is named by its string and requested under code 1002.
        if (activity.requestPermissionsCompat(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1002)) {
          return new Resolution(1, 1002, false);
        }
        return Resolution.createDefault();
      default:
        return Resolution.createDefault();
    }
  }

  /**
   * A capability or result of 0 is ignored. Results 1 to 6 are turned into names for the log. Any
   * other result reaches throw null and throws a NullPointerException.
   */
  public void onPermissionResult(int capability, int result) {
    MainActivity activity = this.activity;
    if (capability == 0 || result == 0) return;
    String resultName;
    switch (result) {
      case 1:
        resultName = "GRANTED";
        break;
      case 2:
        resultName = "ALREADY_GRANTED";
        break;
      case 3:
        resultName = "DENIED";
        break;
      case 4:
        resultName = "CANCELLED";
        break;
      case 5:
        resultName = "SYSTEM_UNAVAILABLE";
        break;
      case 6:
        resultName = "NOT_APPLICABLE";
        break;
      default:
        throw null;
    }
    activity.diagnosticLog.debug("permission", "flow-finished", "capability=" + ReceiverConstants.capabilityName(capability) + " result=" + resultName);
    // Results 1 and 2 clear the stored settings-required flag for this capability, but only when
    // settings exist.
    if ((result == 1 || result == 2) && activity.settings != null) {
      activity.settings.setPermissionSettingsRequired(capability, false);
    }
    // Capability 1 is the Wi-Fi-name flow and always schedules a runtime refresh. A denial while
    // permission is held but location is off goes to the location prompt before the generic denial
    // toast.
    if (capability == 1) {
      activity.scheduleRuntimeRefresh(true);
      if (result == 1 || result == 2) {
        activity.showLocationPrompt();
        if (activity.hasWifiSsid()) {
          activity.showToast("WiFi 名称权限已开启", true);
        }
      } else if (result == 3 && activity.hasLocationPermission() && !activity.isLocationEnabled()) {
        activity.showLocationPrompt();
      } else if (result == 4 || result == 3) {
        activity.showToast("暂未显示 WiFi 名称，不影响正常投屏", true);
      } else if (result == 5) {
        activity.showToast("系统当前仍未返回 WiFi 名称，不影响投屏", true);
      }
    } else if (result == 5) {
      activity.showToast("无法打开系统设置", true);
    }
    // While the permissions overlay is showing it is redrawn with the category title, which is
    // null for unknown categories.
    if (activity.showingPermissions) {
      activity.restoreOverlay(titleForPermission(capability));
    }
  }

  /**
   * Category 0 to 3 titles match the first four rationale titles except category 0. Any other
   * category gives null.
   */
  private static String titleForPermission(int capability) {
    switch (AirPlayStatusCodes.categoryOf(capability)) {
      case 0:
        return "显示 WiFi 名称";
      case 1:
        return "保持后台可被发现";
      case 2:
        return "后台弹出投屏确认";
      case 3:
        return "后台通知提醒";
      default:
        return null;
    }
  }

  /**
   * The checks run in order: the agreement URL for the locale, the cached agreement URL, then the
   * privacy URL for the locale or the cached privacy URL. The first two open legal screen 1 and
   * the third opens 2. If LegalManager is unavailable or nothing matches, the route is opened by
   * openLegalUrl.
   */
  public void selectDevice(String route) {
    MainActivity activity = this.activity;
    if (LegalManager.isAvailable()) {
      UpdateRequest state = activity.settings.loadLegalState(LegalUrls.defaultLocale());
      String locale = state.locale;
      if (LegalUrls.userAgreementUrl(locale).equals(route)) {
        activity.serviceRegistry.openLegal(state, 1);
        return;
      }
      NetworkMonitor cache = state.cache;
      // Assumes the cache is in its legal form: first is the document pair, whose two documents
      // hold their descriptors (with the URL) as host; any other shape throws ClassCastException here.
      if (cache != null && ((AppInfo) ((LegalCache) ((LegalCache) cache.first).config).host).url.equals(route)) {
        activity.serviceRegistry.openLegal(state, 1);
        return;
      }
      // The privacy check reads store where the agreement check read config, and has the same cast
      // requirements.
      if (LegalUrls.privacyPolicyUrl(locale).equals(route) || (cache != null && ((AppInfo) ((LegalCache) ((LegalCache) cache.first).store).host).url.equals(route))) {
        activity.serviceRegistry.openLegal(state, 2);
        return;
      }
    }
    activity.serviceRegistry.openLegalUrl(route);
  }

  /**
   * Nothing happens for capability 0 or a destroyed activity. The shown flag is written before any
   * dialog work, so it is set even if building the dialog fails.
   */
  public void showPermissionRationale(int capability, int reason) {
    MainActivity activity = this.activity;
    if (capability == 0) return;
    if (activity.destroyed) return;
    String title;
    String body;
    String capName = ReceiverConstants.capabilityName(capability);
    SharedPreferences.Editor edit = activity.settings.prefs.delegate.edit()
            .putBoolean("permission_rationale_shown_" + capName.toLowerCase(Locale.ROOT), true);
    if (capability == 1) {
      edit.putBoolean("wifi_permission_prompted", true);
    }
    edit.apply();
    // The old dialog's dismiss listener is detached before dismissing, so its listener does not
    // run for a dialog that is being replaced.
    Dialog previous = activity.supportDialog;
    if (previous != null) {
      previous.setOnDismissListener(null);
      activity.supportDialog.dismiss();
      activity.supportDialog = null;
    }
    LinearLayout layout = activity.createDialogLayout();
    switch (AirPlayStatusCodes.categoryOf(capability)) {
      case 0:
        title = "显示当前 WiFi 名称";
        break;
      case 1:
        title = "保持后台可被发现";
        break;
      case 2:
        title = "后台弹出投屏确认";
        break;
      case 3:
        title = "后台通知提醒";
        break;
      default:
        title = "权限说明";
        break;
    }
    layout.addView(ReceiverUiUtils.createTitleText(activity, title, activity.theme));
    switch (AirPlayStatusCodes.categoryOf(capability)) {
      case 0:
        body = "用于在首页显示电视连接的 WiFi，帮助确认手机和电视是否处于同一网络。Android 将读取 WiFi 名称归入“位置信息”权限，蜡笔投屏不会读取或保存 GPS 位置。暂不授权也可以正常投屏，首页将显示“WiFi 已连接”。";
        break;
      case 1:
        body = "开启后，电视待机或蜡笔投屏退到后台时更容易被发现，可能略微增加耗电。不开启时，前台投屏仍可正常使用。";
        break;
      case 2:
        body = "只在后台收到投屏请求时展示确认或打开播放页，不会常驻显示，也不会展示广告。不开启时，后台将改用通知或需要先打开蜡笔投屏。";
        break;
      case 3:
        body = "用于在后台提示接收状态和需要处理的投屏动作。不开启时不显示普通后台提醒，前台投屏不受影响。";
        break;
      default:
        body = "允许后将启用对应体验；暂不开启不影响基础投屏。";
        break;
    }
    layout.addView(ReceiverUiUtils.createBodyText(activity, body, activity.theme));
    ViewGroup actions = ReceiverUiUtils.createActionRow(activity);
    // When the status code is 3 the grant button reads "open system settings"; otherwise it reads
    // "continue authorizing".
    TextView grant = activity.createButton(activity.permissionStatusCode(capability) == 3 ? "打开系统设置" : "继续授权", true);
    TextView skip = activity.createButton("暂不开启", false);
    MainActivity.linkFocus(grant, skip);
    actions.addView(grant, ReceiverUiUtils.createButtonParams(activity));
    actions.addView(skip, ReceiverUiUtils.createButtonParams(activity));
    layout.addView(actions);
    activity.supportDialog = new AlertDialog.Builder(activity).setView(layout).create();
    // The same reason goes to the dismiss listener and to both click listeners, which differ only
    // by their last argument: 0 for grant, 1 for skip.
    activity.supportDialog.setOnDismissListener(new SupportDialogDismissListener(activity, reason));
    grant.setOnClickListener(new SupportDialogClickListener(activity, reason, 0));
    skip.setOnClickListener(new SupportDialogClickListener(activity, reason, 1));
    UpdateDialogBuilder.bindBackKey(activity.supportDialog);
    MainActivity.presentDialogAt(activity.supportDialog, layout, activity.dialogWidth());
    // Focus is placed on grant after the dialog is presented, so the D-pad starts on that button.
    grant.requestFocus();
  }

  public TextView createBodyText(int textPrimary, String text) {
    // The argument order is the reverse of createLabel's: color first, then text. The text is size
    // 16 and not bold.
    return activity.createLabel(text, 16, false, textPrimary);
  }

  /** dp to pixels with the activity's display density. */
  public int dpToPx(int dp) {
    // Math.round rounds half up: at density 2.0, 12 dp is 24 px; at 1.5, 15 dp gives 22.5, which
    // rounds to 23.
    return Math.round(dp * activity.getResources().getDisplayMetrics().density);
  }
}
