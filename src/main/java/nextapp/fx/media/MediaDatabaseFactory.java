/*
 * Creates a new MediaStoreDatabase for the given context and storage selection on every call.
 */
package nextapp.fx.media;

import android.content.Context;

import app.mime.MediaSelection;

class MediaDatabaseFactory {
	static MediaDatabase create(Context context, MediaSelection v) {
		return new MediaStoreDatabase(context, v);
	}
}
