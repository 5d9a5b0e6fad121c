/*
 * Robolectric tests of the registered-apps list in SettingsActivity. They check which apps the
 * list shows, how it reacts to a list broadcast, how the non-pro limit undoes extra ticks, and
 * what is written to RegisteredAppsContentProvider on pause. Each test sets up installed apps,
 * stored packages and active notifications through AppTestSupport before launching, then reads
 * rows back through the ListView.
 */
package uk.co.tallerel.arthur.notificationlistener.frontEnd.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import uk.co.tallerel.arthur.notificationlistener.AppTestSupport;
import uk.co.tallerel.arthur.notificationlistener.R;
import uk.co.tallerel.arthur.notificationlistener.backEnd.NotificationListener;
import uk.co.tallerel.arthur.notificationlistener.datastore.RegisteredAppsContentProvider;
import uk.co.tallerel.arthur.notificationlistener.frontEnd.SettingsActivity;
import uk.co.tallerel.arthur.notificationlistener.frontEnd.helpers.RegisteredApp;

@RunWith(RobolectricTestRunner.class)
public class Section2FragmentTest {
    /**
     * proVersion is static, so a test that turns it on would leak into later tests without this
     * reset.
     */
    @After
    public void noPro() {
        SettingsActivity.proVersion = false;
    }

    private NotificationListener listener;
    /**
     * Kept so a test can pause the same activity whose list it inspects.
     */
    private ActivityController<SettingsActivity> controller;

    /** Mail is stored; Chat (twice), News and an app that is not installed have notifications. */
    private ListView launchWithMailStoredAndOthersNotifying() {
        // The first test expects three rows, Mail, Chat and News: the two Chat notifications share
        // one row and the uninstalled package gets none.
        AppTestSupport.installApp("com.example.mail", "Mail");
        AppTestSupport.installApp("com.example.chat", "Chat");
        AppTestSupport.installApp("com.example.news", "News");
        AppTestSupport.storeApp("com.example.mail");
        listener = AppTestSupport.startListener("com.example.chat", "Lunch?",
                "com.example.chat", "Lunch!", "com.example.uninstalled", "Hi", "com.example.news", "Rain");
        controller = AppTestSupport.launch();
        return controller.get().findViewById(R.id.RegisteredAppListView);
    }

    private static RegisteredApp app(ListView list, int position) {
        return (RegisteredApp) list.getItemAtPosition(position);
    }

    /**
     * getChildAt indexes laid-out row views, not adapter positions, so this relies on the list
     * showing its first row at the top.
     */
    private static CheckBox checkBox(ListView list, int position) {
        return list.getChildAt(position).findViewById(R.id.checkBox);
    }

    @Test
    public void listsStoredAndNotifyingAppsAndSavesTheTickedOnesOnPause() {
        ListView list = launchWithMailStoredAndOthersNotifying();
        assertEquals(3, list.getCount());
        assertTrue(app(list, 0).isRegistered());
        assertTrue(checkBox(list, 0).isChecked());
        // Only the first Chat text, Lunch?, is shown after the name, joined by a newline and tab.
        assertEquals("Chat\n\tLunch?",
                ((TextView) list.getChildAt(1).findViewById(R.id.tv_appName)).getText().toString());
        assertFalse(app(list, 1).isSelected());

        // After the notification at index 3 is cancelled and the list command is sent, the list
        // has two rows.
        listener.cancelNotification(listener.getActiveNotifications()[3].getKey());
        controller.get().sendBroadcast(new Intent("uk.co.tallerel.arthur.NOTIFICATION_SENDER")
                .putExtra("command", "list"));
        // The broadcast is handled on the main looper, so the list only changes once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getCount());

        // Mail is unticked before Chat is ticked, so only one app is ticked at a time and the
        // non-pro limit does not undo the click.
        checkBox(list, 0).performClick();
        checkBox(list, 1).performClick();
        // Pausing saves the ticked apps; the store then holds only Chat, so Mail's row is gone.
        controller.pause();
        try (Cursor stored = AppTestSupport.app().getContentResolver()
                .query(RegisteredAppsContentProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, stored.getCount());
            stored.moveToFirst();
            assertEquals("com.example.chat", stored.getString(stored.getColumnIndexOrThrow("PackageName")));
        }
    }

    @Test
    public void withoutProASecondTickIsUndone() {
        ListView list = launchWithMailStoredAndOthersNotifying();
        checkBox(list, 1).performClick();
        assertFalse(checkBox(list, 1).isChecked());
        assertFalse(app(list, 1).isSelected());
        assertEquals(controller.get().getString(R.string.notProVersion), ShadowToast.getTextOfLatestToast());

        SettingsActivity.proVersion = true;
        checkBox(list, 1).performClick();
        assertTrue(app(list, 1).isSelected());
    }

    @Test
    public void anEmptyStoreToastsThatNoAppIsWatched() {
        SettingsActivity activity = AppTestSupport.launch().get();
        assertEquals(activity.getString(R.string.noRegisteredApps), ShadowToast.getTextOfLatestToast());
    }
}
