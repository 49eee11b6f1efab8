/*
 * Posts status-bar notifications that open ActivityBackupHome when tapped, and remembers each id
 * it has shown. The id map lives in this instance only and nothing removes entries. A second call
 * with the same id from the same helper therefore posts nothing, even after the user has dismissed
 * the first notification.
 */
package common.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.dorvino.neptu.R;
import com.dorvino.neptu.ui.backup.ActivityBackupHome;

import java.util.HashMap;
import java.util.Map;

import common.util.sortlist.AppLogger;

public class NotificationHelper {
    private Context context;
    private NotificationManager notificationManager;
    private Map<Integer, Notification> activeNotifications = null;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        activeNotifications = new HashMap<Integer, Notification>();
    }

    public void showNotification(int resId, String notificationTitle, String notificationText) {
        // resId serves as the notification id; a repeated id is ignored rather than updating the
        // notification already shown.
        if (!activeNotifications.containsKey(resId)) {
            Notification.Builder builder1 =
                    new Notification.Builder(context)
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationText)
                            .setSmallIcon(R.drawable.status)
                            .setTicker(notificationText)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                            .setVisibility(Notification.VISIBILITY_PUBLIC);

            Notification n = builder1.build();
            // 当点击消息时就会在通知栏上消失
            n.flags |= Notification.FLAG_AUTO_CANCEL;


            Intent intent = new Intent(context, ActivityBackupHome.class);
            // Request code 0 and no flags, so every notification from this helper shares the same
            // tap target.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            n.contentIntent = pendingIntent;

            notificationManager.notify(resId, n);

            AppLogger.debug("NotificationUtil", "showNotification, id:" + resId);
            // Recorded only after notify, so the map holds just the ids this helper has posted.
            activeNotifications.put(resId, n);
        }
    }
}
