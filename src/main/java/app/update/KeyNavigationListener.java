/*
 * Key listener for settings rows on a D-pad. Its behaviour is set by kind, and target and views
 * are cast to match it. Kind 0 pairs a ComponentHolder with an EditText and queues a
 * DispatchRunnable on DPAD_UP. Kind 1 steps one of three enum settings left or right and shows the
 * value read back in views[0]. Any other kind hands left and right keys to
 * SettingToggle.toggleSetting. A constructor whose arguments do not match the kind fails with a
 * ClassCastException on the first key handled.
 */
package app.update;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.access.CommandRouter;
import app.queue.TaskQueue;
import app.playback.ComponentHolder;

import com.jalrobex.labi.cast.receiver.MainActivity;

public final class KeyNavigationListener implements View.OnKeyListener {
  /**
   * Holds the EditText for kind 0; for every other kind it holds a SettingToggle.
   */
  public final Object target;
  /**
   * Holds the ComponentHolder for kind 0 and a TextView array, whose first element is the value
   * label, for every other kind.
   */
  public final Object views;
  public final int kind;

  /**
   * This constructor always gives kind 0.
   */
  public KeyNavigationListener(ComponentHolder service, EditText field) {
    this.kind = 0;
    this.views = service;
    this.target = field;
  }

  public KeyNavigationListener(Object target, TextView[] views, int kind) {
    this.kind = kind;
    this.target = target;
    this.views = views;
  }

  @Override
  public final boolean onKey(View view, int keyCode, KeyEvent event) {
    boolean handled = false;
    switch (kind) {
      case 1: {
        // A null event is passed through unhandled before any cast.
        if (event == null) return false;
        TextView[] views = (TextView[]) this.views;
        SettingToggle toggle = (SettingToggle) target;
        // DPAD_LEFT and DPAD_RIGHT are consumed on every action, but only the first ACTION_DOWN
        // (repeat 0) changes the value, so holding a key moves a single step.
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) break;
        handled = true;
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) break;
        TextView valueView = views[0];
        // toggle.kind selects the setting: 0 the LAN discovery mode, 1 the player route, any other
        // value the video-end behaviour.
        switch (toggle.kind) {
          case 0:
            CastSettingsController csA = (CastSettingsController) toggle.owner.identity;
            PublishMode[] modesA = PublishMode.values();
            LegalAcceptanceStore actionA = (LegalAcceptanceStore) toggle.owner.action;
            PublishMode currentA = actionA.lanSearchMode();
            // The index stays 0 when the current value is missing or null. Adding the length
            // before the modulo keeps the result non-negative: with 3 values at index 0, RIGHT
            // gives (0+1)%3 = 1 and LEFT gives (0+3-1)%3 = 2.
            int idxA = 0;
            for (int i = 0; i < modesA.length; i++) {
              if (modesA[i] == currentA || modesA[i].equals(currentA)) { idxA = i; break; }
            }
            PublishMode nextA = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
              ? modesA[(idxA + 1) % modesA.length]
              : modesA[(idxA + modesA.length - 1) % modesA.length];
            MainActivity.setDiscoveryPolicy(csA.activity, nextA);
            // The label is read back from the store after the write rather than from nextA, so it
            // shows what was actually saved.
            valueView.setText(CommandRouter.formatLabel(actionA.lanSearchMode().getDisplayName()));
            break;
          case 1:
            CastSettingsController csB = (CastSettingsController) toggle.owner.identity;
            PlayerType[] modesB = PlayerType.values();
            LegalAcceptanceStore actionB = (LegalAcceptanceStore) toggle.owner.action;
            PlayerType currentB = actionB.preferredPlayerRoute();
            int idxB = 0;
            for (int i = 0; i < modesB.length; i++) {
              if (modesB[i] == currentB || modesB[i].equals(currentB)) { idxB = i; break; }
            }
            PlayerType nextB = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
              ? modesB[(idxB + 1) % modesB.length]
              : modesB[(idxB + modesB.length - 1) % modesB.length];
            MainActivity.setPlayerRoute(csB.activity, nextB);
            valueView.setText(CommandRouter.formatLabel(actionB.preferredPlayerRoute().getDisplayName()));
            break;
          default:
            CastSettingsController csC = (CastSettingsController) toggle.owner.identity;
            EndAction[] modesC = EndAction.values();
            LegalAcceptanceStore actionC = (LegalAcceptanceStore) toggle.owner.action;
            EndAction currentC = actionC.videoEndBehavior();
            int idxC = 0;
            for (int i = 0; i < modesC.length; i++) {
              if (modesC[i] == currentC || modesC[i].equals(currentC)) { idxC = i; break; }
            }
            EndAction nextC = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
              ? modesC[(idxC + 1) % modesC.length]
              : modesC[(idxC + modesC.length - 1) % modesC.length];
            MainActivity.setVideoEndBehavior(csC.activity, nextC);
            valueView.setText(CommandRouter.formatLabel(actionC.videoEndBehavior().getDisplayName()));
            break;
        }
        break;
      }
      case 0:
        // Only DPAD_UP's ACTION_DOWN is consumed and queues the runnable; every other key
        // passes through.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
          ((TaskQueue) ((ComponentHolder) views).anchor).enqueue(new DispatchRunnable(this, (EditText) target, 1));
          handled = true;
        }
        break;
      default:
        if (event == null) return false;
        // The same key gating as kind 1 applies: left and right are always consumed, and only the
        // first ACTION_DOWN flips the setting.
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) break;
        handled = true;
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) break;
        TextView toggleText = ((TextView[]) views)[0];
        ((SettingToggle) target).toggleSetting(toggleText);
        break;
    }
    // Left and right return true even on key-up or repeat, so those events do not move focus away
    // from the row.
    return handled;
  }
}
