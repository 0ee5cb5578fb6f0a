package app.ui.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

/**
 * RadioButtons often appear using a RadioGroup, but it is possible to use them in arbitrary layouts.
 * This class ensures that behavior is consistent.
 */
public class RadioGroupUtil {
  
  /**
   * Ensures that the RadioButton itself is checked and all other
   * CompoundButton siblings in its parent are unchecked.
   * @param radioButton The RadioButton that will be checked
   */
  public static void checkExclusively(CompoundButton radioButton) {
    // The parent is cast to ViewGroup; a view with no parent leaves every button unchanged.
    ViewGroup parent = (ViewGroup) radioButton.getParent();
    if (parent == null) return;
    uncheckSiblings(radioButton, parent);
  }
  
  /**
   * Checks the given button and unchecks every CompoundButton among the group's direct children,
   * not deeper ones.
   */
  public static void uncheckSiblings(CompoundButton radioButton, ViewGroup siblingsGroup) {
    if (!radioButton.isChecked()) {
      radioButton.setChecked(true);
    }
    int len = siblingsGroup.getChildCount();
    for (int i = 0; i < len; i++) {
      View child = siblingsGroup.getChildAt(i);
      if (child == radioButton) continue;
      if (child instanceof CompoundButton) {
        ((CompoundButton) child).setChecked(false);
      }
    }
  }
}
