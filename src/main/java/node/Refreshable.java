/*
 * Anything that can be refreshed; refresh takes no arguments and declares no checked exceptions.
 */
package node;

public interface Refreshable {
  void refresh();
}
