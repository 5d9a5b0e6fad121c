/*
 * Shows and saves the quiet-hours settings: a start time, an end time and an enabled switch that
 * works only in the pro version. Touching either time field opens TimePickerFragment, which hands
 * the chosen "HH:mm" text and the target field id to the host activity. The activity must
 * implement OnTimeSelectedListener. The setters here write such text into a field. A CursorLoader
 * fills the fields from the repeat-setting provider's single row, and onPause writes the
 * quiescence columns back to that row, with _id 1. Section1Fragment keeps its own columns in the
 * same row.
 */
package uk.co.tallerel.arthur.notificationlistener.frontEnd.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import uk.co.tallerel.arthur.notificationlistener.R;
import uk.co.tallerel.arthur.notificationlistener.datastore.RepeatSettingContentProvider;
import uk.co.tallerel.arthur.notificationlistener.frontEnd.SettingsActivity;

public class Section3Fragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Kept from the last load. onPause uses only its row count; while it is null, nothing is
     * saved.
     */
    private Cursor quiescentSettingsCursor = null;
    private EditText quiescenceStartTime;
    private EditText quiescenceEndTime;
    private Switch quiescenceEnabled;

    public static Section3Fragment newInstance() {
        return new Section3Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.quiescence_settings, container, false);
        //Pop up a time picker!
        quiescenceStartTime = (EditText) rootView.findViewById(R.id.txtStartQuiescence);
        quiescenceStartTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A dialog and its arguments are built for every touch event, but the dialog is
                // shown only on ACTION_UP. The current field text goes along so the picker opens
                // at that time.
                DialogFragment newFragment = new TimePickerFragment();
                Bundle args = new Bundle();
                args.putBoolean("isStartTime", true);
                args.putString("timeValue", quiescenceStartTime.getText().toString());
                newFragment.setArguments(args);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    newFragment.show(getFragmentManager(), "startQuiescentTimepicker");
                }
                // Returning false lets the EditText go on handling the touch itself.
                return false;
            }
        });
        quiescenceEndTime = (EditText) rootView.findViewById(R.id.txtEndQuiescence);
        quiescenceEndTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DialogFragment newFragment = new TimePickerFragment();
                Bundle args = new Bundle();
                args.putBoolean("isStartTime", false);
                args.putString("timeValue", quiescenceEndTime.getText().toString());
                newFragment.setArguments(args);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    newFragment.show(getFragmentManager(), "endQuiescentTimepicker");
                }
                return false;
            }
        });
        quiescenceEnabled = (Switch) rootView.findViewById(R.id.switchQuiescenceEnabled);

        //Feature gated to the pro version
        quiescenceEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch has already toggled when the click arrives. In the non-pro version it
                // is forced back off, so it never stays on.
                if (!SettingsActivity.proVersion) {
                    quiescenceEnabled.setChecked(false);
                    Toast.makeText(getActivity(), R.string.notProVersionFrag3, Toast.LENGTH_LONG).show();
                }
            }
        });
        return rootView;
    }

    public void setQuiescenceStartTimeText(String value) {
        quiescenceStartTime.setText(value);
    }

    public void setQuiescenceEndTimeText(String value) {
        quiescenceEndTime.setText(value);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        //Update the DB records as per the cursor...
        if (quiescentSettingsCursor != null) {
            if (quiescentSettingsCursor.getCount() > 1) {
                // An AssertionError is thrown when the provider holds more than one row.
                throw new AssertionError("Record Count should be zero or one");
            }
            else {
                final ContentValues cv = new ContentValues();
                ContentResolver resolver = getActivity().getContentResolver();
                cv.put("Quiescence_Enabled", quiescenceEnabled.isChecked());
                cv.put("Quiescence_Start", quiescenceStartTime.getText().toString());
                cv.put("Quiescence_End", quiescenceEndTime.getText().toString());

                //We should only have one record here!
                if (quiescentSettingsCursor.getCount() == 0) {
                    // Inserting with _id 1 keeps the row that Section1Fragment updates by the same
                    // id. A time field that was never set is saved as an empty string.
                    cv.put("_id", 1); //This ensures it can only be one row...nice trick
                    ContentUris.parseId(resolver.insert(RepeatSettingContentProvider.CONTENT_URI, cv));
                } else if (quiescentSettingsCursor.getCount() == 1) {
                    //There should only be one...but being consistent here.
                    Uri repeatUri = ContentUris.withAppendedId(RepeatSettingContentProvider.CONTENT_URI, 1);
                    // Only the three quiescence columns are written, so the repeat columns in the
                    // row keep their values.
                    resolver.update(repeatUri, cv, null, null);
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = RepeatSettingContentProvider.CONTENT_URI;
        return new CursorLoader(getActivity(), uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        //Keep the cursor for saving in onPause
        quiescentSettingsCursor = data;
        //Populate the fields of the screen
        if (data.getCount() == 0) {
            // When no row is stored, the time fields keep their layout text. The switch starts on
            // only in the pro version.
            if (SettingsActivity.proVersion) {
                quiescenceEnabled.setChecked(true);
            }
            else
                quiescenceEnabled.setChecked(false);
        }
        else if (data.getCount() == 1) {
            data.moveToFirst();
            //Restore
            String startTime = data.getString(data.getColumnIndex("Quiescence_Start"));
            String endTime = data.getString(data.getColumnIndex("Quiescence_End"));
            // A null column leaves the field as it is, rather than setting the text to null.
            if (startTime != null) {
                setQuiescenceStartTimeText(startTime);
            }
            if (endTime != null) {
                setQuiescenceEndTimeText(endTime);
            }
            boolean quiescentState =  data.getInt(data.getColumnIndex("Quiescence_Enabled")) != 0;
            // A stored "on" is ignored outside the pro version, so the switch always shows off
            // there.
            if (SettingsActivity.proVersion)
                quiescenceEnabled.setChecked(quiescentState);
            else
                quiescenceEnabled.setChecked(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Dialog for picking one quiet-hours time. Which field it fills is fixed by the "isStartTime"
     * argument when the dialog is created.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener  {

        public interface OnTimeSelectedListener {
            void onTimeSelected(int targetEditTextViewId, String timeString);
        }

        /**
         * The host activity, cast in onAttach. onTimeSet calls it on the UI thread once a time is
         * picked.
         */
        private OnTimeSelectedListener mCallback;
        private int targetTimeTextViewId;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mCallback = (OnTimeSelectedListener) activity;
            } catch (ClassCastException e) {
                // Rethrowing with the activity's name makes a host that does not implement the
                // listener fail as soon as it attaches, not later in onTimeSet.
                throw new ClassCastException(activity.toString()
                        + " must implement OnTimeSelectedListener");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            //Get the arguments to display what we need from the original view!
            Bundle mArgs = getArguments();
            // If the flag is missing, the dialog defaults to the start field.
            boolean isStartTime = mArgs.getBoolean("isStartTime", true);
            String timeValue = mArgs.getString("timeValue");

            //set target field
            if (isStartTime) {
                targetTimeTextViewId = R.id.txtStartQuiescence;
            }
            else {
                targetTimeTextViewId = R.id.txtEndQuiescence;
            }
            // Use the field's time, or 23:00 / 08:00 when it is empty
            int hour = 0;
            int minute = 0;
            if (timeValue == null || timeValue.equals("")) {
                hour = isStartTime ? 23 : 8;
            }
            else {
                // Expects "HH:mm"; text without a colon or with non-numbers gets the empty field's
                // time.
                String[] timePortions = timeValue.split(":");
                try {
                    // Examples: "07:30" gives 7 and 30. "abc" throws NumberFormatException. "12"
                    // leaves nothing at index 1, so the catch resets even the parsed hour to 23:00
                    // for the start field or 08:00 for the end field.
                    hour = Integer.parseInt(timePortions[0]);
                    minute = Integer.parseInt(timePortions[1]);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    hour = isStartTime ? 23 : 8;
                    minute = 0;
                }
            }
            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Pass the chosen time back to the activity
            mCallback.onTimeSelected(targetTimeTextViewId, String.format("%02d:%02d", hourOfDay, minute));
        }
    }
}
