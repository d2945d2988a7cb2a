/*
 * One View.OnClickListener serves several unrelated screens, picking its action from kind. The
 * target is cast to the type that the kind expects. Kind 0 drives the player's centre prompt.
 * Kinds 1 to 3 reach MainActivity through the target's StateHolder and its CastSettingsController:
 * a throttled service refresh, the help screen and settings panel 1. Any other kind dismisses a
 * ProjectionView.
 */
package app.player.ui;

import android.view.View;

import com.jalrobex.labi.cast.receiver.MainActivity;

import app.cache.net.LifecycleTask;
import app.cache.net.ReceiverRuntime;
import app.update.CastHomeView;
import app.update.CastSettingsController;
import app.update.CastStatusPanel;
import app.update.Controller;
import app.update.EndAction;
import app.update.HelpLinkView;
import app.update.NetworkStatusView;
import app.update.ProjectionView;
import app.update.StateHolder;

/** Click listener that dispatches on a kind code to one of several targets. */
public final class ClickDispatcher implements View.OnClickListener {
  public final int kind;
  public final Object target;

  public ClickDispatcher(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onClick(View v) {
    Object o = target;

    switch (kind) {
      case 0:
        {
          CenterActionController ctrl = (CenterActionController) o;
          // This only handles replay. A paused prompt is not resumed by this click path.
          if (ctrl.canReplay()) {
            PlayerView pv = ctrl.host.host;
            pv.resetViews();
            ctrl.container.setVisibility(View.GONE);
            ControlListener cl = pv.controlListener;
            if (cl != null) {
              cl.togglePlayPause();
            }
          }
          break;
        }
      case 1:
        {
          StateHolder sh = ((CastStatusPanel) o).theme;
          if (sh != null) {
            Controller c = sh.state.controller;
            if (c != null) {
              CastSettingsController csc = (CastSettingsController) c;
              EndAction[] actions = MainActivity.videoEndBehaviors;
              MainActivity ma = csc.activity;
              long now = java.lang.System.currentTimeMillis();
              long lastTime = ma.lastActionMillis;
              // Refreshes are throttled to one per 60 seconds. For example, a tap 30000 ms after
              // the last accepted one only shows a toast. A tap 61000 ms after it goes through. A
              // zero lastActionMillis means nothing has been accepted yet.
              if (lastTime > 0L && now - lastTime < 60000L) {
                ma.showToast("服务刷新中，请稍候", true);
              } else {
                // The time is stored before the work starts, so a second tap during this refresh
                // is already throttled.
                ma.lastActionMillis = now;
                CastHomeView homeView = ma.mainView;
                // The status is shown on the home screen's panel body, not on the clicked panel,
                // which must be a CastStatusPanel.
                CastStatusPanel cp = (CastStatusPanel) homeView.castPanel.bodyView;

                cp.statusText = "服务刷新中";
                cp.statusColor = -30172;
                cp.updateStatus();
                ReceiverRuntime rc = ma.runtime;
                // With a live runtime, a lifecycle task is queued on its task runner. Without one,
                // runtimeStarted is cleared so that startReceiver builds a new runtime.
                if (rc != null) {
                  final String key = "home-service-refresh-button";
                  String step = "home-service-refresh:" + key;
                  LifecycleTask task = new LifecycleTask(rc, key, 1);
                  rc.taskRunner.enqueue(step, "home-service-refresh", task);
                } else {
                  ma.runtimeStarted = false;
                  ma.startReceiver();
                }
                // This runs on both branches, so a runtime refresh is scheduled even after a
                // restart.
                ma.scheduleRuntimeRefresh(true);
              }
            }
          }
          break;
        }
      case 2:
        {
          StateHolder sh = ((HelpLinkView) o).callback;
          if (sh != null) {
            Controller c = sh.state.controller;
            if (c != null) {
              CastSettingsController csc = (CastSettingsController) c;
              EndAction[] actions = MainActivity.videoEndBehaviors;
              csc.activity.openHelp();
            }
          }
          break;
        }
      case 3:
        {
          NetworkStatusView ov = (NetworkStatusView) o;
          // Clicks are ignored while the view is not active.
          if (ov.active) {
            StateHolder sh = ov.listener;
            if (sh != null) {
              Controller c = sh.state.controller;
              if (c != null) {
                CastSettingsController csc = (CastSettingsController) c;
                EndAction[] actions = MainActivity.videoEndBehaviors;
                csc.activity.openPanel(1);
              }
            }
          }
          break;
        }
      default:
        {
          ((ProjectionView) o).dismiss();
          break;
        }
    }
  }
}
