package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/** Calls of API 26: the foreground service start and the "vpn" notification channel. */
public final class Api26Compat {
    private static final String CHANNEL = "vpn";

    private Api26Compat() {}

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    /** The channel needs nothing before it is made; kept as the first step of the call site. */
    public static void prepareChannel() {}

    public static NotificationChannel newChannel() {
        return new NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL);
    }
}
