/*
 * Anything that can expose an Android Uri for itself.
 */
package node;

import android.net.Uri;

public interface UriProvider {
  Uri getUri();
}
