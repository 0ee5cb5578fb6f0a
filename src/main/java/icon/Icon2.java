/*
 * Declares an icon that builds a Drawable from resources, a resolution, a property map and a
 * style, and reports its size and bounds.
 */
package icon;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.Map;

import app.drawable.IconMetrics;

public interface Icon2 {
  Drawable createDrawable(Resources resources, int displayResolution, Map<String,Object> propertyMap, int style);
  
  boolean isCustom();
  
  int getHeight();
  int getWidth();
  
  IconMetrics getStyle();
  
  
  Rect getBounds();
}
