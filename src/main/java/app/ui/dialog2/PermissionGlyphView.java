/*
 * Draws a file mode as a 4-by-3 grid: one row each for owner, group and other, with a category
 * symbol followed by R, W and X cells, each filled with its permission color when the bit is set.
 * A set special bit replaces the X cell of its row with 's', 's' or 't', always filled. The width
 * is set in pixels and the height is three quarters of it; setSize and setValue redraw only when
 * the value changes.
 */
package app.ui.dialog2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import app.device.FileEntry2;

import app.res.ColorIds;

import app.ui.util.ViewUtil;

public class PermissionGlyphView extends View {

  private final Resources resources;
  private final Rect bounds = new Rect();
  private final Paint boxPaint;
  private final TextPaint letterPaint;
  private final TextPaint symbolPaint;
  private boolean lightBackground;
  /**
   * Full mode value; each row's three bits are extracted from it with the FileEntry2 helpers.
   */
  private int mode;
  /**
   * Drawing width in pixels, not counting padding; height and both text sizes are derived from it
   * in setSize.
   */
  private int size;
  private int height;

  private float smallTextSize;
  private float largeTextSize;

  public PermissionGlyphView(Context context) {
    this(context, null);
  }

  public PermissionGlyphView(Context context, AttributeSet attrs) {
    super(context, attrs);
    resources = context.getResources();
    boxPaint = new Paint();
    symbolPaint = new TextPaint();
    symbolPaint.setAntiAlias(true);
    letterPaint = new TextPaint();
    letterPaint.setAntiAlias(true);
    setSize(ViewUtil.spToPx(context, 64));
  }

  @Override
  protected void onDraw(Canvas canvas) {

    int columns = 4;
    int rows = 3;
    // For example, size 64 gives height 48 and 16-by-16 cells with no padding; with size 66 the 2
    // pixels left over give a paddingWidth of 1, which centers the grid.
    int cellWidth = this.size / columns;
    int cellHeight = this.height / rows;
    int paddingWidth = (this.size - cellWidth * columns) / 2;
    int paddingHeight = (this.height - cellHeight * rows) / 2;

    int y0 = getPaddingTop();
    int x0 = getPaddingLeft();

    letterPaint.setTextSize(this.largeTextSize);
    symbolPaint.setTextSize(this.smallTextSize);

    symbolPaint.setColor(this.lightBackground ? 0xAF000000 : 0xAFFFFFFF);

    for (int row = 0; row < rows; row++) {
      // Select the 3 bits for this row.
      int bits;
      int mask;
      int setuid;
      String category;
      switch (row) {
        // Any unexpected row index falls back to the owner row.
        default:
        case 0:
          bits = FileEntry2.getOwnerBits(this.mode);
          // Holds the character code to show in the X cell, or 0 when the special bit is clear.
          setuid = (this.mode &0x00000800) != 0 ? 's' : 0;
          category = "o";
          // ANDed with each cell color in this row, so the same color resource gives different
          // shades per row.
          mask = 0xFFFFFFFF;
          break;
        case 1:
          bits = FileEntry2.getGroupBits(this.mode);
          setuid = (this.mode & 0x00000400) != 0 ? 's' : 0;
          category = "g";
          mask = 0xCFFFFFFF;
          break;
        case 2:
          bits = FileEntry2.getOtherBits(this.mode);
          setuid = (this.mode & 0x00000200) != 0 ? 't' : 0;
          category = "*";
          mask = 0x9FFFFFFF;
          break;
      }

      for (int column = 0; column < columns; column++) {
        boolean active = false;
        String label = "";
        int color = 0;
        switch (column) {
          case 0:
            // The group label is in the first cell with no box.
            label = category;
            break;
          case 1:
            // Column 1 is read.
            color = this.resources.getColor(ColorIds.permission_read) & mask;
            active = (bits & (1 << 2)) != 0;
            label = "R";
            break;
          case 2:
            // Column 2 is write.
            color = this.resources.getColor(ColorIds.permission_write) & mask;
            active = (bits & (1 << 1)) != 0;
            label = "W";
            break;
          case 3:
            // Column 3 is execute.
            active = (bits & (1 << 0)) != 0;
            // A set special bit always fills the cell in the special color; the letter is
            // uppercase when execute is also set, so the owner row shows "S" for set-uid plus
            // execute and "s" for set-uid alone.
            if (setuid != 0) {
              color = this.resources.getColor(ColorIds.permission_special) & mask;
              label = String.valueOf(active ? (char)Character.toUpperCase(setuid) : (char)setuid);
              active = true;
            } else {
              color = this.resources.getColor(ColorIds.permission_execute) & mask;
              label = "X";
            }
            break;
        }

        // Draw the box.
        this.boxPaint.setColor(color);
        int x = x0 + paddingWidth + cellWidth * column;
        int y = y0 + paddingHeight + cellHeight * row;
       // Column 0 has only the category symbol, drawn centered with its baseline smallTextSize
       // below the cell top.
       if (column == 0) {
          canvas.drawText(label,
            x + (cellWidth - this.symbolPaint.measureText(label)) / 2f,
            y + this.smallTextSize, this.symbolPaint);
        } else {
          // Cells whose bit is clear get no box, only a faint letter.
          if (active) {
            this.bounds.set(x, y, x + cellWidth, y + cellHeight);
            canvas.drawRect(bounds, this.boxPaint);
          }

          // Draw the letter.
          color = active ? 0xAFFFFFFF : 0x3FFFFFFF;
          // On a light background an inactive letter keeps its alpha but turns black: 0x3FFFFFFF
          // AND 0xFF000000 gives 0x3F000000.
          color &= (active || !lightBackground) ? 0xFFFFFFFF : 0xFF000000;
          letterPaint.setColor(color);
          canvas.drawText(label,
            x + (cellWidth - this.letterPaint.measureText(label)) / 2f,
            y + this.largeTextSize, this.letterPaint);
        }
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The measure specs are ignored; the view always asks for its fixed size plus padding.
    int width = this.size + getPaddingLeft() + getPaddingRight();
    int height = this.height + getPaddingTop() + getPaddingBottom();
    setMeasuredDimension(width, height);
  }

  /**
   * The value is only stored, so it takes effect on the next draw.
   */
  public void setBackgroundLight(boolean lightBackground) {
    this.lightBackground = lightBackground;
  }

  public void setSize(int size) {
    if (this.size == size) return;
    this.size = size;
    // For example, size 64 gives height 48 and text sizes of about 10.67 (two thirds of a 16-pixel
    // cell), the same for letters and symbols.
    this.height = (3 * this.size) / 4;
    this.largeTextSize = 0.66666667f * (this.height / 3f);
    this.smallTextSize = 0.66666667f * (this.height / 3f);
    invalidate();
  }

  /**
   * Returns early when the mode is unchanged, so there is no redraw.
   */
  public void setValue(int mode) {
    if (this.mode == mode) return;
    this.mode = mode;
    invalidate();
  }
}
