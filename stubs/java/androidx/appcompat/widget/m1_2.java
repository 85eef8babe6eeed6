/*
 * Stand-in for the obfuscated library helper that puts a service in the foreground as a
 * media-projection service (API 34+), under ScreenCapService's notification id 11.
 */
package androidx.appcompat.widget;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class m1_2 {
    private m1_2() {}

    public static void q(Service s, Notification n) {
        s.startForeground(11, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }
}
