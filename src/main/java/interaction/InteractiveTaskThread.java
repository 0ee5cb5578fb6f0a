/*
 * Runs a task thread whose resolver turns handler names into access checkers, using factories
 * registered in one process-wide map. Each instance must be built on the main thread, where it
 * creates a Handler bound to the main looper. That context and handler are passed to every checker
 * it creates.
 */
package interaction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.task.AccessCheckerBase;
import app.task.TaskLookup;
import app.task.TaskThread;

import java.util.HashMap;
import java.util.Map;

public class InteractiveTaskThread extends TaskThread {
    private static final Map<String, InteractionHandlerFactory> handlerFactories =
            new HashMap<String, InteractionHandlerFactory>();

    public static void registerFactory(String name, InteractionHandlerFactory factory) {
        // A duplicate name is only logged; the put below still replaces the earlier factory.
        if (handlerFactories.containsKey(name)) {
            Log.e("nextapp.fx", "Unable to register InteractionHandlerFactory \""
                    + name + "\", name is already in use.");
        }
        handlerFactories.put(name, factory);
    }

    private final Context context;

    private final Handler handler;
    private final TaskLookup handlerResolver = new TaskLookup() {
        @Override
        public AccessCheckerBase resolve(String name) {
            // Looked up at resolve time, so factories registered after construction are found;
            // unknown names give null.
            InteractionHandlerFactory f = handlerFactories.get(name);
            if (f == null) return null;
            return f.createHandler(context, handler);
        }
    };

    public InteractiveTaskThread(Context context, Class taskClass, int nameResourceId) {
        this(context, taskClass, context.getString(nameResourceId), null);
    }

    public InteractiveTaskThread(Context context, Class taskClass, int nameResourceId,
            Runnable target) {
        this(context, taskClass, context.getString(nameResourceId), target);
    }

    public InteractiveTaskThread(Context context, Class taskClass, String name) {
        this(context, taskClass, name, null);
    }

    public InteractiveTaskThread(Context context, Class taskClass, String name, Runnable target) {
        super(taskClass, name, target);
        this.context = context;

        // The check runs after the super call, which Java requires first. Without it, the
        // no-argument Handler below would bind to a non-main looper, or fail if the thread has
        // none.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException(
                    "Attempt to create InteractiveTaskThread from non-user-interface thread.");
        }

        handler = new Handler();
        setResolver(handlerResolver);
    }
}
