/*
 * Stand-in for the obfuscated library notification helper of ScreenCapService: the channel of its
 * foreground notification and a builder on that channel.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class ForegroundServiceStarter {
    private static final String CHANNEL = "tapkit_capture";

    private ForegroundServiceStarter() {}

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL, "识别服务", NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder builder(Context c) {
        return new Notification.Builder(c, CHANNEL);
    }
}
