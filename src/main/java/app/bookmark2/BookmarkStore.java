/*
 * Stores bookmarks in an SQLite table through a private SQLiteOpenHelper and maps each row to a
 * Bookmark and back. Every public method opens a database, runs one query or change, and closes it
 * in a finally block. An SQLiteException is logged, not thrown, and the method returns an empty
 * list, 0 or -1. Reads go through queryBookmarks, which filters by parent_id and location type.
 * The row id is carried in the Bookmark's timestamp property: reads fill it from _id, and save
 * uses it as the update key.
 */
package app.bookmark2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import bookmarks.Bookmark;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class BookmarkStore {    
	private class DatabaseHelper extends SQLiteOpenHelper {
	    private DatabaseHelper(Context context) {
	        // Version 16 is the schema this helper expects. SQLiteOpenHelper calls onCreate for a
	        // new file and onUpgrade when the stored version is lower.
	        super(context, "Bookmarks.db", null, 16);
	    }

	    /**
	     * Adds the two text columns that the columns array and toContentValues use. Running this
	     * twice on the same table fails in SQLite with a duplicate column error.
	     */
	    private void applyVersion16Update(SQLiteDatabase db) {
	        Log.i("acme.files", "Bookmarks.db Applying bookmark database update from version 15 to 16");
	        db.execSQL(
	                "ALTER TABLE bookmark ADD COLUMN icon_label TEXT");
	        db.execSQL(
	                "ALTER TABLE bookmark ADD COLUMN icon_label_style TEXT");
		}

	    @Override
	    public void onCreate(SQLiteDatabase db) {
	        Log.i("acme.files", "Bookmarks.db Creating bookmark database version: 15");
	        db.execSQL(
	                "CREATE TABLE bookmark (_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER, "
	                        + "type INTEGER NOT NULL, "
	                        + "reference_id INTEGER, "
	                        + "path TEXT, "
	                        + "name TEXT, "
	                        + "icon TEXT, "
	                        + "order_index INTEGER NOT NULL, "
	                        + "ts_create INTEGER"
	                        + ");");
	        applyVersion16Update(db);
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        // Only the 15 to 16 step keeps existing rows. Any other pair, for example 14 to 16,
	        // falls through to dropping and recreating the table.
	        if (oldVersion == 15 && newVersion == 16) {
	            Log.i("acme.files", "Upgrading bookmark database from version " + oldVersion + " to "
	                    + newVersion + ", preserving data.");
	            applyVersion16Update(db);
	            return;
	        }

	        Log.i("acme.files", "Upgrading bookmark database from version " + oldVersion
	                + " to " + newVersion + ", which will destroy all old data.");
	        db.execSQL("DROP TABLE IF EXISTS bookmark");
	        onCreate(db);
	    }
	}

	private static final Map<String, String> iconAliases;
    
    private static final String[] columns;
    
    private static final String[] countColumns;
    
    static {
        // Maps legacy icon names to current ones. resolveIcon applies the map when rows are read,
        // so the stored values are never rewritten.
        Map<String, String> map = new HashMap<>();
        map.put("computer_windows", "network_windows");
        map.put("computer_prompt", "network_ssh");
        map.put("computer_earth", "network_ftp");
        map.put("computer_folder", "network_dav");
        iconAliases = Collections.unmodifiableMap(map);
    }

    static {
        // This order fixes the cursor indexes used in queryBookmarks: 0 _id, 1 parent_id, 2 type,
        // 3 reference_id, 4 path, 5 name, 6 icon, 7 icon_label, 8 icon_label_style, 9 order_index.
        columns = new String[]{"_id", "parent_id", "type", "reference_id", "path",
                "name", "icon", "icon_label", "icon_label_style", "order_index"};
    }

    static {
        countColumns = new String[]{"COUNT(_id)"};
    }

    private final DatabaseHelper helper;

    public BookmarkStore(Context context) {
        this.helper = new DatabaseHelper(context);
    }

    private Collection<Bookmark> queryBookmarks(Collection<Bookmark.LocationType> locationTypes,
            long parentId) {
        List<Bookmark> list = new ArrayList<>();
        try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = null;
			try {
				String sql;
				String[] args;
				// Only direct children of parentId are selected. The list methods pass -1, so they
				// read the rows stored with parent_id -1.
				sql = "parent_id=?";				
				args = new String[] { String.valueOf(parentId) };

				cursor = db.query("bookmark", columns, sql, args, null, null, "order_index, ts_create");
				while (cursor.moveToNext()) {
					Bookmark.LocationType locationType = Bookmark.LocationType.fromCode(cursor.getInt(2));
					// Rows whose type code yields no LocationType are skipped. A null
					// locationTypes accepts every known type.
					if (locationType == null || (locationTypes != null && !locationTypes.contains(locationType)))
						continue;
					Bookmark bookmark = new Bookmark(locationType);
					// The row id goes into the timestamp property, which save later uses as the
					// update key.
					bookmark.setTimestamp(cursor.getLong(0));
					bookmark.setPosition(cursor.getLong(1));
					bookmark.setSize(cursor.getLong(3));
					bookmark.setSubtitle(cursor.getString(4));
					bookmark.setPath(cursor.getString(5));
					// Legacy icon names are replaced here; for example, computer_prompt is
					// returned as network_ssh.
					bookmark.setLabel(BookmarkStore.resolveIcon(cursor.getString(6)));
					bookmark.setOrder(cursor.getInt(9));
					bookmark.setSummary(cursor.getString(7));
					bookmark.setDetail(cursor.getString(8));
					list.add(bookmark);
				}
			} finally {
				if (cursor != null)
					cursor.close();
				db.close();
			}
		} catch (SQLiteException e) {
			// On a database error, the rows collected before the failure are still returned.
			Log.e("acme.files", "Database error.", e);
		}
        return list;
    }

    private ContentValues toContentValues(Bookmark bookmark) {
        try {
            ContentValues cv = new ContentValues();
            // The path column is written from getSubtitle and name from getPath. This mirrors how
            // queryBookmarks reads them into setSubtitle and setPath, so a read-then-save round
            // trip keeps each column in place.
            cv.put("type", bookmark.getLocation().getCode());
            cv.put("parent_id", bookmark.getPosition());
            cv.put("reference_id", bookmark.getSize());
            cv.put("name", bookmark.getPath());
            cv.put("path", bookmark.getSubtitle());
            cv.put("icon", bookmark.getLabel());
            cv.put("order_index", bookmark.getOrder());
            cv.put("icon_label", bookmark.getSummary());
            cv.put("icon_label_style", bookmark.getDetail());
            return cv;
        } catch (SQLiteException e) {
            Log.e("acme.files", "Database error.", e);
            return new ContentValues();
        }
    }

    private static String resolveIcon(String icon) {
        // HashMap.get returns null for a null or unknown key, so such icons are returned as given.
        String alias = iconAliases.get(icon);
        return alias != null ? alias : icon;
    }

    public void deleteBookmark(long bookmarkId) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            try {
                // Direct children are deleted before the row itself. Rows nested below those
                // children are not touched by these two statements.
                db.delete("bookmark", "parent_id=?", new String[]{String.valueOf(bookmarkId)});
                db.delete("bookmark", "_id=?", new String[]{String.valueOf(bookmarkId)});
            } finally {
                db.close();
            }
        } catch (SQLiteException e) {
            Log.e("acme.files", "Database error.", e);
        }
    }

    public int countChildren(long parentId) {
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = null;

			int i;
			try {
				String sql;
				String[] args;
				sql = "parent_id=?";
				args = new String[] {Long.toString(parentId)};

				cursor = db.query("bookmark", countColumns, sql, args, null, null, null);
				if (!cursor.moveToNext())
					return 0;

				i = cursor.getInt(0);
			} finally {
				if (cursor != null)
					cursor.close();
				db.close();
			}

			return i;
		} catch (SQLiteException e) {
			Log.e("acme.files", "Database error.", e);
			return 0;
		}
	}

    public Collection<Bookmark> listChildren(long parentId, boolean network, boolean root) {
        // LOCAL bookmarks are always included, and the flags add NETWORK and ROOT. For example,
        // (id, true, false) lists LOCAL and NETWORK children.
        Collection<Bookmark.LocationType> locs = new HashSet<>();
        locs.add(Bookmark.LocationType.LOCAL);
        if (network)
            locs.add(Bookmark.LocationType.NETWORK);
        if (root)
            locs.add(Bookmark.LocationType.ROOT);
        return queryBookmarks(locs, parentId);
    }

    public Collection<Bookmark> listGroups() {
        return queryBookmarks(Collections.singleton(Bookmark.LocationType.GROUP), -1);
    }

    public Collection<Bookmark> listLocalAndGroups() {
        Collection<Bookmark.LocationType> locs = new HashSet<>();
        locs.add(Bookmark.LocationType.LOCAL);
        locs.add(Bookmark.LocationType.GROUP);
        return queryBookmarks(locs, -1);
    }

    public Collection<Bookmark> listAll() {
        // A null type set turns off the type filter in queryBookmarks, but rows are still limited
        // to parent_id -1.
        return queryBookmarks(null, -1);
    }

    public long save(Bookmark bookmark) {
        try {
        	SQLiteDatabase db = helper.getWritableDatabase();
            try {
                ContentValues cv = toContentValues(bookmark);
                // isVisible() chooses between insert and update. True inserts a new row stamped
                // with the current time in ts_create. False updates the row whose _id equals
                // getTimestamp().
                if (bookmark.isVisible()) {
                    cv.put("ts_create", System.currentTimeMillis());
                    long rowId = db.insert("bookmark", null, cv);                    
                    // A failed insert returns -1 and leaves the bookmark's timestamp unchanged.
                    if (rowId != -1)
                        bookmark.setTimestamp(rowId);
                    return rowId;
                }
                // The existing id is returned whether or not any row matched.
                db.update("bookmark", cv, "_id=?", new String[]{String.valueOf(bookmark.getTimestamp())});
                return bookmark.getTimestamp();
            } finally {
                db.close();
            }
        } catch (SQLiteException e) {
            Log.e("acme.files", "Database error.", e);
            return -1;
        }
    }
}
