package lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Foreground start with the service type the manifest declares (connected device), from API 29. */
public final class ForegroundCompat {
    public static final int NOTIFICATION_ID = 1001;

    private ForegroundCompat() {}

    public static void startForeground(Service service, Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }
}
