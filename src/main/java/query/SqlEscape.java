/*
 * Puts a backslash before each backslash, percent sign, underscore and question mark in the input.
 */
package query;

public final class SqlEscape {
  public static String escape(String input) {
    String v = input;
    // Runs first, so the backslashes added by the later steps are not doubled again.
    v = v.replaceAll("\\\\", "\\\\\\\\");
    v = v.replaceAll("%", "\\\\%");
    v = v.replaceAll("_", "\\\\_");
    v = v.replaceAll("\\?", "\\\\?");
    return v;
  }
}
