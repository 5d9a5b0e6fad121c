/*
 * Ties the system's notification stream to the store and the alarm. For each posted notification
 * it looks up the sender's package among the registered apps, then reads the settings row and, if
 * the reminder is enabled, arms the repeat alarm with no reminders given. Separately, a receiver
 * registered for the service's lifetime answers a "list" command broadcast with the package and
 * text of every active notification.
 */
package uk.co.tallerel.arthur.notificationlistener.backEnd;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import uk.co.tallerel.arthur.notificationlistener.datastore.RegisteredAppsContentProvider;
import uk.co.tallerel.arthur.notificationlistener.datastore.RepeatSettingContentProvider;

/**
 * Watches the phone's notifications: answers the apps-to-watch page's "list" command with the
 * active ones, and arms the repeat reminder when a watched app posts one.
 */
public class NotificationListener extends NotificationListenerService {
    /**
     * Other command values are ignored; the reply is a broadcast limited to this app's package, so
     * only its own receivers get it.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("list".equals(intent.getStringExtra("command"))) {
                ArrayList<ContentValues> activeNotifs = new ArrayList<>();
                for (StatusBarNotification notification : getActiveNotifications()) {
                    ContentValues cv = new ContentValues();
                    cv.put("packageName", notification.getPackageName());
                    CharSequence text = notification.getNotification().extras
                            .getCharSequence(Notification.EXTRA_TEXT);
                    // A notification without body text is still listed, with a null notifText.
                    cv.put("notifText", text == null ? null : text.toString());
                    activeNotifs.add(cv);
                }
                sendBroadcast(new Intent("uk.co.tallerel.arthur.NOTIFICATION_LISTENER")
                        .setPackage(getPackageName())
                        .putParcelableArrayListExtra("activeNotifs", activeNotifs));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and removed in onDestroy, so commands are answered only while the
        // listener is created; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        ContextCompat.registerReceiver(this, commandReceiver,
                new IntentFilter("uk.co.tallerel.arthur.NOTIFICATION_SENDER"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(commandReceiver);
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        ContentResolver resolver = getContentResolver();
        try (Cursor app = resolver.query(RegisteredAppsContentProvider.CONTENT_URI, null,
                "PackageName = ?", new String[]{notification.getPackageName()}, null)) {
            // Exact PackageName match; an unregistered sender stops here before the settings are
            // read.
            if (app.getCount() == 0) {
                return;
            }
        }
        try (Cursor settings = resolver.query(RepeatSettingContentProvider.CONTENT_URI, null,
                null, null, null)) {
            // An empty store has no row, so the column defaults never apply here and nothing is
            // armed. Arming again replaces a pending alarm, so each new notification restarts the
            // count from zero.
            if (settings.moveToFirst() && settings.getInt(settings.getColumnIndexOrThrow("Enabled")) != 0) {
                AlarmIntentService.setAlarm(this,
                        settings.getInt(settings.getColumnIndexOrThrow("RepeatMinutes")), 0);
            }
        }
    }
}
