/*
 * Drives the app under Robolectric as the tests need it. launch builds the settings activity
 * through create, start and resume, then waits for its pages' loaders. installApp and
 * startListener fake the device side, while storeApp and storeSettings write through the real
 * content providers, so the app reads them as its own saved data.
 */
package uk.co.tallerel.arthur.notificationlistener;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.co.tallerel.arthur.notificationlistener.backEnd.NotificationListener;
import uk.co.tallerel.arthur.notificationlistener.datastore.RegisteredAppsContentProvider;
import uk.co.tallerel.arthur.notificationlistener.datastore.RepeatSettingContentProvider;
import uk.co.tallerel.arthur.notificationlistener.frontEnd.SettingsActivity;

/** What the tests share: the host's part (installed apps, the listener) and the loaders' waits. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static ActivityController<SettingsActivity> launch() {
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        // Without this wait the pages' views may not yet hold the stored data.
        awaitLoaders(controller.get());
        return controller;
    }

    /** Runs the main looper until every page's loader has delivered its first data. */
    public static void awaitLoaders(FragmentActivity activity) {
        // Up to 500 rounds of 10 ms, about five seconds, before giving up.
        for (int i = 0; i < 500; i++) {
            // Runs posted main-thread work, including loader results handed back to the main
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
            boolean running = false;
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                running |= LoaderManager.getInstance(fragment).hasRunningLoaders();
            }
            if (!running) {
                // One more pass runs work posted by the callbacks of the loaders that just
                // finished.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the pages' loaders delivered nothing");
    }

    public static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // getApplicationLabel returns this label when it is set.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The notification listener as Android binds it, with these apps' notifications active. */
    public static NotificationListener startListener(String... packageAndText) {
        // create runs onCreate, which registers the command receiver.
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        for (int i = 0; i < packageAndText.length; i += 2) {
            // Arguments come in package-and-text pairs; the even index doubles as the notification
            // id, so the pairs get 0, 2, 4, and an odd count fails on the missing text.
            shadowOf(listener).addActiveNotification(packageAndText[i], i,
                    new Notification.Builder(app(), "channel").setContentText(packageAndText[i + 1]).build());
        }
        return listener;
    }

    public static void storeApp(String packageName) {
        ContentValues cv = new ContentValues();
        cv.put("PackageName", packageName);
        // Without an _id the provider adds a new row on each call.
        app().getContentResolver().insert(RegisteredAppsContentProvider.CONTENT_URI, cv);
    }

    /** The settings row as the repeat reminder page saves it. */
    public static void storeSettings(int numberOfRepeats, int repeatMinutes, boolean enabled) {
        ContentValues cv = new ContentValues();
        // _id 1 makes the provider update the one settings row and leave the quiet-hour columns as
        // they are; on an empty store the quiet switch takes its column default 0.
        cv.put("_id", 1);
        cv.put("NumberOfRepeats", numberOfRepeats);
        cv.put("RepeatMinutes", repeatMinutes);
        cv.put("Enabled", enabled);
        app().getContentResolver().insert(RepeatSettingContentProvider.CONTENT_URI, cv);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
