/*
 * Shows a dialog for creating a link in a shell directory that points to a chosen source path. The
 * user picks a source path and a target folder, edits the link name, and can ask for a relative
 * link. On confirm, createLink runs on an InteractiveTaskThread. It checks the inputs, resolves
 * the target folder to a ShellDirectory, works out the link text, and creates the node. All
 * results go back through the handler to the dialog's thread. Success dismisses the dialog and
 * notifies the LinkCallback; a failure shows a message and leaves the dialog open.
 */
package nextapp.fx.ui.dircontent;

import android.content.Context;
import android.os.Handler;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.error.ArchiveException;
import app.error.FilePath;
import app.mime.PathUtils;
import app.res.Strings;
import app.scan.FilePathUtil;
import app.task.CancelException;
import app.ui.layout.ThemeBuilder;
import interaction.InteractiveTaskThread;
import node.BaseNode;
import node.ContainerNode;

import dialogs.PathButton;

import nextapp.fx.dirimpl.shell.ShellCatalog;
import nextapp.fx.dirimpl.shell.ShellDirectory;
import nextapp.fx.dirimpl.shell.ShellNode;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.MessageUtil;

/**
 * A dialog for creating shortcuts (links) to files and folders.
 * 
 */
class CreateLinkDialog extends ActionBarDialog {
    /**
     * Receives the newly created link node, delivered through the handler only after the dialog
     * has been dismissed.
     */
    interface LinkCallback {
        void onResult(BaseNode node);
    }

    private final LinkCallback listener;

    private final CheckBox relativeCheckBox;
    /**
     * Uses the no-argument Handler, so it is bound to the thread that constructs the dialog;
     * createLink posts every outcome through it from the worker thread.
     */
    private final Handler handler;

    private final PathButton sourceChooser;
    private final PathButton targetChooser;
    
    private final EditText nameField;
    
    private CreateLinkDialog(Context context, BaseNode node, LinkCallback listener) {
        super(context, ActionBarDialog.DialogType.DEFAULT);

        this.listener = listener;
        handler = new Handler();
        
        // Roots both choosers at the shell catalog's "/" path, so source and target are browsed
        // from the shell root.
        FilePath baseShellPath = ShellCatalog.createPath("/");
        
        setHeader(Strings.create_link_header);
        LinearLayout mainLayout = getDefaultContentLayout();

        // Source components
        mainLayout.addView(ui.createTextView(ThemeBuilder.TextStyle.WINDOW_PROMPT, Strings.create_link_source));
        sourceChooser = new PathButton(context);
        sourceChooser.setBasePath(baseShellPath);
        sourceChooser.setPath(node.getPath());
        sourceChooser.setChooserTitle(Strings.create_link_source);
        mainLayout.addView(sourceChooser);
        
        // Target/dest components
        mainLayout.addView(ui.createTextView(ThemeBuilder.TextStyle.WINDOW_PROMPT, Strings.create_link_target));
        targetChooser = new PathButton(context);
        targetChooser.setBasePath(baseShellPath);
        targetChooser.setFolderSelect(true);
        targetChooser.setChooserTitle(Strings.create_link_target);
        // Defaults the target to the folder that contains the source node, so an unchanged dialog
        // creates the link beside its source.
        targetChooser.setPath(node.getPath().getParent());
        mainLayout.addView(targetChooser);
        
        // Name field components
        mainLayout.addView(ui.createTextView(ThemeBuilder.TextStyle.WINDOW_PROMPT, Strings.create_link_name));
        nameField = ui.createBorderedEditText(ThemeBuilder.Surface.WINDOW);
        // Pre-fills the name with PathUtils.nextCopyName of the source name, passing 99 as given.
        nameField.setText(PathUtils.nextCopyName(node.getName(), 99));
        mainLayout.addView(nameField);

        // Options
        relativeCheckBox = ui.createCheckBoxFromResource(ThemeBuilder.Surface.WINDOW, Strings.create_link_relative);
        mainLayout.addView(relativeCheckBox);
        
        // Menu model and handling
        ActionBarDialog.ConfigurableActionMenuModel menuModel = new ActionBarDialog.ConfigurableActionMenuModel(context) {
            @Override
            public void performSecondAction() {
                CreateLinkDialog.this.cancel();
            }

            @Override
            public void performFirstAction() {
                onConfirm();
            }
        };
        setMenuModel(menuModel);        
    }

    /**
     * Reads the checkbox here, on the dialog's thread, and hands the plain boolean to the worker.
     * The dialog stays open while the task runs.
     */
    private void onConfirm() {
        final Context context = getContext();
        final boolean relative = relativeCheckBox.isChecked();
        InteractiveTaskThread task = new InteractiveTaskThread(getContext(), getClass(), Strings.create_link_task, () -> createLink(context, relative));
        task.start();
    }
    
    /**
     * Builds a link text relative to the link's own full path. For example, source [x, y, s1] and
     * target [x, y, d1, name] share i = 2 leading elements. That gives one "../" for d1 followed
     * by "s1", which results in "../s1".
     */
    private static String relativePath(FilePath source, FilePath target) {
        int lcvc = Math.min(source.size(), target.size());
        int i = 0;
        while (i < lcvc && source.getElement(i).equals(target.getElement(i))) {
            i++;
        }
        // Fewer than two shared leading elements falls back to the absolute root path of the
        // source.
        if (i <= 1) {
            return ShellNode.toRootPath(source);
        }
        
        StringBuilder sb = new StringBuilder();

        // Stops at size() - 1 because the target's last element is the link's own name, not a
        // folder to climb out of.
        for (int j = i; j < target.size() - 1; j++) {
            sb.append("../");
        }
        
        for (int j = i; j < source.size(); j++) {
            if (j > i) {
                sb.append('/');
            }
            sb.append(source.getElement(j));
        }
        
        return sb.toString();
    }
    
    private void onLinkCreated(BaseNode linkNode) {
        dismiss();
        if (listener != null) {
            listener.onResult(linkNode);
        }
    }
    
    private static void showErrorMessage(Context context, ArchiveException e) {
        MessageUtil.showErrorText(context, e.describe(context));
    }
    
    private static void showMessage(Context context, int messageResourceId) {
        MessageUtil.showErrorResource(context, messageResourceId);
    }
    
    /**
     * Runs on the task thread, so it must not touch views beyond reading them. Each result is
     * posted to the handler instead.
     */
    private void createLink(final Context context, boolean relative) {
        int error = 0;
        try {
            FilePath sourcePath = sourceChooser.getPath();
            if (sourcePath == null) {
                error = Strings.create_link_error_no_source;
                return;
            }
            FilePath targetPath = targetChooser.getPath();
            if (targetPath == null) {
                error = Strings.create_link_error_no_target;
                return;
            }
            
            String name = String.valueOf(nameField.getText());
            if (name.trim().length() == 0) {
                error = Strings.create_link_error_no_name;
                return;
            }
            
            // The link can only be created through ShellDirectory.createNode. Any other container
            // type is reported as an internal error.
            ContainerNode parentDirectory = FilePathUtil.findDirectory(targetPath);
            if (!(parentDirectory instanceof ShellDirectory)) {
                throw ArchiveException.internalError(null);
            }
            
            ShellDirectory shellDirectory = (ShellDirectory) parentDirectory;
            // Refuses to overwrite: an existing entry with the same name raises an "exists" error,
            // which is then shown to the user.
            if (!shellDirectory.isNameFree(context, name)) {
                throw ArchiveException.exists(null, name);
            }
            
            String linkSpec;
            if (relative) {
                // Appends the link name to the target folder so the relative path is computed from
                // the link's own location.
                FilePath relativeSource = new FilePath(targetPath, name);
                linkSpec = relativePath(sourcePath, relativeSource);
            } else {
                linkSpec = ShellNode.toRootPath(sourcePath);
            }

            BaseNode linkNode = shellDirectory.createNode(context, linkSpec, name);
            handler.post(() -> onLinkCreated(linkNode));
        } catch (CancelException e) {
            return;
        } catch (ArchiveException e) {
            handler.post(() -> showErrorMessage(context, e));
            return;
        } finally {
            // The validation branches set error before returning, so this finally block is what
            // posts their message. An ArchiveException leaves error at 0 and shows only its own
            // description.
            if (error != 0) {
                final int finalError = error;
                handler.post(() -> showMessage(context, finalError));
            }
        }
    }
    
    /**
     * The only way to open the dialog, since the constructor is private.
     */
    public static void showDialog(Context context, ShellNode sourceNode, LinkCallback listener) {
        CreateLinkDialog dialog = new CreateLinkDialog(context, sourceNode, listener);
        dialog.show();
    }
}
