/*
 * Listens for telephony display-info changes and turns each one into a network state that it
 * passes to NetworkMonitor.updateState for the monitor it was built with.
 */
package app.castplayer;

import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;

public final class DisplayInfoCallback extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {
    public final NetworkMonitor monitor;

    public DisplayInfoCallback(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onDisplayInfoChanged(TelephonyDisplayInfo info) {
        int overrideType = info.getOverrideNetworkType();
        // Override types 3, 4 and 5 report state 10 and all other types report 5.
        boolean fiveG = (overrideType == 3 || overrideType == 4 || overrideType == 5);
        NetworkMonitor.updateState(this.monitor, fiveG ? 10 : 5);
    }
}
