package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

/** Calls of API 29 and 34 for the VPN service. */
public final class PlatformCompat {
    private PlatformCompat() {}

    /** Notification id 1 with the foreground service type that the manifest declares. */
    public static void startForegroundApi34(Service service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }

    public static void applyApi29Options(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
