/*
 * Shows a file mode as three rows of read, write and execute toggles, plus set-uid, set-gid and
 * sticky toggles, a mode label and tappable owner and group labels. The widget tree is built
 * lazily in onMeasure, and built again after the background or editable setting changes; until
 * then the setters only store values, because refreshRows returns early. A toggle click flips one
 * bit of the shared flags field through setFlagBit and refreshes the mode label, unless bind
 * marked the node read-only, in which case a toast is shown instead. Tapping the owner or group
 * header calls the OwnershipEditListener, and callers read the edited state back through getFlags,
 * getOwner and getGroup.
 */
package app.ui.dialog2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import node.SpecialNode;

import app.device.FileEntry2;

import app.res.ColorIds;

import app.res.Strings;

import app.text.TextFormat;

import app.ui.layout.ThemeBuilder;

import app.ui.util.ToastUtil;

import app.ui.util.ViewUtil;

import app.util2.ArchiveEntryName;

/**
 * A view for setting POSIX file permissions.
 */
@SuppressLint("RtlHardcoded")
public class PermissionEditorView extends LinearLayout {

  private final Context context;
  private final Resources resources;
  private final ThemeBuilder styler;
  /**
   * Base spacing unit of 10sp in pixels; margins, paddings and minimum sizes across the view are
   * fractions or multiples of it.
   */
  private final int spacing;

  /**
   * These widget fields stay null until buildLayout runs, which is why refreshRows checks
   * needsLayout before touching them.
   */
  private TextView flagsLabel;
  private PermissionRow ownerRow;
  private PermissionRow groupRow;
  private PermissionRow otherRow;
  private SpecialBitToggle setUidToggle;
  private SpecialBitToggle setGidToggle;
  private SpecialBitToggle stickyToggle;
  /**
   * May be null, in which case header taps do nothing.
   */
  private OwnershipEditListener ownershipListener;

  /**
   * Starts true so the first onMeasure builds the tree; setBackgroundLight and setEditable set it
   * again to force a rebuild.
   */
  private boolean needsLayout = true;
  /**
   * Colors are picked from this only while building, so a change takes effect after the next
   * rebuild.
   */
  private boolean lightBackground;
  private boolean editable = false;
  /**
   * Set from the bound node's read-only state; while true, toggles show an error toast and leave
   * flags unchanged.
   */
  private boolean restricted;
  /**
   * Mode bits: 0x800 set-uid, 0x400 set-gid, 0x200 sticky, then owner, group and other
   * read/write/execute triples in the low nine bits; setFlagBit changes only the masked bit, so
   * any other bits are kept.
   */
  private int flags;
  /**
   * A null owner or group is shown as the ownership_none string wrapped in parentheses.
   */
  private ArchiveEntryName owner;
  private ArchiveEntryName group;

  /**
   * No children are created here; building waits for the first measure pass.
   */
  public PermissionEditorView(Context context) {
    super(context);
    this.context = context;
    this.resources = context.getResources();
    this.styler = ThemeBuilder.from(context);
    this.spacing = ViewUtil.spToPx(context, 10);
    setOrientation(LinearLayout.VERTICAL);
  }

  /**
   * Update the octal and string representations of the flags.
   */
  private void updateFlagsLabel() {
    // Callers must make sure the layout exists, because flagsLabel is created in buildLayout.
    this.flagsLabel.setText(FileEntry2.formatMode(getFlags()));
  }

  /**
   * Update the checkboxes, special bit toggles and owner/group labels.
   */
  private void refreshRows() {
    // Before the first build the values stay in the fields and are applied by the refreshRows call
    // at the end of buildLayout.
    if (this.needsLayout) return;
    // Update the checkboxes.
    this.ownerRow.setBits(
      (this.flags & 0x00000100) != 0,
      (this.flags & 0x00000080) != 0,
      (this.flags & 0x00000040) != 0);
    // As with the owner row, each row reads its three bits from the mode; for example mode 0754
    // checks all three owner boxes, group read and execute, and only other read.
    this.groupRow.setBits(
      (this.flags & 0x00000020) != 0,
      (this.flags & 0x00000010) != 0,
      (this.flags & 0x00000008) != 0);
    this.otherRow.setBits(
      (this.flags & 0x00000004) != 0,
      (this.flags & 0x00000002) != 0,
      (this.flags & 0x00000001) != 0);
    // For example, mode 04755 turns on only the set-uid toggle, because 04000 is 0x800.
    this.setUidToggle.setOn((this.flags & 0x00000800) != 0);
    this.setGidToggle.setOn((this.flags & 0x00000400) != 0);
    this.stickyToggle.setOn((this.flags & 0x00000200) != 0);

    // Update the owner and group labels.
    String label;
    // groupName first holds the owner and is then reused for the group; an entry with a null label
    // falls back to its numeric rank, so rank 1000 shows as "1000".
    ArchiveEntryName groupName = this.owner;
    if (groupName == null) {
      label = getContext().getString(Strings.ownership_none);
      label = TextFormat.wrapParentheses(label);
      this.ownerRow.setLabel(label);
    } else {
      label = groupName.label;
      if (label == null) label = String.valueOf(groupName.rank);
      this.ownerRow.setLabel(label);
    }
    groupName = this.group;
    if (groupName == null) {
      label = getContext().getString(Strings.ownership_none);
      label = TextFormat.wrapParentheses(label);
      this.groupRow.setLabel(label);
    } else {
      label = groupName.label;
      if (label == null) label = String.valueOf(groupName.rank);
      this.groupRow.setLabel(label);
    }

    // The mode label is updated last so it matches the bits just applied.
    updateFlagsLabel();
  }

  /**
   * Build the layout.
   */
  private void buildLayout() {
    TableRow tableRow;
    LinearLayout linearLayout;
    // Cleared first, because the refreshRows call at the end would otherwise return without doing
    // anything.
    this.needsLayout = false;

    // Use a TableLayout for column alignment.
    TableLayout tableLayout = this.styler.createHeaderList(ThemeBuilder.Surface.WINDOW);
    // Column 0 holds the row headers; columns 1 to 3 hold the read, write and execute toggles and
    // are the ones that stretch.
    tableLayout.setColumnStretchable(1, true);
    tableLayout.setColumnStretchable(2, true);
    tableLayout.setColumnStretchable(3, true);
    // A rebuild replaces the table built before.
    removeAllViews();
    addView(tableLayout);

    // Create the read, write and execute column headers.
    TextView header;
    tableRow = new TableRow(this.context);
    tableLayout.addView(tableRow);

    // Empty cell above the header column, so the three headings line up over columns 1 to 3.
    header = new TextView(this.context);
    tableRow.addView(header);

    header = new TextView(this.context);
    header.setTextColor(this.lightBackground ? 0xFF000000 : 0xFFFFFFFF);
    header.setText(Strings.header_read);
    TableRow.LayoutParams readHeaderParams = new TableRow.LayoutParams();
    readHeaderParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    readHeaderParams.width = 0;
    header.setLayoutParams(readHeaderParams);
    tableRow.addView(header);

    header = new TextView(this.context);
    header.setTextColor(this.lightBackground ? 0xFF000000 : 0xFFFFFFFF);
    header.setText(Strings.header_write);
    TableRow.LayoutParams writeHeaderParams = new TableRow.LayoutParams();
    writeHeaderParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    writeHeaderParams.width = 0;
    header.setLayoutParams(writeHeaderParams);
    tableRow.addView(header);

    header = new TextView(this.context);
    header.setTextColor(this.lightBackground ? 0xFF000000 : 0xFFFFFFFF);
    header.setText(Strings.header_execute);
    TableRow.LayoutParams executeHeaderParams = new TableRow.LayoutParams();
    executeHeaderParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    executeHeaderParams.width = 0;
    header.setLayoutParams(executeHeaderParams);
    tableRow.addView(header);

    // Create the owner, group and other checkbox rows.
    this.ownerRow = new PermissionRow(PermissionScope.OWNER, 0xFFFFFFFF);
    // The editable state is applied to each component only here, which is why setEditable forces a
    // rebuild.
    this.ownerRow.setEditing(this.editable);
    tableLayout.addView(this.ownerRow);

    this.groupRow = new PermissionRow(PermissionScope.GROUP, 0xCFFFFFFF);
    this.groupRow.setEditing(this.editable);
    tableLayout.addView(this.groupRow);

    this.otherRow = new PermissionRow(PermissionScope.OTHER, 0x9FFFFFFF);
    this.otherRow.setEditing(this.editable);
    tableLayout.addView(this.otherRow);

    // Create a row for the flags label and special bits.
    tableRow = new TableRow(this.context);

    // Flags label.
    linearLayout = new LinearLayout(this.context);
    linearLayout.addView(createLabel(Strings.label_mode));
    linearLayout.setPadding(0, 0, spacing, 0);

    this.flagsLabel = new TextView(this.context);
    this.flagsLabel.setTextColor(this.lightBackground ? 0xFF0000FF : 0xFFFFFF00);
    this.flagsLabel.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
    linearLayout.addView(this.flagsLabel);

    TableRow.LayoutParams flagsRowParams = new TableRow.LayoutParams();
    flagsRowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
    linearLayout.setLayoutParams(flagsRowParams);
    tableRow.addView(linearLayout);

    // Special bit toggles.
    linearLayout = new LinearLayout(this.context);
    linearLayout.setPadding(0, spacing / 2, 0, spacing / 2);
    linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
    TableRow.LayoutParams specialParams = new TableRow.LayoutParams();
    // Spanning three columns puts the special-bit toggles under the read, write and execute
    // columns, with the mode label in column 0.
    specialParams.span = 3;
    linearLayout.setLayoutParams(specialParams);
    tableRow.addView(linearLayout);

    // Each toggle gets the mode bit it flips, matching the masks refreshRows reads back.
    this.setUidToggle = new SpecialBitToggle(0x00000800, Strings.label_setuid);
    this.setUidToggle.setEditing(this.editable);
    linearLayout.addView(this.setUidToggle);

    this.setGidToggle = new SpecialBitToggle(0x00000400, Strings.label_setgid);
    this.setGidToggle.setEditing(this.editable);
    linearLayout.addView(this.setGidToggle);

    this.stickyToggle = new SpecialBitToggle(0x00000200, Strings.label_sticky);
    this.stickyToggle.setEditing(this.editable);
    linearLayout.addView(this.stickyToggle);

    tableLayout.addView(tableRow);

    // Fills the new widgets from the stored flags, owner and group.
    refreshRows();
  }

  /**
   * Builds a small 8sp caption whose color depends on the background setting.
   */
  private TextView createLabel(int labelId) {
    TextView label = new TextView(this.context);
    label.setText(labelId);
    label.setPadding(0, 0, this.spacing / 3, 0);
    label.setTextColor(this.lightBackground ? 0xFF444444 : 0xFFCCCCCC);
    label.setTextSize(8);
    return label;
  }

  /**
   * Sets or clears only the bits in mask; for example flags 0644 with mask 0x40 set gives 0744.
   */
  private void setFlagBit(int mask, boolean set) {
    this.flags = (set ? (this.flags | mask) : (this.flags & ~mask));
  }

  /**
   * Includes any bits changed through the toggles since the last setFlags.
   */
  public int getFlags() { return this.flags; }

  public ArchiveEntryName getGroup() { return this.group; }

  public ArchiveEntryName getOwner() { return this.owner; }

  /**
   * restricted is stored before the setters run; each setter calls refreshRows, which does nothing
   * before the first build.
   */
  public void bind(SpecialNode node) {
    this.restricted = node.isReadOnly();
    setOwner(node.getOwner());
    setGroup(node.getGroup());
    setFlags(node.getMode());
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Building here ensures the children exist before the superclass measures them.
    if (this.needsLayout) buildLayout();
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * requestLayout leads to onMeasure, which then rebuilds the tree with the new colors.
   */
  public void setBackgroundLight(boolean lightBackground) {
    this.lightBackground = lightBackground;
    this.needsLayout = true;
    requestLayout();
  }

  /**
   * Only marks the tree for rebuilding; the change appears on the next measure pass.
   */
  public void setEditable(boolean editable) {
    this.editable = editable;
    this.needsLayout = true;
  }

  /**
   * Replaces the whole mode, including any edits made through the toggles.
   */
  public void setFlags(int flags) {
    this.flags = flags;
    refreshRows();
  }

  public void setGroup(ArchiveEntryName group) {
    this.group = group;
    refreshRows();
  }

  /**
   * The listener receives true for a tap on the group header and false for a tap on the owner
   * header.
   */
  public void setOnOwnershipEditRequestListener(OwnershipEditListener listener) {
    this.ownershipListener = listener;
  }

  public void setOwner(ArchiveEntryName owner) {
    this.owner = owner;
    refreshRows();
  }

  /**
   * The category of permissions to display and manage.
   */
  private enum PermissionScope {
    GROUP(3, Strings.label_group),
    OWNER(6, Strings.label_owner),
    OTHER(0, 0);

    private final int shift;
    private final int labelResId;

    PermissionScope(int shift, int labelResId) {
      this.shift = shift;
      this.labelResId = labelResId;
    }

    /**
     * Get the "readable" bit for this scope.
     */
    private int readMask() {
      // For example OWNER gives 4 << 6 = 0x100, GROUP gives 0x20 and OTHER gives 0x4.
      return (1 << 2) << this.shift;
    }

    /**
     * Get the "writable" bit for this scope.
     */
    private int writeMask() {
      // For example OWNER gives 2 << 6 = 0x80.
      return (1 << 1) << this.shift;
    }

    /**
     * Get the "executable" bit for this scope.
     */
    private int executeMask() {
      // For example OWNER gives 1 << 6 = 0x40.
      return (1 << 0) << this.shift;
    }
  }

  /**
   * Component comprised of the {@link BitToggle}s the select permission sets.
   */
  private class PermissionRow extends TableRow {
    private final IdentityRow header;
    private final BitToggle readBit;
    private final BitToggle writeBit;
    private final BitToggle executeBit;

    public PermissionRow(PermissionScope scope, int onColor) {
      super(PermissionEditorView.this.context);

      // The left flex-child.
      this.header = new IdentityRow(scope);
      TableRow.LayoutParams headerParams = ViewUtil.tableRowLayoutParamsWeighted(true, false, 3);
      headerParams.rightMargin = spacing / 2;
      headerParams.bottomMargin = spacing / 5;
      this.header.setLayoutParams(headerParams);
      addView(this.header);

      // The three right fixed-size check-boxes.
      this.readBit = new BitToggle(scope.readMask(), resources.getColor(ColorIds.permission_read) & onColor);
      TableRow.LayoutParams readParams = new TableRow.LayoutParams();
      // Horizontal margin is one twelfth of the theme's base size on each side.
      readParams.leftMargin = readParams.rightMargin = styler.baseSize / 12;
      this.readBit.setLayoutParams(readParams);
      addView(this.readBit);

      this.writeBit = new BitToggle(scope.writeMask(), resources.getColor(ColorIds.permission_write) & onColor);
      TableRow.LayoutParams writeParams = new TableRow.LayoutParams();
      writeParams.leftMargin = writeParams.rightMargin = styler.baseSize / 12;
      this.writeBit.setLayoutParams(writeParams);
      addView(this.writeBit);

      this.executeBit = new BitToggle(scope.executeMask(), resources.getColor(ColorIds.permission_execute) & onColor);
      TableRow.LayoutParams executeParams = new TableRow.LayoutParams();
      executeParams.leftMargin = executeParams.rightMargin = styler.baseSize / 12;
      this.executeBit.setLayoutParams(executeParams);
      addView(this.executeBit);
    }

    /**
     * The header becomes tappable only while editing, so owner and group edits can be requested
     * only in editable mode.
     */
    private void setEditing(boolean editable) {
      this.readBit.setEditing(editable);
      this.writeBit.setEditing(editable);
      this.executeBit.setEditing(editable);
      this.header.setActive(editable);
    }

    public void setLabel(String label) {
      this.header.setLabel(label);
    }

    /**
     * Changes only what is displayed; flags is not touched, unlike a click through toggle.
     */
    public void setBits(boolean read, boolean write, boolean execute) {
      this.readBit.setChecked(read);
      this.writeBit.setChecked(write);
      this.executeBit.setChecked(execute);
    }
  }

  /**
   * Component encapsulating the "owner", "group" or "other" header row.
   */
  private class IdentityRow extends FrameLayout {
    private final TextView label;
    private final PermissionScope scope;
    /**
     * Reports whether the group header was tapped; nothing happens while the header is inactive or
     * no listener is set.
     */
    private final View.OnClickListener clickListener = view -> {
      if (this.enabled && ownershipListener != null) {
        ownershipListener.onEditRequested(IdentityRow.this.scope == PermissionScope.GROUP);
      }
    };
    /**
     * Starts false, so an early setActive(false) returns without changing anything.
     */
    private boolean enabled;

    @SuppressLint("RtlHardcoded")
    private IdentityRow(PermissionScope scope) {
      super(PermissionEditorView.this.context);
      setOrientation(LinearLayout.VERTICAL);

      // Wrapper provides space between the checkboxes and the tappable area.
      this.scope = scope;
      LinearLayout wrapper = new LinearLayout(PermissionEditorView.this.context);
      wrapper.setOrientation(LinearLayout.HORIZONTAL);
      FrameLayout.LayoutParams wrapperLayoutParams = ViewUtil.frameLayoutParams(false, false);
      wrapperLayoutParams.rightMargin = spacing / 2;
      wrapperLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
      wrapper.setLayoutParams(wrapperLayoutParams);
      addView(wrapper);

      // The category-label combination.
      switch (scope) {
        case OWNER:
        case GROUP:
          // The "owner"/"group" label.
          wrapper.addView(createLabel(scope.labelResId));
          break;
        default:
          break;
      }

      // The label itself.
      this.label = new TextView(PermissionEditorView.this.context);
      this.label.setTextColor(PermissionEditorView.this.lightBackground ? 0xFF000000 : 0xFFFFFFFF);
      if (scope == PermissionScope.OTHER) {
        this.label.setText(Strings.label_others);
      }
      wrapper.addView(this.label);
    }

    /**
     * Returns early when the state is unchanged, so repeated calls do not reset the background.
     */
    private void setActive(boolean active) {
      if (this.enabled == active) return;
      this.enabled = active;
      if (!active) {
        // The click listener also checks enabled, so an inactive header ignores taps.
        setClickable(false);
      }
      switch (this.scope) {
        case OWNER:
        case GROUP:
          setOnClickListener(this.clickListener);
          setFocusable(active);
          if (active) {
            setBackground(styler.createBackground(ThemeBuilder.Surface.WINDOW, ThemeBuilder.BackgroundStyle.DEFAULT));
          } else {
            setBackgroundResource(0);
          }
          break;
        default:
          setFocusable(false);
          setBackgroundResource(0);
          break;

      }
      // The minimum height grows to five spacing units while active and drops back to zero
      // otherwise.
      setMinimumHeight(active ? spacing * 5 : 0);
    }

    private void setLabel(String name) {
      this.label.setText(name);
    }
  }

  /**
   * A checkbox for the clear/set state of one bit in the permission mode.
   */
  private class BitToggle extends TextView {
    private final int onColor;
    private final View.OnClickListener clickListener = view -> handleClick(view);
    private final int bit;
    private boolean checked = false;
    private boolean enabled = false;

    private BitToggle(int bit, int onColor) {
      super(PermissionEditorView.this.context);
      this.onColor = onColor;
      this.bit = bit;
      setGravity(Gravity.CENTER);
      setEditing(false);
      setText("-");
    }

    /**
     * restricted is checked first, so a read-only node shows the error toast and keeps its flags;
     * otherwise the bit is flipped, written into flags, and the mode label is refreshed.
     */
    private void toggle() {
      if (PermissionEditorView.this.restricted) {
        ToastUtil.showToastResource(PermissionEditorView.this.context, Strings.error_restricted);
      } else if (this.enabled) {
        setChecked(!this.checked);
        setFlagBit(this.bit, this.checked);
        updateFlagsLabel();
      }
    }

    private void handleClick(View view) {
      toggle();
    }

    /**
     * Changes only the appearance; callers that want the mode updated must also call setFlagBit.
     */
    private void setChecked(boolean checked) {
      this.checked = checked;
      int color = checked ? this.onColor : 0xAFCFCFCF;
      setBackground(PermissionEditorView.this.styler.createStateBackground(color));
      setText(checked ? "\u2713" : "-");
      setTextColor(checked ? 0xFFFFFFFF : 0x7FFFFFFF);
    }

    /**
     * The click listener is attached only while editable; the minimum size is five spacing units
     * square when editable and three wide otherwise.
     */
    private void setEditing(boolean editable) {
      if (this.enabled == editable) return;
      this.enabled = editable;
      setFocusable(editable);
      setOnClickListener(editable ? this.clickListener : null);
      if (!editable) {
        setClickable(false);
      }
      setMinimumHeight(editable ? spacing * 5 : 0);
      setMinimumWidth(editable ? spacing * 5 : spacing * 3);
    }
  }

  /**
   * A checkbox for one of the set-uid/set-gid/sticky bits.
   */
  private class SpecialBitToggle extends LinearLayout {
    private final View.OnClickListener clickListener = view -> handleClick(view);
    private final int bit;
    private final TextView label;
    private boolean on;
    private boolean editable;
    /**
     * The label's original paint flags, captured at construction and restored whenever the toggle
     * is turned on.
     */
    private final int paintFlags;

    private SpecialBitToggle(int bit, int labelId) {
      super(PermissionEditorView.this.context);
      this.bit = bit;
      this.label = new TextView(PermissionEditorView.this.context);
      this.paintFlags = this.label.getPaintFlags();
      this.label.setPadding(spacing / 2, spacing / 4, spacing / 2, spacing / 4);
      this.label.setText(labelId);
      this.label.setGravity(Gravity.CENTER);
      this.label.setLayoutParams(ViewUtil.linearLayoutParams(false, false));
      addView(this.label);
      setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, false, 1));
    }

    /**
     * Same order as BitToggle.toggle: a read-only node shows the toast first, otherwise the bit is
     * flipped only while editable.
     */
    private void toggle() {
      if (PermissionEditorView.this.restricted) {
        ToastUtil.showToastResource(PermissionEditorView.this.context, Strings.error_restricted);
      } else if (this.editable) {
        setOn(!this.on);
        setFlagBit(this.bit, this.on);
        updateFlagsLabel();
      }
    }

    private void handleClick(View view) {
      toggle();
    }

    /**
     * On uses a state background in the special permission color; off uses a transparent
     * background that shows a faint fill only when focused.
     */
    private void setOn(boolean on) {
      this.on = on;
      if (on) {
        this.label.setTextColor(0xFFFFFFFF);
        this.label.setBackground(styler.createStateBackground(resources.getColor(ColorIds.permission_special)));
        this.label.setPaintFlags(this.paintFlags);
      } else {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(0x3FAFAFAF));
        stateListDrawable.addState(new int[] {}, new ColorDrawable(0x00000000));
        this.label.setBackground(stateListDrawable);
        this.label.setTextColor(0xFF7F7F7F);
      }
      // Padding is set again because setBackground can replace the view's padding with the
      // drawable's padding.
      this.label.setPadding(spacing / 2, spacing / 4, spacing / 2, spacing / 4);
    }

    /**
     * The click listener and focus are set on the inner label, which is the view that receives
     * taps.
     */
    private void setEditing(boolean editable) {
      if (this.editable == editable) return;
      this.editable = editable;

      this.label.setFocusable(editable);
      this.label.setOnClickListener(this.clickListener);
      if (!editable) {
        setClickable(false);
      }

      this.editable = editable;
      this.label.setMinimumHeight(editable ? spacing * 5 : 0);
    }
  }

  /**
   * Receives true when the group header was tapped and false for the owner header.
   */
  public interface OwnershipEditListener {
    void onEditRequested(boolean editingGroup);
  }
}
