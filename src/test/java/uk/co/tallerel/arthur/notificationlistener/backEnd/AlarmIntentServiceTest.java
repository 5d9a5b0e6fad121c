/*
 * Follows reminders end to end. A notification from a stored app goes through the real listener to
 * arm the alarm, and each fireAlarm fires Robolectric's scheduled alarm and runs the started
 * service by hand. Vibration stands for a reminder and the next scheduled alarm for re-arming;
 * quiet hours change between firings by updating settings row 1.
 */
package uk.co.tallerel.arthur.notificationlistener.backEnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import uk.co.tallerel.arthur.notificationlistener.AppTestSupport;
import uk.co.tallerel.arthur.notificationlistener.R;
import uk.co.tallerel.arthur.notificationlistener.datastore.RepeatSettingContentProvider;
import uk.co.tallerel.arthur.notificationlistener.frontEnd.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class AlarmIntentServiceTest {
    /**
     * Each test gets a new instance, which reads the fresh application Robolectric builds for that
     * test.
     */
    private final ShadowAlarmManager alarms =
            shadowOf(AppTestSupport.app().getSystemService(AlarmManager.class));
    private final Vibrator vibrator = AppTestSupport.app().getSystemService(Vibrator.class);

    /** A watched app's notification arms the alarm. */
    private void armThroughTheListener(int numberOfRepeats) {
        // Three minutes between repeats, which the trigger-time check below relies on.
        AppTestSupport.storeSettings(numberOfRepeats, 3, true);
        AppTestSupport.storeApp("com.example.mail");
        NotificationListener listener = AppTestSupport.startListener("com.example.mail", "Invoice");
        listener.onNotificationPosted(listener.getActiveNotifications()[0]);
    }

    /** Fires the next alarm and runs the service that it starts, as Android would. */
    private void fireAlarm() {
        // Clears vibration from an earlier firing so that isVibrating shows only this one.
        vibrator.cancel();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Intent started = shadowOf(AppTestSupport.app()).getNextStartedService();
        // Robolectric does not run onHandleIntent itself, so the test calls it; it is protected,
        // and reachable because the test shares the service's package.
        Robolectric.buildIntentService(AlarmIntentService.class, started).create().get()
                .onHandleIntent(started);
    }

    /** Quiet hours from and to the given times. */
    private static void quietHours(String start, String end) {
        ContentValues cv = new ContentValues();
        cv.put("Quiescence_Enabled", true);
        cv.put("Quiescence_Start", start);
        cv.put("Quiescence_End", end);
        // The URI ends in the row id, as the provider's update requires; only the three quiet
        // columns change.
        AppTestSupport.app().getContentResolver().update(
                RepeatSettingContentProvider.CONTENT_URI.buildUpon().appendPath("1").build(), cv, null, null);
    }

    private static String hoursAway(int hours) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.HOUR_OF_DAY, hours);
        // Calendar rolls past midnight, so one hour after 23:30 is "00:30", in the HH:mm form that
        // isQuietTime parses.
        return String.format("%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
    }

    @Test
    public void aFiredAlarmRemindsAndArmsItselfAgainUntilTheRepeatsAreGiven() {
        armThroughTheListener(2);
        fireAlarm();
        assertTrue(shadowOf(vibrator).isVibrating());
        // Robolectric's elapsed clock stands still unless advanced, so the next firing is exactly
        // 3 minutes on.
        assertEquals(SystemClock.elapsedRealtime() + 3 * 60000L,
                alarms.peekNextScheduledAlarm().getTriggerAtMs());
        fireAlarm();
        assertTrue(shadowOf(vibrator).isVibrating());
        // The second of two repeats reminds but arms nothing.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void quietHoursGiveNoReminderButTheRepeatsGoOn() {
        // Five repeats keep the alarm re-armed through all five firings below.
        armThroughTheListener(5);
        quietHours(hoursAway(-1), hoursAway(1));
        fireAlarm();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNotNull(alarms.peekNextScheduledAlarm());
        // At noon this is 11:00 to 10:00, a window wrapping midnight that contains noon.
        quietHours(hoursAway(-1), hoursAway(-2));
        fireAlarm();
        assertFalse(shadowOf(vibrator).isVibrating());
        // With both times ahead, the window hasn't started yet.
        quietHours(hoursAway(1), hoursAway(2));
        fireAlarm();
        assertTrue(shadowOf(vibrator).isVibrating());
        // At noon this is 13:00 to 11:00, which wraps midnight but leaves out noon, so the
        // reminder sounds.
        quietHours(hoursAway(1), hoursAway(-1));
        fireAlarm();
        assertTrue(shadowOf(vibrator).isVibrating());
        // Neither time can be parsed, which gives no quiet hours.
        quietHours("11pm", "7:am");
        fireAlarm();
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void theCancelButtonCancelsTheAlarm() {
        armThroughTheListener(2);
        SettingsActivity activity = AppTestSupport.launch().get();
        // The button is reached through the launched activity, with the alarm already armed by the
        // listener.
        activity.findViewById(R.id.btn_cancel_current_alarm).performClick();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(activity.getString(R.string.alarmCancelled), ShadowToast.getTextOfLatestToast());
    }
}
