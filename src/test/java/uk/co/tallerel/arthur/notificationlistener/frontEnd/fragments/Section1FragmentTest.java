/*
 * Checks the repeat reminder page against the settings store. It covers the values shown on an
 * empty store, and pause saving changed values that a fresh launch shows again. It also checks
 * that both settings pages saving in one pause leave a single row.
 */
package uk.co.tallerel.arthur.notificationlistener.frontEnd.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import uk.co.tallerel.arthur.notificationlistener.AppTestSupport;
import uk.co.tallerel.arthur.notificationlistener.R;
import uk.co.tallerel.arthur.notificationlistener.datastore.RepeatSettingContentProvider;
import uk.co.tallerel.arthur.notificationlistener.frontEnd.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class Section1FragmentTest {
    @Test
    public void repeatSettingsAreSavedOnPauseAndShownAgain() {
        ActivityController<SettingsActivity> controller = AppTestSupport.launch();
        SettingsActivity activity = controller.get();
        NumberPicker repeats = activity.findViewById(R.id.npMaxRepeats);
        NumberPicker minutes = activity.findViewById(R.id.npRepeatMins);
        Switch enabled = activity.findViewById(R.id.enabled);
        assertEquals(5, repeats.getValue());
        assertEquals(10, minutes.getValue());
        assertTrue(enabled.isChecked());
        repeats.setValue(3);
        minutes.setValue(15);
        enabled.setChecked(false);
        // Pausing is when the values are written; the stored data outlives the destroyed activity
        // within the test, so the next launch reads them back.
        controller.pause().stop().destroy();

        activity = AppTestSupport.launch().get();
        assertEquals(3, ((NumberPicker) activity.findViewById(R.id.npMaxRepeats)).getValue());
        assertEquals(15, ((NumberPicker) activity.findViewById(R.id.npRepeatMins)).getValue());
        assertFalse(((Switch) activity.findViewById(R.id.enabled)).isChecked());
    }

    @Test
    public void bothSettingsPagesPausedOnAnEmptyStoreKeepTheirValuesInOneRow() {
        ActivityController<SettingsActivity> controller = AppTestSupport.launch();
        ((NumberPicker) controller.get().findViewById(R.id.npMaxRepeats)).setValue(7);
        ((EditText) controller.get().findViewById(R.id.txtStartQuiescence)).setText("21:45");
        // Only a pause: both settings pages save in it, one the repeat count and one the quiet
        // start time.
        controller.pause();

        try (Cursor row = AppTestSupport.app().getContentResolver()
                .query(RepeatSettingContentProvider.CONTENT_URI, null, null, null, null)) {
            // Had each page inserted a row of its own there would be two; one row with _id 1 shows
            // both wrote into the same row.
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow("_id")));
            assertEquals(7, row.getInt(row.getColumnIndexOrThrow("NumberOfRepeats")));
            assertEquals("21:45", row.getString(row.getColumnIndexOrThrow("Quiescence_Start")));
        }
    }
}
