/*
 * Shows and saves the repeat settings: how many times to repeat (0 to 10, with 0 shown blank), the
 * minutes between repeats (1 to 60), and an enabled switch. onCreateView builds the pickers and
 * fills them from saved instance state or the defaults. A CursorLoader on the repeat-setting
 * provider then replaces those values with the stored row. onPause writes them back as the single
 * row with _id 1. Section3Fragment reads and writes that same provider URI and id, so the two
 * screens share one row but write different columns.
 */
package uk.co.tallerel.arthur.notificationlistener.frontEnd.fragments;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.lang.reflect.Method;

import uk.co.tallerel.arthur.notificationlistener.R;
import uk.co.tallerel.arthur.notificationlistener.backEnd.AlarmIntentService;
import uk.co.tallerel.arthur.notificationlistener.datastore.RepeatSettingContentProvider;
import uk.co.tallerel.arthur.notificationlistener.frontEnd.SettingsActivity;

public class Section1Fragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Used when there is no saved state and when the store has no row yet.
     */
    private static final int MAX_REPEATS_DEFAULT_VALUE = 5;
    private static final int REPEAT_MINS_DEFAULT_VALUE = 10;
    /**
     * Bundle keys under which onSaveInstanceState keeps the picker values across a rotation.
     */
    private static String NUMBER_PICKER_MAX_REPEATS = "NUMBER_PICKER_MAX_REPEATS";
    private static String NUMBER_PICKER_REPEATS_MINS = "NUMBER_PICKER_REPEATS_MINS";
    /**
     * Set by onLoadFinished and cleared by onLoaderReset; onPause uses only its row count to
     * choose between insert and update.
     */
    private Cursor repeatSettingsCursor = null;

    public static Section1Fragment newInstance() {
        return new Section1Fragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        //Load the page
        View rootView = inflater.inflate(R.layout.repeater_settings, container, false);
        // The range runs from 0 to 10, and the formatter below shows the 0 as a blank entry.
        NumberPicker maxRepeatsPicker = (NumberPicker) rootView.findViewById(R.id.npMaxRepeats);
        maxRepeatsPicker.setMaxValue(10);
        maxRepeatsPicker.setMinValue(0);
        //Show zero as an empty entry
        maxRepeatsPicker.setFormatter(new NumberPicker.Formatter() {

            @Override
            public String format(int value) {
                if (value == 0)
                    return "";
                return Integer.toString(value);
            }
        });
        //Nudge the picker via its private method so the formatter is applied to the shown value
        try {
            // If the private method is not found or the call fails, the stack trace is printed and
            // setup goes on. The one-step change it makes is overwritten by the setValue calls
            // further down.
            Method method = maxRepeatsPicker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(maxRepeatsPicker, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        NumberPicker repeatMinsPicker = (NumberPicker) rootView.findViewById(R.id.npRepeatMins);
        repeatMinsPicker.setMaxValue(60);
        repeatMinsPicker.setMinValue(1);
        repeatMinsPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                if (value == 0)
                    return "";
                return Integer.toString(value);
            }
        });
        try {
            Method method = repeatMinsPicker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(repeatMinsPicker, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Check if it has been restored
        if (savedInstanceState != null) {
            maxRepeatsPicker.setValue(savedInstanceState.getInt(NUMBER_PICKER_MAX_REPEATS, MAX_REPEATS_DEFAULT_VALUE));
            repeatMinsPicker.setValue(savedInstanceState.getInt(NUMBER_PICKER_REPEATS_MINS, REPEAT_MINS_DEFAULT_VALUE));
        } else {
            maxRepeatsPicker.setValue(MAX_REPEATS_DEFAULT_VALUE);
            repeatMinsPicker.setValue(REPEAT_MINS_DEFAULT_VALUE);
        }
        Button cancelAlarm = (Button) rootView.findViewById(R.id.btn_cancel_current_alarm);
        cancelAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The application context is passed to AlarmIntentService, so cancelling does
                    // not depend on this activity.
                    AlarmIntentService.cancelAlarm(getActivity().getApplicationContext());
                    Toast.makeText(getActivity(), R.string.alarmCancelled, Toast.LENGTH_SHORT).show();
            }});
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // getView() is still non-null here because onPause runs before the view is destroyed.
        final NumberPicker maxRepeatsPicker = (NumberPicker) getView().findViewById(R.id.npMaxRepeats);
        final NumberPicker repeatMinsPicker = (NumberPicker) getView().findViewById(R.id.npRepeatMins);
        final Switch enabledSwitch = (Switch) getView().findViewById(R.id.enabled);
        ContentValues cv = new ContentValues();
        ContentResolver resolver = getActivity().getContentResolver();
        cv.put("NumberOfRepeats", maxRepeatsPicker.getValue());
        cv.put("RepeatMinutes", repeatMinsPicker.getValue());
        cv.put("Enabled", enabledSwitch.isChecked());
        //We should only have one record here!
        if (repeatSettingsCursor != null) {
            if (repeatSettingsCursor.getCount() == 0) {
                // Inserting with _id 1 makes later saves hit the same row through the update
                // branch. The id returned by the insert is parsed and then dropped.
                cv.put("_id", 1); //Fixed id keeps it to a single row
                ContentUris.parseId(resolver.insert(RepeatSettingContentProvider.CONTENT_URI, cv));
            } else if (repeatSettingsCursor.getCount() == 1) {
                //There should only be one...
                Uri settingUri = ContentUris.withAppendedId(RepeatSettingContentProvider.CONTENT_URI, 1);
                // The update only touches NumberOfRepeats, RepeatMinutes and Enabled, so
                // Section3Fragment's quiescence columns in the same row are left alone.
                resolver.update(settingUri, cv, null, null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //Store the current values of our number pickers in case of rotation change
        NumberPicker maxRepeatsPicker = (NumberPicker) getView().findViewById(R.id.npMaxRepeats);
        NumberPicker repeatMinsPicker = (NumberPicker) getView().findViewById(R.id.npRepeatMins);
        // Picker values are saved here. The enabled switch is not saved in this bundle.
        outState.putInt(NUMBER_PICKER_MAX_REPEATS, maxRepeatsPicker.getValue());
        outState.putInt(NUMBER_PICKER_REPEATS_MINS, repeatMinsPicker.getValue());
        super.onSaveInstanceState(outState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = RepeatSettingContentProvider.CONTENT_URI;
        // The loader asks for every row and every column, with no selection or sort order.
        return new CursorLoader(getActivity(), uri, null, null, null, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader starts after onCreateView, so the views exist when onLoadFinished looks them
        // up through getView().
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        repeatSettingsCursor = data;
        //Update the fields now we have the data.
        NumberPicker maxRepeatsPicker = (NumberPicker) getView().findViewById(R.id.npMaxRepeats);
        NumberPicker repeatMinsPicker = (NumberPicker) getView().findViewById(R.id.npRepeatMins);
        Switch enabledSwitch = (Switch) getView().findViewById(R.id.enabled);

        // With no stored row, the screen shows the defaults of 5 repeats, 10 minutes and enabled
        // on. The first onPause then inserts those values.
        if (data.getCount() == 0) {
            maxRepeatsPicker.setValue(MAX_REPEATS_DEFAULT_VALUE);
            repeatMinsPicker.setValue(REPEAT_MINS_DEFAULT_VALUE);
            enabledSwitch.setChecked(true);
        }
        else if (data.getCount() == 1) {
            data.moveToFirst();
            int localNumberOfRepeats = data.getInt(data.getColumnIndex("NumberOfRepeats"));
            int localRepeatMinutes = data.getInt(data.getColumnIndex("RepeatMinutes"));
            maxRepeatsPicker.setValue(localNumberOfRepeats);
            repeatMinsPicker.setValue(localRepeatMinutes);
            // Enabled is written as a boolean and read back as an int. Any non-zero value turns
            // the switch on.
            enabledSwitch.setChecked((data.getInt(data.getColumnIndex("Enabled")) == 0) ? false : true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // After a reset, onPause saves nothing until a new cursor arrives.
        repeatSettingsCursor = null;
    }

}
