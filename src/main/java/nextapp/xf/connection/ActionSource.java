/*
 * Describes a source of connections: getKey picks the factory that builds its connections, and
 * getDescriptor gives what the user sees of it.
 */
package nextapp.xf.connection;

import android.content.Context;

/**
 * A source of connections, such as a shell type or an archive. Pools are kept per source; the key
 * selects the connection factory registered with SessionManager.registerFactory.
 */
public abstract class ActionSource {

    /**
     * The key under which the factory for this source's connections is registered.
     */
    public abstract Object getKey();

    /**
     * A title and icon for showing the source to the user.
     */
    public abstract Descriptor getDescriptor(Context context);

    /**
     * Title, icon name and extra value are all set once by the constructor; extra is untyped and
     * left to the caller to interpret.
     */
    public static class Descriptor {
        public final String title;
        public final String iconName;
        public final Object extra;

        public Descriptor(String title, String iconName, Object extra) {
            this.title = title;
            this.iconName = iconName;
            this.extra = extra;
        }
    }
}
