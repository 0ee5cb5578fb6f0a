/*
 * Creates access checkers bound to a context and handler, under a registration name.
 */
package interaction;

import android.content.Context;
import android.os.Handler;

import app.task.AccessCheckerBase;

public interface InteractionHandlerFactory {
    AccessCheckerBase createHandler(Context context, Handler handler);

    String getName();
}
