/*
 * Exposes a watched node, start and stop controls, and listeners that are told each change with
 * its ChangeType and a target path.
 */
package node;

import app.error.FilePath;

public interface NodeWatcher {
  BaseNode getNode();

  void addListener(NodeListener listener);

  void start();

  void stop();

  interface NodeListener {
    void onChange(BaseNode node, ChangeType changeType, FilePath target);
  }

  enum ChangeType {
    UPDATE,
    CONTENT_ADDED,
    CONTENT_UPDATE,
    CONTENT_REMOVED,
    PROPERTY_CHANGE,

    DELETED,
    MOVED
  }
}
