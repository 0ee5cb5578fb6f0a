/*
 * Shows or hides the soft keyboard for a view through the input method service and does nothing
 * when that service is unavailable; showing first moves focus to the view.
 */
package app.ui.util;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {
  
  public static void hideKeyboard(Context context, View view) {
    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (inputMethodManager == null) return; 
    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }
  
  private static void showKeyboardNow(Context context, View view) {
    KeyboardUtil.showKeyboard(context, view);
  }
  
  public static void showKeyboard(Context context, View view) {
    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (inputMethodManager == null) return;
    // Focus is requested before showSoftInput so the input request targets this view.
    view.requestFocus();
    inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
  }
  
  public static void showKeyboardDelayed(Context context, View view, Handler handler) {
    // The request runs 150 ms later on the given handler's thread.
    handler.postDelayed(() -> showKeyboardNow(context, view), 150);
  }
  
}
