/*
 * Converts two fixed dp sizes to pixels from the display density once, on the first getter call,
 * and caches them in static fields.
 */
package icon;

import android.content.res.Resources;
import android.util.Log;

import app.core.DebugFlags;

public class IconResources {
  private static int actionSize;
  private static int itemSize;
  
  private static boolean initialized = false;
  
  public static int getActionSize(Resources r) {
    if(!initialized) {
      initialize(r);
    }
    return actionSize;
  }

  public static int getItemSize(Resources r) {
    if(!initialized) {
      initialize(r);
    }
    return itemSize;
  }
  
  private static synchronized void initialize(Resources r) {
    if(initialized) {
      return;
    }
    
    float density = r.getDisplayMetrics().density;

    // At density 2.0 this gives 48 and 96 pixels; the int cast truncates, so density 1.33 gives 31
    // and 63.
    actionSize = (int) (24 * density);
    itemSize = (int) (48 * density);
    
    initialized = true;
    
    if(DebugFlags.DEBUG) {
      Log.d("sampleapp.explorer", "IconResources: action=" + actionSize + "px, item=" + itemSize + "\n");
    }
  }
  
}
