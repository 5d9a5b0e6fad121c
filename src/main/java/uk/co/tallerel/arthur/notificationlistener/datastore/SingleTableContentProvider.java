/*
 * Lets each subclass describe one table by name, column SQL and URI, and serves it through the
 * ContentProvider calls. The database opens lazily through the helper made in onCreate. Every
 * write then notifies the fixed content URI, and cursors from query are registered on that URI, so
 * anything watching them reloads after any insert, update or delete.
 */
package uk.co.tallerel.arthur.notificationlistener.datastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves one SQLite table, kept in a database file of its own, at its content URI; readers of
 * that URI are told of every change.
 */
abstract class SingleTableContentProvider extends ContentProvider {
    private final String table;
    private final String columns;
    private final Uri contentUri;
    /**
     * Set in onCreate, which Android runs before any query or write reaches the provider.
     */
    private SQLiteOpenHelper helper;

    SingleTableContentProvider(String table, String columns, Uri contentUri) {
        this.table = table;
        this.columns = columns;
        this.contentUri = contentUri;
    }

    @Override
    public boolean onCreate() {
        // Version 1 with an empty onUpgrade: the CREATE TABLE runs only when the file is new, so
        // changed column SQL leaves an existing file as it was.
        helper = new SQLiteOpenHelper(getContext(), table + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + table + " (" + columns + ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // The uri is not read; every query covers the whole table, narrowed only by the caller's
        // selection.
        Cursor cursor = helper.getReadableDatabase().query(table, projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), contentUri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Values with the _id of an existing row are written into that row. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Long id = values.getAsLong("_id");
        // Example: inserting _id 1 twice updates row 1 the second time; values without _id always
        // add a row.
        if (id == null || db.update(table, values, "_id = ?", new String[]{id.toString()}) == 0) {
            id = db.insert(table, null, values);
        }
        getContext().getContentResolver().notifyChange(contentUri, null);
        // db.insert returns -1 when the row can't be written, and that id then ends the URI.
        return ContentUris.withAppendedId(contentUri, id);
    }

    /** Updates the row whose _id ends the URI. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The caller's selection is not used; the URI must end in the numeric id, e.g.
        // CONTENT_URI/1, or parseId fails.
        int rows = helper.getWritableDatabase().update(table, values, "_id = ?",
                new String[]{Long.toString(ContentUris.parseId(uri))});
        getContext().getContentResolver().notifyChange(contentUri, null);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row; the change is announced even when nothing was
        // deleted.
        int rows = helper.getWritableDatabase().delete(table, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(contentUri, null);
        return rows;
    }
}
