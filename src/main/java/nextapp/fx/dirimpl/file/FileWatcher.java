/*
 * Adapts an Android FileObserver on an entry's absolute path to the NodeWatcher interface, turning
 * raw event masks into ChangeType values for a single listener. Watching runs only between start()
 * and stop(), and events that arrive while no listener is set are dropped.
 */
package nextapp.fx.dirimpl.file;

import android.os.FileObserver;

import node.BaseNode;
import node.NodeWatcher;

class FileWatcher implements NodeWatcher {

    /**
     * Only one listener is kept; addListener replaces any earlier one.
     */
    private NodeListener listener;
    private final AbstractFileEntry entry;
    private final FileObserver observer;

    FileWatcher(AbstractFileEntry entry) {
        this.entry = entry;
        // The path passed with each event is ignored; every change is reported against the watched
        // entry itself.
        this.observer = new FileObserver(entry.getTitle(),
                FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO
                        | FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF
                        | FileObserver.MOVE_SELF) {
            @Override
            public void onEvent(int event, String path) {
                dispatchEvent(event);
            }
        };
    }

    private void dispatchEvent(int event) {
        NodeListener l = listener;
        if (l == null) {
            return;
        }

        ChangeType type;

        // The checks run in a fixed order and the first match wins. A mask carrying both the
        // CREATE and DELETE bits reports CONTENT_ADDED.
        if ((event & FileObserver.CLOSE_WRITE) != 0) {
            type = ChangeType.CONTENT_UPDATE;
        } else if ((event & FileObserver.DELETE_SELF) != 0) {
            type = ChangeType.DELETED;
        } else if ((event & FileObserver.CREATE) != 0) {
            type = ChangeType.CONTENT_ADDED;
        } else if ((event & FileObserver.DELETE) != 0) {
            type = ChangeType.CONTENT_REMOVED;
        } else if ((event & FileObserver.MOVE_SELF) != 0) {
            type = ChangeType.MOVED;
        } else if ((event & FileObserver.MODIFY) != 0) {
            type = ChangeType.CONTENT_UPDATE;
        } else if ((event & FileObserver.MOVED_FROM) != 0 || (event & FileObserver.MOVED_TO) != 0) {
            type = ChangeType.UPDATE;
        } else {
            return;
        }
        l.onChange(entry, type, null);
    }

    @Override
    public void addListener(NodeListener listener) {
        this.listener = listener;
    }

    @Override
    public BaseNode getNode() {
        return entry;
    }


    @Override
    public void start() {
        observer.startWatching();
    }


    @Override
    public void stop() {
        observer.stopWatching();
    }

}
