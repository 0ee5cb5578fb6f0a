/*
 * Shows a modal dialog that lists the conflicts found by a ConflictScan and reports one chosen
 * Resolution to a caller-supplied listener. The static show3 entry builds the dialog. The
 * constructor derives the default resolution and the radio options from the scan's sameFile,
 * overwrite and mediaSupported flags, then fills the grid through a CellRenderer that builds and
 * binds one card per conflict. The radio buttons' shared listener records the checked option in
 * selectedResolution, and the first menu action hands that value to the listener.
 */
package app.ui.dialog2;

import android.content.Context;
import android.content.res.Resources;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.card.FlowLayout;
import app.card.IconTextCard;
import app.preview.ItemIconResolver;
import app.res.Strings;
import app.text.TextFormat;
import app.transfer.ConflictScan;
import app.ui.layout.ThemeBuilder;
import app.ui.util.RadioGroupUtil;
import app.ui.util.ViewUtil;

import node.BaseNode;
import node.Described;
import node.FileNode;

import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.maui.ui.dataview.CellRenderer;
import nextapp.maui.ui.dataview.CellView;
import nextapp.maui.ui.dataview.DataGridView;

import java.util.ArrayList;
import java.util.List;

public class ConflictDialog extends ActionBarDialog {
    /**
     * Each constant carries a string resource id that serves as both its radio button's label and
     * its view id.
     */
    public enum Resolution {
        OVERWRITE(Strings.Z0),
        SKIP(Strings.D1),
        RENAME(Strings.k1);

        private final int stringId;

        Resolution(int id) {
            this.stringId = id;
        }
    }

    public interface ResolutionListener {
        void onResolution(Resolution resolution);
    }

    private final Context context;

    private final DataGridView<ConflictScan.Conflict> listView;

    /**
     * Set in the constructor and changed only by checkedListener when a button becomes checked.
     */
    private Resolution selectedResolution;

    private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking events are ignored, so the value always follows the most recently checked
            // button.
            if (isChecked) {
                selectedResolution = (Resolution) buttonView.getTag();
                RadioGroupUtil.checkExclusively(buttonView);
            }
        }
    };

    private RadioButton createRadioButton(Resolution forResolution) {
        RadioButton result = new RadioButton(context);
        result.setId(forResolution.stringId);
        result.setText(forResolution.stringId);
        result.setTag(forResolution);
        // The checked state is set before the listener is attached, so marking the default button
        // does not fire checkedListener.
        result.setChecked(selectedResolution == forResolution);
        result.setOnCheckedChangeListener(checkedListener);
        return result;
    }

    /**
     * Builds "title size, date" for a file and "title date" for any other node; with a null title
     * the leading word and space are left out.
     */
    private CharSequence createDescription(String title, BaseNode node) {
        StringBuilder sb = new StringBuilder();
        if (title != null) {
            sb.append(title);
            sb.append(' ');
        }

        if (node instanceof FileNode) {
            FileNode fileNode = (FileNode) node;
            long length = fileNode.getSize();
            // A size of -1 is shown as a parenthesized resource string instead of a formatted
            // size.
            if (length == -1) {
                sb.append(TextFormat.wrapParentheses(context.getString(Strings.Eg)));
            } else {
                sb.append(TextFormat.formatSize(length, true));
            }
            sb.append(", ");
        }
        sb.append(TextFormat.formatDateTime(context, node.getLastModified()));
        return sb;
    }

    private void populateList(final ConflictScan scan) {
        // Copied into a local list so getCount and bindCell index the same snapshot.
        final List<ConflictScan.Conflict> conflicts = new ArrayList<>(scan.getConflicts());
        listView.setRenderer(new CellRenderer<ConflictScan.Conflict>() {
            @Override
            public void clear() {
            }

            @Override
            public CellView<ConflictScan.Conflict> getCellView() {
                CellView<ConflictScan.Conflict> cellView = new CellView<>(context);
                // The card is only created and styled here; bindCell fills its text and icon each
                // time a cell is reused.
                IconTextCard iconTextCard = ui.createCard(ThemeBuilder.Surface.WINDOW);
                iconTextCard.setDuplicateParentStateEnabled(true);
                iconTextCard.setLine1Color(ui.light ? 0xff7F5F3F : 0xffFFCFAF);
                iconTextCard.setLine2Color(ui.light ? 0xff7F7F3F : 0xffFFFFAF);
                cellView.setContentView(iconTextCard);
                return cellView;
            }

            @Override
            public int getCount() {
                return conflicts.size();
            }

            @Override
            public void bindCell(int i, CellView<ConflictScan.Conflict> cellView) {
                ConflictScan.Conflict conflict = conflicts.get(i);
                IconTextCard card = (IconTextCard) cellView.getInstalledContentView();
                // Nodes implementing Described show their description as the title; other nodes
                // show their name.
                card.setTitle(conflict.source instanceof Described ? ((Described) conflict.source).getDescription() : conflict.source.getName());
                Resources res = getContext().getResources();
                card.setIcon(ItemIcons.getIcon(res, ItemIconResolver.getIconName(conflict.source)));
                if (scan.sameFile) {
                    card.setLine1Text(createDescription(null, conflict.source));
                } else {
                    card.setLine1Text(createDescription(context.getString(Strings.g4), conflict.target));
                    card.setLine2Text(createDescription(context.getString(Strings.f4), conflict.source));
                }
            }
        });
    }

    private ConflictDialog(Context context, ConflictScan scan, final ResolutionListener listener) {
        super(context, DialogType.DEFAULT_MODAL);
        this.context = context;
        final boolean showOptions = !(scan.sameFile);

        // Moving a file onto itself is only handled when overwrite is set, so that combination is
        // rejected before any view is built.
        if (scan.sameFile && !scan.overwrite) {
            throw new IllegalStateException("Internal error, attempt to resolve conflict when moving file on top of itself.");
        }

        // Example: sameFile false and overwrite true gives RENAME, which matches the one button
        // always added in that branch.
        if (scan.sameFile) {
            selectedResolution = Resolution.RENAME;
        } else if (!scan.overwrite) {
            selectedResolution = Resolution.OVERWRITE;
        } else {
            selectedResolution = Resolution.RENAME;
        }

        FlowLayout flowLayout;
        // With sameFile there are no options, so flowLayout stays null and is never added because
        // showOptions is false.
        if (scan.sameFile) {
            setHeader(Strings.i4);
            setDescription(Strings.d4);
            flowLayout = null;
        } else {
            setHeader(Strings.h4);
            setDescription(scan.overwrite ? Strings.c4 : Strings.e4);
            flowLayout = new FlowLayout(context);
            flowLayout.setChildSpacing(ui.spacing);
            // When mediaSupported is set, RENAME is the only button, so the default is the only
            // choice.
            if (scan.overwrite) {
                // Overwrite and skip are only offered when media support is off.
                if (!scan.mediaSupported) {
                    flowLayout.addView(createRadioButton(Resolution.OVERWRITE));
                    flowLayout.addView(createRadioButton(Resolution.SKIP));
                }
                flowLayout.addView(createRadioButton(Resolution.RENAME));
            } else {
                flowLayout.addView(createRadioButton(Resolution.OVERWRITE));
            }
        }

        ConfigurableActionMenuModel model = new ConfigurableActionMenuModel(context) {
            @Override
            protected void performSecondAction() {
                dismiss();
            }

            @Override
            protected void performFirstAction() {
                // The first action reports the current choice and closes the dialog; the second
                // closes it without calling the listener.
                if (selectedResolution != null) {
                    listener.onResolution(selectedResolution);
                    dismiss();
                }
            }
        };
        setMenuModel(model);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = ui.spacing;
        content.setPadding(pad, pad, pad, pad);
        setContentLayout(content);

        // listView must exist before populateList runs, since populateList installs its renderer
        // on it.
        listView = ui.createDataView();
        listView.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        listView.setCellSpacing(ui.strokeWidth);
        content.addView(listView);

        if (showOptions) {
            content.addView(flowLayout);
        }

        populateList(scan);
    }

    /**
     * The constructor is private, so this is the only way to open the dialog.
     */
    public static void show3(Context context, ConflictScan scan, ResolutionListener listener) {
        new ConflictDialog(context, scan, listener).show();
    }
}
