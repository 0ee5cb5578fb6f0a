/*
 * Shows a diagnostic table about root and shell access: whether root is granted, which shell
 * binary path is used and whether it exists, a shell-access test result, and how many entries
 * listing "/" and "/data" through a root shell returns. onCreate builds the scrolling layout with
 * a back item and title, then starts a plain Thread running runDiagnostics. That thread fills the
 * instance fields and then posts updateDisplay to the handler, so the fields are written before
 * the post and read after it on the handler's thread. Any value not measured keeps its default and
 * its row is left out.
 */
package nextapp.fx.ui.root;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.card.DataTable;
import app.core2.RootAccess;
import app.device.FileCommands;
import app.device.InteractiveShell;
import app.device.ShellException;
import app.device.ShellType;
import app.device.ShellUtils;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;
import items.BasicItem;
import items.ClickableItem;
import items.Section;
import app.res.Strings;
import app.shell2.ShellSession;

import java.io.File;
import java.io.IOException;

import nextapp.fx.ui.activitysupport.ContentActivity;
import nextapp.fx.ui.activitysupport.TitleItem;
import nextapp.fx.ui.res.ActionIcons;

public class RootDiagnosticActivity extends ContentActivity {
    /**
     * These fields carry results from the diagnostics thread to updateDisplay; each keeps its
     * initial value when the step that sets it is never reached.
     */
    private boolean shellPathExists = false;
    private boolean rooted = false;
    private String shellPath = null;

    private FileCommands.TestResult testResult;

    /**
     * -1 marks a listing that did not finish, since a finished listing cannot have a negative
     * length.
     */
    private int rootEntryCount = -1, dataEntryCount = -1;
    /**
     * Holds the first failure seen; a later error from closing the shell does not replace it.
     */
    private Exception error;

    private DataTable table;

    private void onNavigateBack(ClickableItem clickableItem) {
        finish();
    }

    /**
     * Runs off the main thread, so it can block on root checks and shell commands. The steps run
     * in order and the first exception skips the rest: for example, if listing "/" fails, both
     * counts stay -1 while the path and test result still show.
     */
    private void runDiagnostics() {
        rooted = RootAccess.checkRoot(this);
        InteractiveShell shell = null;
        try {
            // A path from settings wins; otherwise ShellUtils supplies one. If both give null, new
            // File(null) throws a NullPointerException, which is caught as a RuntimeException and
            // leaves shellPath null for the display.
            shellPath = settings.getBusyboxPath();
            if (shellPath == null) {
                shellPath = ShellUtils.getBusyboxPath(this);
            }
            shellPathExists = new File(shellPath).exists();
            testResult = FileCommands.testShellAccess();
            shell = new ShellSession(this, ShellType.ROOT);
            rootEntryCount = FileCommands.listFiles(shell, "/").length;
            dataEntryCount = FileCommands.listFiles(shell, "/data").length;
        } catch (ShellException | RuntimeException | IOException ex) {
            error = ex;
        } finally {
            // shell is still null when a step failed before the session was opened, so there is
            // nothing to close.
            if (shell != null) {
                try {
                    shell.close3();
                } catch (IOException ex) {
                    if (error == null) {
                        error = ex;
                    }
                }
            }
        }

        // Posting keeps all table changes on the handler's thread and after every field has been
        // set.
        handler.post(this::updateDisplay);
    }

    private void updateDisplay() {
        // Clearing first lets the table be rebuilt from the current fields without duplicate rows.
        table.removeAllViews();

        table.addLabeledTextRow(Strings.rootStatusLabel, rooted ? Strings.rootEnabledValue : Strings.rootDisabledValue);
        table.addLabeledTextRow(Strings.rootPathLabel, shellPath == null ? getString(Strings.unknownValue) : shellPath);
        // With no path known, this row shows unknown instead of the existence flag, which would
        // still be false.
        table.addLabeledTextRow(Strings.rootFoundLabel, shellPath == null ? Strings.unknownValue : shellPathExists ? Strings.rootEnabledValue : Strings.rootDisabledValue);

        if (testResult != null) {
            table.addLabeledTextRow(Strings.testResultLabel, String.valueOf(testResult));
        }

        if (rootEntryCount != -1) {
            table.addLabeledTextRow(Strings.rootEntriesLabel, String.valueOf(rootEntryCount));
        }

        if (dataEntryCount != -1) {
            table.addLabeledTextRow(Strings.dataEntriesLabel, String.valueOf(dataEntryCount));
        }

        // The error's string form goes into the table and the full throwable is logged at debug
        // level.
        if (error != null) {
            table.addLabeledTextRow(Strings.errorLabel, String.valueOf(error));
            Log.d("nextapp.fx", "Root Diagnostic Error", error);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();
        int p10 = ViewUtil.spToPx(this, 10);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setClipToPadding(false);
        setInsetView(scrollView);

        LinearLayout scrollLinearLayout = new LinearLayout(this);
        scrollLinearLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(scrollLinearLayout);

        Section section = new Section();
        section.addItem(new BasicItem(null,
                ActionIcons.getIconAlt(resources, "action_arrow_left", lifecycle.actionBarLight),
                this::onNavigateBack));
        section.addItem(new TitleItem(resources.getString(Strings.rootDiagnosticTitle)));

        mainView.setModel(section);

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollLinearLayout.addView(contentLayout);

        // table is assigned before the diagnostics thread starts, so updateDisplay never finds it
        // null.
        table = lifecycle.createHeaderList(ThemeBuilder.Surface.WINDOW);
        LinearLayout.LayoutParams tableLayoutParams = ViewUtil.linearLayoutParams(true, false);
        tableLayoutParams.topMargin = p10;
        table.setLayoutParams(tableLayoutParams);
        contentLayout.addView(table);

        showView(scrollView);

        // Each call of onCreate starts a fresh thread; its results return only through the
        // handler.post in runDiagnostics.
        new Thread(this::runDiagnostics).start();
    }

}
