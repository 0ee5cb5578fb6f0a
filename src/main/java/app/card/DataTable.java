/*
 * Builds a two-column table one row at a time. Headers, subheaders and full or spanning rows place
 * one cell across both columns, and labeled rows put a label cell beside a value cell. Every add
 * method gets its row from newRow, which sets the top margin, and then appends the row at once, so
 * configuration setters affect only rows added after them. Value rows take the odd or even
 * background color by the child count at the moment they are added, and header rows count toward
 * it.
 */
package app.card;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import app.text.SpanText;
import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

public class DataTable extends TableLayout {
  /**
   * Equals cellPadding, 10sp in pixels. It is the smallest margin a row gets after
   * enableFirstRowTopMargin.
   */
  private final int minTopMargin;
  private final int cellPadding;
  /**
   * In pixels. setHeaderPadding converts from sp.
   */
  private int headerPadding;

  private int textColor = Color.WHITE;
  private boolean backgroundLight = false;
  /**
   * 0 leaves the column at its natural width. Non-zero gives cells width 0 with this weight.
   */
  private int firstColumnWeight = 0;
  private int secondColumnWeight = 0;
  /**
   * One-shot: consumed by the next newRow call.
   */
  private boolean topMarginPending = false;

  private Drawable headerBackground;
  private int headerBackgroundColor;
  private Drawable subheaderBackground;
  private int subheaderBackgroundColor;
  private int itemOddBackgroundColor;
  private int itemEvenBackgroundColor;

  public DataTable(Context context) {
    super(context);

    headerPadding = ViewUtil.spToPx(context, 3);
    cellPadding = ViewUtil.spToPx(context, 10);
    minTopMargin = cellPadding;

    // Both columns stretch to fill the width, but only the value column may shrink, so long values
    // give way before labels.
    setColumnStretchable(0, true);
    setColumnStretchable(1, true);
    setColumnShrinkable(1, true);
    setClipChildren(false);
    setClipToPadding(false);
  }

  private TableRow newRow(int topMargin) {
    // While pending, the requested margin is raised to at least minTopMargin, e.g. 1 becomes 10sp,
    // and the flag clears whether or not the margin is applied below.
    if (topMarginPending) {
      topMargin = Math.max(topMargin, minTopMargin);
      topMarginPending = false;
    }

    TableRow row = new TableRow(getContext());
    row.setClipChildren(false);
    row.setClipToPadding(false);

    TableLayout.LayoutParams params = new TableLayout.LayoutParams(
        TableLayout.LayoutParams.MATCH_PARENT,
        TableLayout.LayoutParams.WRAP_CONTENT);
    // The first row in an empty table gets no top margin. Later rows are separated by topMargin.
    if (getChildCount() > 0) {
      params.topMargin = topMargin;
    }
    row.setLayoutParams(params);
    return row;
  }

  public void addHeader(int string) {
    addHeader(getResources().getString(string));
  }

  /**
   * Null text leaves the header cell empty. Other text is capitalized by SpanText.capitalWords.
   */
  public void addHeader(CharSequence text) {
    TableRow row = newRow(headerPadding);
    TableRow.LayoutParams cell = new TableRow.LayoutParams();
    // Spans both columns at full width.
    cell.span = 2;
    cell.width = TableRow.LayoutParams.MATCH_PARENT;
    cell.height = TableRow.LayoutParams.WRAP_CONTENT;
    TableTextView header = new TableTextView(getContext());
    header.setBackgroundLight(backgroundLight);
    header.setLayoutParams(cell);
    if (text != null) {
      header.setText(SpanText.capitalWords(String.valueOf(text)));
    }
    row.addView(header);
    addView(row);
  }

  public TableRow addSubheader(int string) {
    return addSubheader(getResources().getString(string));
  }

  public TableRow addSubheader(CharSequence text) {
    TableRow row = newRow(headerPadding);
    TableRow.LayoutParams cell = new TableRow.LayoutParams();
    cell.span = 2;
    cell.width = TableRow.LayoutParams.MATCH_PARENT;
    cell.height = TableRow.LayoutParams.WRAP_CONTENT;
    TableTextView header = new TableTextView(getContext());
    header.setType(TableTextView.TextType.SUB);
    header.setBackgroundLight(backgroundLight);
    header.setLayoutParams(cell);

    header.setText(SpanText.capitalWords(text));
    row.addView(header);
    addView(row);
    return row;
  }

  /**
   * A label resource of 0 means no label, so addRow spans the value over both columns.
   */
  public TableRow addLabeledRow(int label, View value) {
    return addLabeledRow(label == 0 ? null : getResources().getString(label),
        value);
  }

  public TableRow addTextRow(int string) {
    return addTextRow(string == 0 ? null : getResources().getString(string));
  }

  public TableRow addLabeledTextRow(int labelId, int textId) {
    return addLabeledTextRow(labelId == 0 ? null : getResources().getString(labelId),
        getResources().getString(textId));
  }

  public TableRow addLabeledTextRow(int labelId, CharSequence text) {
    return addLabeledTextRow(labelId == 0 ? null : getResources().getString(labelId),
        text);
  }

  public TableRow addTextRow(CharSequence text) {
    TextView textView = new TextView(getContext());
    textView.setTextColor(textColor);
    textView.setText(text);
    return addFullRow(textView);
  }

  public TableRow addLabeledTextRow(CharSequence label, CharSequence text) {
    TextView textView = new TextView(getContext());
    textView.setTextColor(textColor);
    textView.setText(text);
    return addLabeledRow(label, textView);
  }

  /**
   * Spans both columns with side margins and takes the striped background.
   */
  public TableRow addFullRow(View row) {
    return addSpanningRow(row, true, true);
  }

  /**
   * Row spacing is 1px. The label is optional.
   */
  public TableRow addRow(View label, View value) {
    TableRow row = newRow(1);
    if (label != null) {
      // The weight applies only when set. Otherwise the label keeps the params it came with.
      if (firstColumnWeight != 0) {
        TableRow.LayoutParams cell = ViewUtil.tableRowLayoutParams(false, false);
        cell.width = 0;
        cell.weight = firstColumnWeight;
        label.setLayoutParams(cell);
      }
      row.addView(label);
    }
    row.addView(value);
    // The value gets a right margin. A label supplies its own left and right padding.
    TableRow.LayoutParams cell = ViewUtil.tableRowLayoutParams(false, false);
    cell.rightMargin = cellPadding;
    if (secondColumnWeight != 0) {
      cell.width = 0;
      cell.weight = secondColumnWeight;
    }
    // With no label the value takes both columns and gets a matching left margin.
    if (label == null) {
      cell.span = 2;
      cell.leftMargin = cellPadding;
    }
    value.setLayoutParams(cell);

    int backgroundColor;
    // Parity of the child count before this row is added. After one header, the next two rows see
    // counts 1 and 2, so they get the odd and then the even color.
    if (getChildCount() % 2 == 1) {
      backgroundColor = itemOddBackgroundColor;
    } else {
      backgroundColor = itemEvenBackgroundColor;
    }
    // A color of 0 leaves the row background untouched.
    if (0 != backgroundColor) {
      row.setBackgroundColor(backgroundColor);
    }

    addView(row);
    return row;
  }

  public TableRow addLabeledRow(CharSequence label, View value) {
    TextView labelView = null;
    if (label != null) {
      labelView = new TextView(getContext());
      labelView.setTextColor(textColor);
      labelView.setTypeface(Fonts.regular);
      labelView.setPadding(cellPadding, 0, cellPadding, 0);
      labelView.setText(SpanText.capitalWords(label));
    }
    return addRow(labelView, value);
  }

  /**
   * margin adds cellPadding on both sides. noTextBackground decides whether the row takes the
   * alternating background.
   */
  public TableRow addSpanningRow(View value, boolean margin,
      boolean noTextBackground) {
    TableRow row = newRow(1);
    TableRow.LayoutParams cell = new TableRow.LayoutParams();
    cell.span = 2;
    cell.width = TableRow.LayoutParams.MATCH_PARENT;
    cell.height = TableRow.LayoutParams.WRAP_CONTENT;
    if (margin) {
      cell.leftMargin = cell.rightMargin = cellPadding;
    }
    value.setLayoutParams(cell);
    row.addView(value);

    if (noTextBackground) {
      int backgroundColor;
      if (getChildCount() % 2 == 1) {
        backgroundColor = itemOddBackgroundColor;
      } else {
        backgroundColor = itemEvenBackgroundColor;
      }
      if (0 != backgroundColor) {
        row.setBackgroundColor(backgroundColor);
      }
    }

    addView(row);
    return row;
  }

  public Drawable getHeaderBackground() {
    return headerBackground;
  }

  public int getHeaderBackgroundColor() {
    return headerBackgroundColor;
  }

  public int getItemEvenBackgroundColor() {
    return itemEvenBackgroundColor;
  }

  public int getItemOddBackgroundColor() {
    return itemOddBackgroundColor;
  }

  public Drawable getSubheaderBackground() {
    return subheaderBackground;
  }

  public int getSubheaderBackgroundColor() {
    return subheaderBackgroundColor;
  }

  /**
   * Applies to the next row added only.
   */
  public void enableFirstRowTopMargin() {
    topMarginPending = true;
  }

  public void setColumnWeights(int first, int second) {
    this.firstColumnWeight = first;
    this.secondColumnWeight = second;
  }

  /**
   * Affects only label and text views created later. Rows already added keep their colors.
   */
  public void setBackgroundLight(boolean backgroundLight) {
    this.backgroundLight = backgroundLight;
    textColor = backgroundLight ? Color.BLACK : Color.WHITE;
  }

  public void setHeaderBackground(Drawable headerBackground) {
    this.headerBackground = headerBackground;
  }

  /**
   * The argument is in sp.
   */
  public void setHeaderPadding(int padding) {
    headerPadding = ViewUtil.spToPx(getContext(), padding);
  }

  public void setItemEvenBackgroundColor(int itemEvenBackgroundColor) {
    this.itemEvenBackgroundColor = itemEvenBackgroundColor;
  }

  public void setItemOddBackgroundColor(int itemOddBackgroundColor) {
    this.itemOddBackgroundColor = itemOddBackgroundColor;
  }

  public void setSubheaderBackground(Drawable subheaderBackground) {
    this.subheaderBackground = subheaderBackground;
  }

  public void setSubheaderBackgroundColor(int subheaderBackgroundColor) {
    this.subheaderBackgroundColor = subheaderBackgroundColor;
  }
}
