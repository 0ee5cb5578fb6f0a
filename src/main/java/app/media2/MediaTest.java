/*
 * Diagnostic helper that logs, as id and path, the rows of the external MediaStore files table
 * with the highest _ID, newest id first.
 */
package app.media2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class MediaTest {

    public static void logMediaFiles(final Context context) {
        Log.d("nextapp.fx", "========== Media Test ==========");

        Cursor c = null;
        try {
            Uri mediaUri = MediaStore.Files.getContentUri("external");
            String orderColumn = MediaStore.Files.FileColumns._ID + " DESC";
            c = context.getContentResolver().query(
                    mediaUri, new String[] {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA},
                    null, null, orderColumn);

            if (c == null) {
                Log.d("nextapp.fx", "Null cursor returned.");
                return;
            }

            if (!c.moveToFirst()) {
                Log.d("nextapp.fx", "No results.");
                return;
            }

            // Logs at most 10 rows, fewer if the cursor runs out first; moveToFirst above
            // guarantees the first row exists.
            for(int disp = 0; disp < 10; disp++) {
                Log.d("nextapp.fx", "[" + c.getLong(0) + "]  [" + c.getString(1) + "]");
                if (!c.moveToNext()) break;
            }
        } catch(RuntimeException e) {
            Log.d("nextapp.fx", "Media operation failed.", e);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch(RuntimeException e) {
                    Log.d("nextapp.fx", "Failed to close cursor.", e);
                }
            }
        }
    }

}
