/*
 * Implemented by errors that build their text from a Context's resources, as ArchiveException
 * does.
 */
package app.error;

import android.content.Context;

public interface ContextualMessage {
	String describe(Context context);
}
