/*
 * Static helpers that turn the XML attribute at index into a resource id, a color or a string.
 * Each accepts a named reference resolved by the parser, or a raw "@" followed by a decimal id;
 * colors also accept #RRGGBB and #AARRGGBB. When resolution fails, the result is 0, null or the
 * raw text, and non-numeric "@" references are logged.
 */
package app.xmlres;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import app.core3.AppConstants;

public class XmlAttributeResolver {

  public static int resolveResourceId(XmlResourceParser parser, Resources resources, int index) {
    String value = parser.getAttributeValue(index);
    if (value.startsWith("@color/")) {
      return parser.getAttributeResourceValue(index, 0);
    }
    if (value.startsWith("@")) {
      try {
        return Integer.parseInt(value.substring(1));
      } catch (NumberFormatException nfe) {
        Log.e(AppConstants.logTag, "Invalid resource reference: " + value);
      }
    }
    return 0;
  }

  /**
   * "#FF0000" (7 characters) is forced opaque, giving 0xFFFF0000; "#80FF0000" (9 characters) keeps
   * its alpha; any other length or bad hex digit gives 0.
   */
  public static int resolveColor(XmlResourceParser parser, Resources resources, int index) {
    String value = parser.getAttributeValue(index);
    if (value.startsWith("@color/")) {
      int id = parser.getAttributeResourceValue(index, 0);
      return (id != 0) ? resources.getColor(id) : 0;
    }
    if (value.startsWith("@")) {
      String idString = value.substring(1);
      try {
        return resources.getColor(Integer.parseInt(idString));
      } catch (NumberFormatException nfe) {
        Log.e(AppConstants.logTag, "Invalid resource reference: " + idString);
        return 0;
      }
    }
    if (value.startsWith("#")) {
      try {
        switch (value.length()) {
          case 7:
            return 0xFF000000 | Integer.parseInt(value.substring(1), 16);
          case 9:
            // Parsed as a long because values above 0x7FFFFFFF would overflow Integer.parseInt;
            // the cast keeps the low 32 bits.
            return (int)Long.parseLong(value.substring(1), 16);
        }
      } catch (NumberFormatException nfe) {
        /* Eat it. */
      }
    }
    return 0;
  }

  public static String resolveString(XmlResourceParser parser, Resources resources, int index) {
    String value = parser.getAttributeValue(index);
    if (value.startsWith("@string/")) {
      int id = parser.getAttributeResourceValue(index, 0);
      return (id != 0) ? resources.getString(id) : null;
    }
    if (value.startsWith("@")) {
      String idString = value.substring(1);
      try {
        return resources.getString(Integer.parseInt(idString));
      } catch (NumberFormatException nfe) {
        Log.e(AppConstants.logTag, "Invalid resource reference: " + idString);
        return value;
      }
    }
    return value;
  }

}
