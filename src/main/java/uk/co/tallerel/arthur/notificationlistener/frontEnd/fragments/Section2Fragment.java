/*
 * Lists apps in a checkable list and saves the checked ones to the registered-apps provider. When
 * the stored package names load, each one becomes a RegisteredApp, and the fragment then
 * broadcasts a "list" command. The reply, which lists the active notifications, comes back through
 * a receiver registered for the activity's lifetime and goes to processNotifs. That method drops
 * unregistered entries and adds one entry for each notifying package not already listed. onPause
 * replaces the whole stored list with the apps that are selected.
 */
package uk.co.tallerel.arthur.notificationlistener.frontEnd.fragments;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import uk.co.tallerel.arthur.notificationlistener.R;
import uk.co.tallerel.arthur.notificationlistener.datastore.RegisteredAppsContentProvider;
import uk.co.tallerel.arthur.notificationlistener.frontEnd.SettingsActivity;
import uk.co.tallerel.arthur.notificationlistener.frontEnd.helpers.ItemListAdapter;
import uk.co.tallerel.arthur.notificationlistener.frontEnd.helpers.RegisteredApp;

public class Section2Fragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Replaced by each onCreateView; onPause and processNotifs act on the one made last.
     */
    private ArrayAdapter<RegisteredApp> adapter;
    private NotificationReceiver notifReceiver;
    /**
     * Holds the row count from the latest load.
     */
    private int cursorRecordCount = 0;

    public static Section2Fragment newInstance() {
        return new Section2Fragment();
    }

    class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects an ArrayList of ContentValues under "activeNotifs". processNotifs reads
            // "packageName" and "notifText" from each entry.
            ArrayList<ContentValues> activeNotifs = intent.getParcelableArrayListExtra("activeNotifs");
            processNotifs(activeNotifs);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notifReceiver = new NotificationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("uk.co.tallerel.arthur.NOTIFICATION_LISTENER");
        // Because it is registered as not exported, only broadcasts from this app reach the
        // receiver. It is registered on the activity and paired with the unregister call in
        // onDestroy.
        ContextCompat.registerReceiver(getActivity(), notifReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(notifReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.lv_registered_app, container, false);
        // Populate ListView with checkbox and apps
        final ListView appListView = (ListView) rootView.findViewById(R.id.RegisteredAppListView);
        // A fresh empty adapter is made on each view creation; it is filled by onLoadFinished and
        // processNotifs.
        adapter = new ItemListAdapter(container.getContext(), new ArrayList<RegisteredApp>());
        appListView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        //On pause write the selected apps to the store
        ContentResolver resolver = getActivity().getContentResolver();
        // First delete existing records
        resolver.delete(RegisteredAppsContentProvider.CONTENT_URI, null, null);
        final ContentValues cv = new ContentValues();
        for (int i = 0; i < adapter.getCount(); i++) {
            // One ContentValues object is reused; clearing it keeps a previous package name out of
            // the next insert.
            cv.clear();
            RegisteredApp app = adapter.getItem(i);
            if (app.isSelected()) {
                cv.put("PackageName", app.getPackageName());
                ContentUris.parseId(resolver.insert(RegisteredAppsContentProvider.CONTENT_URI, cv));
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = RegisteredAppsContentProvider.CONTENT_URI;
        return new CursorLoader(getActivity(), uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        //Get the list of PackageNames from the cursor and then map to Apps.
        cursorRecordCount = cursor.getCount();
        List<RegisteredApp> newApps = new ArrayList<>();
        // With no stored rows, a toast is shown and the adapter is not cleared. The broadcast
        // below still goes out, so active notifications can still fill the list.
        if (cursor.getCount() == 0) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.noRegisteredApps, Toast.LENGTH_LONG).show();
        } else {
            // Moving to position -1 makes the first moveToNext land on row 0, even if the cursor
            // was read before.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String packageName = cursor.getString(cursor.getColumnIndex("PackageName"));
                // Stored apps are built with no notification text and the flag true. Any package
                // for which null comes back is skipped.
                RegisteredApp app = SettingsActivity.getRegisteredApp(getActivity(), packageName, null, true);
                // Here we don't want NotifText...
                if (app != null)
                    newApps.add(app);
            }
            adapter.clear();
            adapter.addAll(newApps);
        }
        //Now ask for the list of active notifications
        Intent notifIntent = new Intent("uk.co.tallerel.arthur.NOTIFICATION_SENDER");
        notifIntent.putExtra("command", "list");
        // The reply to this request is what triggers processNotifs through NotificationReceiver.
        getActivity().sendBroadcast(notifIntent);
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.clear();
    }

    private void processNotifs(ArrayList<ContentValues> notifs) {
        //First clean up old notifs from adapter...
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            RegisteredApp item = adapter.getItem(i);
            if (item == null)
                adapter.remove(item);
            else if (!item.isRegistered()) {
                adapter.remove(item);
            }
        }
        //Now we have removed everything - let's loop for new entries and add to the adapter list
        for (ContentValues item : notifs) {
            String notifPackageName = item.getAsString("packageName");
            String notifText = item.getAsString("notifText");
            boolean appFound = false;
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).getPackageName().equals(notifPackageName)) {
                    appFound = true;
                    break;
                }
            }
            if (appFound == false) {
                // The flag false, together with the notification text, creates an unregistered
                // entry. The next call to processNotifs will remove it again.
                RegisteredApp app = SettingsActivity.getRegisteredApp(getActivity(), notifPackageName,
                        notifText, false);
                if (app != null)
                    adapter.add(app);
            }
        }
    }
}
