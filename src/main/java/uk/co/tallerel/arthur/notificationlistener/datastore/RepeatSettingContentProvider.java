package uk.co.tallerel.arthur.notificationlistener.datastore;

import android.net.Uri;

/**
 * The settings row (_id 1) of the repeat reminder and its quiet hours; the defaults are those the
 * settings pages show for an empty store.
 */
public class RepeatSettingContentProvider extends SingleTableContentProvider {
    public static final Uri CONTENT_URI =
            Uri.parse("content://uk.co.tallerel.arthur.notificationlistener.repeatsettings/settings");

    public RepeatSettingContentProvider() {
        // _id has no AUTOINCREMENT, so writers give it 1 and the upsert in insert keeps one row.
        // Defaults fill only the columns an insert leaves out. Missing quiet times stay null,
        // which means no quiet hours.
        super("RepeatSetting", "_id INTEGER PRIMARY KEY, NumberOfRepeats INTEGER DEFAULT 5, "
                + "RepeatMinutes INTEGER DEFAULT 10, Enabled INTEGER DEFAULT 1, "
                + "Quiescence_Enabled INTEGER DEFAULT 0, Quiescence_Start TEXT, Quiescence_End TEXT",
                CONTENT_URI);
    }
}
