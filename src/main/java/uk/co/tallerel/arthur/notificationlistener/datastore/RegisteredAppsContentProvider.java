/*
 * Declares the watched-apps table for the shared single-table provider: its name, which also names
 * the database file, its columns and the URI that readers query and are notified on.
 */
package uk.co.tallerel.arthur.notificationlistener.datastore;

import android.net.Uri;

/** The apps whose notifications are watched, one PackageName a row. */
public class RegisteredAppsContentProvider extends SingleTableContentProvider {
    public static final Uri CONTENT_URI =
            Uri.parse("content://uk.co.tallerel.arthur.notificationlistener.registeredapps/apps");

    public RegisteredAppsContentProvider() {
        super("RegisteredApps", "_id INTEGER PRIMARY KEY AUTOINCREMENT, PackageName TEXT",
                CONTENT_URI);
    }
}
