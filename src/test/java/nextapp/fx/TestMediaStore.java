/*
 * Answers the MediaStore authority from an in-memory SQLite files table held in a static db
 * created by onCreate. install must therefore run before any static helper, which would otherwise
 * find db null. Every URI goes to the same table. scan is the single place where rows change for
 * scan broadcasts, the "scan_file" call and tests. runScanRequests drains queued starts of the
 * app's supplemental scan service and runs each one.
 */
package nextapp.fx;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import nextapp.fx.media.SupplementalMediaScanService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's media store and its scanner: one files table (_id, _data, parent,
 * date_modified in seconds, _size) behind the "media" authority, for every volume's files URI. The
 * scanner adds a file's row when it is asked, by the scan broadcast or through a scanner connection.
 */
public class TestMediaStore extends ContentProvider {

    /**
     * Reassigned on every onCreate, so installing again starts an empty table.
     */
    private static SQLiteDatabase db;

    /** Registers the provider and the scanner's receiver with Robolectric. */
    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(TestMediaStore.class).create(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // Only file: URIs reach the receiver, which scans the URI's path.
        filter.addDataScheme("file");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scan(new File(intent.getData().getPath()));
            }
        }, filter);
    }

    /**
     * Runs the media scan service for each request the app started (those ahead of any other
     * service's start); returns how many.
     */
    public static int runScanRequests() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int count = 0;
        // Peeks before taking, so the loop stops at the first start meant for another service and
        // leaves it and everything after it in the queue. Each request is created and started with
        // flags 0 and start id 1.
        for (Intent next; (next = app.peekNextStartedService()) != null
                && SupplementalMediaScanService.class.getName().equals(next.getComponent().getClassName()); count++) {
            app.getNextStartedService();
            Robolectric.buildService(SupplementalMediaScanService.class, next).create().startCommand(0, 1);
        }
        return count;
    }

    /** A row for this path, as the scanner left it when the file was there. */
    public static void insert(String path) {
        ContentValues values = new ContentValues();
        // Only _data is set, so the row has null size, parent and date, and size() returns null
        // for it.
        values.put("_data", path);
        db.insert("files", null, values);
    }

    /** The paths of the rows, in their order. */
    public static List<String> rows() {
        List<String> paths = new ArrayList<>();
        // Rows come back sorted by the _data text, not in insertion order.
        try (Cursor cursor = db.query("files", new String[]{"_data"}, null, null, null, null, "_data")) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
        return paths;
    }

    /** The size the row of this path holds, or null when it holds none. */
    public static Long size(String path) {
        try (Cursor cursor = db.query("files", new String[]{"_size"}, "_data = ?", new String[]{path}, null, null, null)) {
            // Returns null both when no row has this path and when its _size is NULL.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        }
    }

    /** Scans the file as the device's scanner does: its row replaced, or removed when it is gone. */
    public static synchronized Uri scan(File file) {
        // The class lock makes the delete and the insert one step against other callers. Only the
        // first row with this path is deleted.
        try (Cursor cursor = db.query("files", new String[]{"_id"}, "_data = ?", new String[]{file.getPath()}, null, null, null)) {
            if (cursor.moveToFirst()) {
                db.delete("files", "_id = ?", new String[]{cursor.getString(0)});
            }
        }
        if (!file.exists()) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        // date_modified is in seconds, with integer division. Example: a lastModified of 5999 ms
        // is stored as 5.
        values.put("date_modified", file.lastModified() / 1000);
        values.put("_size", file.length());
        // The new row id is appended to the external volume's files URI. A file that is gone
        // returns null with its row already removed.
        return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), db.insert("files", null, values));
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, parent INTEGER, date_modified INTEGER, _size INTEGER)");
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            // The scanned row's URI goes under EXTRA_STREAM; it is null when the file no longer
            // exists. Any other method gets an empty Bundle.
            out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
        }
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI, including its volume, is ignored. Every query runs against the single files
        // table with no grouping.
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the caller's URI. SQLiteDatabase.insert returns -1 on
        // failure, which is appended as is.
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, selection, selectionArgs);
    }
}
