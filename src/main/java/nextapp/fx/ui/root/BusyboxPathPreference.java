/*
 * A preference that persists the busybox binary path as a string, with null standing for the
 * default. Clicking opens a dialog that shows a progress header while a background thread gathers
 * candidates, then posts back to the UI thread to replace the header with a list of choices.
 * Candidates come from the shell's which output, fixed system locations that exist and are
 * readable, and the currently saved value. Picking an entry persists it, refreshes the summary and
 * closes the dialog.
 */
package nextapp.fx.ui.root;

import android.content.Context;
import android.os.Handler;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import app.res.Strings;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import app.device.ShellExec;
import app.device.ShellType;

import app.card.ListItemView;

import app.core3.ObjectUtils;

import app.ui.layout.ThemeBuilder;

import app.ui.util.ViewUtil;

import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.ProgressHeaderView;

public class BusyboxPathPreference extends Preference {
    /**
     * Probed in declaration order, after the which result, so that order sets their position in
     * the list.
     */
    private enum BusyboxLocation {
        SYSTEM_BIN("/system/bin/busybox"),
        SYSTEM_XBIN("/system/xbin/busybox"),
        SYSTEM_SUPERSU("/sbin/supersu/xbin/busybox"),
        SYSTEM_SU_XBIN("/su/xbin/busybox");

        BusyboxLocation(String path) {
            this.path = path;
        }

        private final String path;
    }

    private class PathChooserDialog extends ActionBarDialog {
        /**
         * Written by the search thread and read by populateList only after the handler post that
         * follows the write.
         */
        private String candidates[];
        private final Handler handler;

        private PathChooserDialog() {
            super(BusyboxPathPreference.this.getContext(), DialogType.DEFAULT);
            // Bound to the looper of the constructing thread, which is the one running onClick, so
            // posted work returns to that thread.
            handler = new Handler();
            setHeader(Strings.busyboxPathDialogTitle);

            ProgressHeaderView progressHeaderView = new ProgressHeaderView(getContext());
            progressHeaderView.setStyle(ProgressHeaderView.Style.WINDOW);
            LinearLayout.LayoutParams layoutParams = ViewUtil.linearLayoutParams(false, false);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            progressHeaderView.setLayoutParams(layoutParams);
            getDefaultContentLayout().addView(progressHeaderView);

            // The shell command and file checks run on a separate thread; the UI is updated only
            // through the handler post at the end of searchBinaries.
            new Thread(() -> PathChooserDialog.this.searchBinaries()).start();
        }

        /**
         * Removes the progress header before adding rows. The first row stands for the default and
         * is highlighted when nothing is persisted; each candidate row is highlighted when it
         * equals the saved path.
         */
        private void populateList() {
            LinearLayout contentLayout = getDefaultContentLayout();
            contentLayout.removeAllViews();

            String currentLocation = BusyboxPathPreference.this.getPersistedString(null);

            ListItemView listItemView = ui.createActionIcon(ThemeBuilder.Surface.WINDOW,
                    currentLocation == null ? ThemeBuilder.BackgroundStyle.BLUE : ThemeBuilder.BackgroundStyle.DEFAULT, false);

            listItemView.setTitle(Strings.busyboxPathDefault);
            listItemView.setOnClickListener(v1 -> PathChooserDialog.this.selectDefault(v1));
            listItemView.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, ui.spacing));
            contentLayout.addView(listItemView);

            for (String candidate : candidates) {
                listItemView = ui.createActionIcon(ThemeBuilder.Surface.WINDOW,
                        ObjectUtils.objectsEqual(currentLocation, candidate) ? ThemeBuilder.BackgroundStyle.BLUE : ThemeBuilder.BackgroundStyle.DEFAULT, false);
                listItemView.setTitle(candidate);
                listItemView.setOnClickListener(v -> PathChooserDialog.this.selectPath(candidate, v));
                listItemView.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, ui.spacing));
                contentLayout.addView(listItemView);
            }
        }

        /**
         * Stores null, which updateSummary and populateList both read as the default choice.
         */
        private void selectDefault(View v) {
            BusyboxPathPreference.this.persistString(null);
            updateSummary();
            dismiss();
        }

        private void selectPath(String path, View v) {
            BusyboxPathPreference.this.persistString(path);
            updateSummary();
            dismiss();
        }

        /**
         * The LinkedHashSet keeps first-seen order and drops duplicates. For example, if which
         * prints /system/xbin/busybox, the SYSTEM_XBIN probe adds nothing new and that path stays
         * first.
         */
        private void searchBinaries() {
            Set<String> candidateSet = new LinkedHashSet<>();

            try {
                // A null output (nothing found) adds no candidate.
                CharSequence output = ShellExec.readOutput(ShellType.USER, "which busybox");
                // trim strips the trailing newline from the shell output; empty output adds no
                // candidate.
                String foundPath = output == null ? "" : output.toString().trim();
                if (foundPath.length() > 0) {
                    candidateSet.add(foundPath);
                }
            } catch (IOException e) {
                //Ignore
            }

            for (BusyboxLocation busyboxLocation : BusyboxLocation.values()) {
                File file = new File(busyboxLocation.path);
                if (file.exists() && file.canRead()) {
                    candidateSet.add(busyboxLocation.path);
                }
            }

            // The saved path is added even if it is no longer found, so the current choice stays
            // visible and can be re-selected.
            String persisted = BusyboxPathPreference.this.getPersistedString(null);
            if (persisted != null) {
                candidateSet.add(persisted);
            }

            String candidates[] = new String[candidateSet.size()];
            candidateSet.toArray(candidates);
            this.candidates = candidates;
            // populateList changes views, so it is posted to the handler's thread rather than run
            // here.
            handler.post(() -> PathChooserDialog.this.populateList());
        }
    }

    public BusyboxPathPreference(Context context) {
        this(context, null);
    }

    /**
     * Sets the summary at construction so it reflects any value already persisted.
     */
    public BusyboxPathPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        updateSummary();
    }

    /**
     * Null shows the default label; otherwise the saved path is formatted into the summary text.
     */
    private void updateSummary() {
        String currentValue = getPersistedString(null);
        if (currentValue == null) {
            setSummary(Strings.busyboxPathDefault);
        } else {
            setSummary(getContext().getString(Strings.busyboxPathSelected, currentValue));
        }
    }

    @Override
    protected void onClick() {
        PathChooserDialog pathChooserDialog = new PathChooserDialog();
        pathChooserDialog.show();
    }

    /**
     * Refreshes the summary once the persisted or default value has been applied by the
     * superclass.
     */
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        updateSummary();
    }
}
