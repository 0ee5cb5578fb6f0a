/*
 * A node that returns an Options object; Options declares no members.
 */
package node;

import android.content.Context;

public interface OptionedNode extends BaseNode {
  Options getOptions(Context context);

  class Options {
  }
}
