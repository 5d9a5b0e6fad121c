/*
 * Robolectric tests of the quiet-hours controls in SettingsActivity: two time fields that open a
 * TimePickerDialog when touched, and an enable switch that needs the static pro flag. The helpers
 * drive the picker as a user would. One test relaunches the activity to check that chosen times
 * and the switch state are kept.
 */
package uk.co.tallerel.arthur.notificationlistener.frontEnd.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.tallerel.arthur.notificationlistener.AppTestSupport;
import uk.co.tallerel.arthur.notificationlistener.R;
import uk.co.tallerel.arthur.notificationlistener.frontEnd.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class Section3FragmentTest {
    /**
     * proVersion is static, so it is reset here to keep pro tests from affecting others.
     */
    @After
    public void noPro() {
        SettingsActivity.proVersion = false;
    }

    /** Touches the field and returns the time picker that opens. */
    private static TimePickerDialog touch(EditText field) {
        // One ACTION_UP at the origin opens the picker; idling the main looper lets the dialog
        // show before it is fetched.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return (TimePickerDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(TimePickerDialog picker, int hour, int minute) {
        picker.updateTime(hour, minute);
        // The positive button confirms the chosen time; idling lets the field update before the
        // caller reads it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenTimesFillTheirFieldsAndAreSavedAndShownAgain() {
        SettingsActivity.proVersion = true;
        ActivityController<SettingsActivity> controller = AppTestSupport.launch();
        EditText start = controller.get().findViewById(R.id.txtStartQuiescence);
        EditText end = controller.get().findViewById(R.id.txtEndQuiescence);
        TimePickerDialog picker = touch(start);
        // With the field empty, the start picker opens at hour 23 and the end picker at hour 8.
        assertEquals(23, shadowOf(picker).getHourOfDay());
        choose(picker, 22, 30);
        assertEquals("22:30", start.getText().toString());
        picker = touch(end);
        assertEquals(8, shadowOf(picker).getHourOfDay());
        choose(picker, 6, 5);
        // Hours and minutes are padded to two digits, so 6 and 5 show as 06:05.
        assertEquals("06:05", end.getText().toString());
        Switch enabled = controller.get().findViewById(R.id.switchQuiescenceEnabled);
        // Forcing the switch off first makes the click a known change from off to on, which pro
        // allows.
        enabled.setChecked(false);
        enabled.performClick();
        assertTrue(enabled.isChecked());
        // Destroying the activity and launching a new one shows the values were saved, not just
        // held by the old views.
        controller.pause().stop().destroy();

        SettingsActivity activity = AppTestSupport.launch().get();
        start = activity.findViewById(R.id.txtStartQuiescence);
        assertEquals("22:30", start.getText().toString());
        assertEquals("06:05", ((EditText) activity.findViewById(R.id.txtEndQuiescence)).getText().toString());
        assertTrue(((Switch) activity.findViewById(R.id.switchQuiescenceEnabled)).isChecked());
        // The picker now opens at the time read from the field, 22:30, not at the empty-field
        // default.
        picker = touch(start);
        assertEquals(22, shadowOf(picker).getHourOfDay());
        assertEquals(30, shadowOf(picker).getMinute());
    }

    @Test
    public void unreadableTimeTextOpensThePickerAtTheEmptyFieldsTime() {
        SettingsActivity activity = AppTestSupport.launch().get();
        EditText start = activity.findViewById(R.id.txtStartQuiescence);
        start.setText("11pm");
        // Neither 11pm nor 7:am is read as a time, so each picker falls back to its empty-field
        // hour, 23 or 8.
        assertEquals(23, shadowOf(touch(start)).getHourOfDay());
        EditText end = activity.findViewById(R.id.txtEndQuiescence);
        end.setText("7:am");
        assertEquals(8, shadowOf(touch(end)).getHourOfDay());
    }

    @Test
    public void withoutProTheQuietHoursSwitchIsForcedOff() {
        SettingsActivity activity = AppTestSupport.launch().get();
        Switch enabled = activity.findViewById(R.id.switchQuiescenceEnabled);
        // Without pro the click is reverted and a toast is shown.
        enabled.performClick();
        assertFalse(enabled.isChecked());
        assertEquals(activity.getString(R.string.notProVersionFrag3), ShadowToast.getTextOfLatestToast());
    }
}
