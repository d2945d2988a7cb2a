package launch;

import android.content.Context;
import android.content.Intent;

import com.jalrobex.labi.cast.receiver.PlaybackActivity;

/**
 * Opens the player screen for a projection invite from whatever context holds the runtime, often
 * the background discovery service. The request id and the launch reason travel as the extras
 * PlaybackActivity reads. A launch the system refuses throws, and the caller reports it as
 * blocked.
 */
public final class BackgroundLaunchGate {
    private BackgroundLaunchGate() {
    }

    public static boolean tryLaunch(Context context, String requestId, String reason) {
        Intent intent = new Intent(context, PlaybackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("projection_request_id", requestId == null ? "" : requestId);
        intent.putExtra("playback_launch_reason", reason == null ? "" : reason);
        context.startActivity(intent);
        return true;
    }
}
