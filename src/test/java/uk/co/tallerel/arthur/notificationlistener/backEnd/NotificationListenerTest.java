/*
 * Posts notifications into the real listener with stored settings of 3 repeats every 7 minutes. It
 * then reads Robolectric's alarm manager to see whether an alarm was armed, and for when.
 */
package uk.co.tallerel.arthur.notificationlistener.backEnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.co.tallerel.arthur.notificationlistener.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {
    private final ShadowAlarmManager alarms =
            shadowOf(AppTestSupport.app().getSystemService(AlarmManager.class));

    @Test
    public void aNotificationFromAWatchedAppArmsTheRepeatAlarm() {
        AppTestSupport.storeSettings(3, 7, true);
        AppTestSupport.storeApp("com.example.mail");
        NotificationListener listener = AppTestSupport.startListener(
                "com.example.chat", "Lunch?", "com.example.mail", "Invoice");
        StatusBarNotification[] notifications = listener.getActiveNotifications();

        // The chat app isn't stored, so its notification leaves nothing scheduled.
        listener.onNotificationPosted(notifications[0]);
        assertNull(alarms.peekNextScheduledAlarm());
        listener.onNotificationPosted(notifications[1]);
        // Robolectric's elapsed clock stands still, so the trigger is exactly 7 minutes ahead.
        assertEquals(SystemClock.elapsedRealtime() + 7 * 60000L,
                alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void aDisabledReminderArmsNothing() {
        // Enabled false is stored as 0, which the listener reads as off.
        AppTestSupport.storeSettings(3, 7, false);
        AppTestSupport.storeApp("com.example.mail");
        NotificationListener listener = AppTestSupport.startListener("com.example.mail", "Invoice");
        listener.onNotificationPosted(listener.getActiveNotifications()[0]);
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
