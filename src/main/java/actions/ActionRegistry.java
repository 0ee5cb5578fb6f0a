/*
 * Keeps a process-wide, synchronized map from string keys to Action handlers. register stores each
 * handler under the key it reports. run looks the key up and passes the context and file node to
 * that handler, or shows an error message when no handler is registered under the key.
 */
package actions;

import android.content.Context;

import node.FileNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.res.Strings;
import nextapp.fx.ui.widget.MessageUtil;

public class ActionRegistry {
    private static final Map<String, Action> actions = Collections.synchronizedMap(
            new HashMap<String,Action>());

    public interface Action {
        String getKey();
        void perform(Context context, FileNode node);
    }

    public static boolean isRegistered(String key) {
        return actions.containsKey(key);
    }

    public static void run(Context context, String key, FileNode node) {
        Action action = actions.get(key);
        if (action == null) {
            MessageUtil.showErrorResource(context, Strings.errorActionNotFound);
            return;
        }
        action.perform(context, node);
    }

    public static void register(Action action) {
        String key = action.getKey();
        // Registering a second action with the same key replaces the earlier one.
        actions.put(key, action);
    }

}
