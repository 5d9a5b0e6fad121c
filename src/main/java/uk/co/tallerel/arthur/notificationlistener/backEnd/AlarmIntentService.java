/*
 * Gives the repeated reminders that follow a watched app's notification. setAlarm puts the count
 * of reminders already given into the service intent and schedules it. When the alarm fires,
 * onHandleIntent reads that count and checks it against the stored settings row. It then plays the
 * sound and vibration unless the current time is in the quiet window, and schedules the next
 * firing with the count plus one. Every alarm goes through the same pending intent, so at most one
 * is pending and each new setAlarm replaces it.
 */
package uk.co.tallerel.arthur.notificationlistener.backEnd;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.Calendar;

import uk.co.tallerel.arthur.notificationlistener.datastore.RepeatSettingContentProvider;

/**
 * The repeat reminder: each time its alarm fires it plays the default notification sound and
 * vibrates, unless quiet hours are on, and arms itself again after the stored minutes until the
 * stored number of repeats has been given.
 */
public class AlarmIntentService extends IntentService {
    /**
     * Extra key written by setAlarm and read by onHandleIntent; an intent without it counts as
     * zero reminders given.
     */
    private static final String REPEATS_GIVEN = "repeatsGiven";

    public AlarmIntentService() {
        // Names the worker thread on which IntentService runs onHandleIntent, one intent at a
        // time.
        super("AlarmIntentService");
    }

    /** Arms the alarm to fire in repeatMinutes, as the repeat after repeatsGiven ones. */
    public static void setAlarm(Context context, int repeatMinutes, int repeatsGiven) {
        Intent intent = new Intent(context, AlarmIntentService.class).putExtra(REPEATS_GIVEN, repeatsGiven);
        // Elapsed time since boot is not moved by clock changes, and the WAKEUP type fires even
        // while the device sleeps; the long multiplier keeps the product out of int overflow, e.g.
        // 10 minutes gives 600000 ms.
        context.getSystemService(AlarmManager.class).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + repeatMinutes * 60000L, pendingIntent(context, intent));
    }

    public static void cancelAlarm(Context context) {
        // PendingIntents match on component, action and data but not extras, so this bare intent
        // finds the alarm whatever count it carries.
        context.getSystemService(AlarmManager.class)
                .cancel(pendingIntent(context, new Intent(context, AlarmIntentService.class)));
    }

    private static PendingIntent pendingIntent(Context context, Intent intent) {
        // Request code 0 and one component for every call give one shared PendingIntent;
        // FLAG_UPDATE_CURRENT swaps in the newest count.
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int repeatsGiven = intent.getIntExtra(REPEATS_GIVEN, 0);
        try (Cursor settings = getContentResolver().query(RepeatSettingContentProvider.CONTENT_URI,
                null, null, null, null)) {
            // With no settings row nothing is given and nothing is re-armed, so the chain ends.
            if (!settings.moveToFirst()) {
                return;
            }
            int numberOfRepeats = settings.getInt(settings.getColumnIndexOrThrow("NumberOfRepeats"));
            // Example with NumberOfRepeats 2: the listener arms with 0; the first firing reminds
            // and re-arms with 1, the second reminds and does not re-arm, giving two reminders in
            // all.
            if (repeatsGiven >= numberOfRepeats) {
                return;
            }
            // The times are read only when the quiet switch column is nonzero, through the
            // short-circuit &&.
            boolean quiet = settings.getInt(settings.getColumnIndexOrThrow("Quiescence_Enabled")) != 0
                    && isQuietTime(settings.getString(settings.getColumnIndexOrThrow("Quiescence_Start")),
                    settings.getString(settings.getColumnIndexOrThrow("Quiescence_End")),
                    Calendar.getInstance());
            if (!quiet) {
                remind();
            }
            // Re-arming does not depend on quiet, so a silenced firing still uses up one repeat.
            if (repeatsGiven + 1 < numberOfRepeats) {
                setAlarm(this, settings.getInt(settings.getColumnIndexOrThrow("RepeatMinutes")),
                        repeatsGiven + 1);
            }
        }
    }

    /**
     * Whether now lies from start up to end ("HH:mm"); a start after the end crosses midnight, and
     * an empty or unreadable time gives no quiet hours.
     */
    private static boolean isQuietTime(String start, String end, Calendar now) {
        if (start == null || end == null || start.isEmpty() || end.isEmpty()) {
            return false;
        }
        int from;
        int to;
        try {
            from = minutesOfDay(start);
            to = minutesOfDay(end);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return false;
        }
        int time = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Example 22:00 to 07:00: from 1320 and to 420 take the wrapped branch, so 23:30 (1410)
        // and 06:00 (360) are quiet but 12:00 (720) is not; equal start and end give an empty
        // window.
        return from <= to ? time >= from && time < to : time >= from || time < to;
    }

    private static int minutesOfDay(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private void remind() {
        Ringtone ringtone = RingtoneManager.getRingtone(this,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Without a default ringtone only the sound is skipped; the vibration still follows.
        if (ringtone != null) {
            ringtone.play();
        }
        getSystemService(Vibrator.class)
                .vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
    }
}
