// Stand-in for AndroidX's NotificationCompat under its shrunk name (AndroidX can't be had here).
package a.g.b;

import android.app.Notification;

public final class f {
    // getExtras
    public static android.os.Bundle A(Notification notification) {
        return notification.extras;
    }
}
