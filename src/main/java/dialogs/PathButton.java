/*
 * A single raised button that shows the current path's label and, when clicked, opens either a
 * folder picker or a file chooser, depending on folderSelect. The picker is set up from the stored
 * title, base path and hidden-file option. Its result comes back through onPathPicked, which
 * stores the path, updates the button text and then calls the change listener. Calling setPath
 * directly updates the text but does not call the listener.
 */
package dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.error.FilePath;
import app.res.Strings;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

public class PathButton extends LinearLayout {
    private FilePath basePath;
    private boolean displayHidden;
    private CharSequence editButtonText;
    private CharSequence chooserTitle;
    private boolean folderSelect;
    private FilePath path;
    private OnChangeListener onChangeListener;
    private final String defaultButtonText;
    private final Button editButton;

    public PathButton(final Context context) {
        super(context);

        displayHidden = false;
        folderSelect = false;

        final ThemeBuilder settings = ThemeBuilder.from(context);
        defaultButtonText = context.getString(Strings.action_select_path);
        editButton = settings.createRaisedButton(ThemeBuilder.Surface.WINDOW);
        editButton.setText(defaultButtonText);
        editButton.setSingleLine(true);
        // Ellipsizing at the start keeps the end of a long path label visible.
        editButton.setEllipsize(TextUtils.TruncateAt.START);
        int p = settings.spacing;
        // Vertical padding is half the theme spacing, truncated; for example, spacing 15 gives 7.
        editButton.setPadding(p, (int) (0.5 * p), p, (int) (0.5 * p));
        editButton.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        editButton.setOnClickListener((x) -> onEditClick(x));
        addView(editButton);
    }

    private void showFileChooser() {
        FileSelectDialog dialog = new FileSelectDialog(getContext());
        dialog.setHeader(chooserTitle);
        dialog.setDisplayHidden(displayHidden);
        dialog.setBasePath(basePath);
        if(path != null) {
            // The file chooser opens in the folder that holds the current file; with no path set
            // it keeps its own starting point.
            dialog.setPath(path.getParent());
        }
        dialog.setSelectionListener((x) -> onPathPicked(x));
        dialog.show();
    }

    private void showPathBrowser() {
        FolderPickerBase picker = new FolderPickerBase(getContext());
        picker.setHeader(chooserTitle);
        picker.setBasePath(basePath);
        if(path != null) {
            // Unlike the file chooser, the folder picker opens at the path itself.
            picker.setPath(path);
        }
        // Folder picks go through onPathPicked, so onChangeListener is called for them too.
        picker.setOnSelectListener((x) -> onPathPicked(x));
        picker.show();
    }

    private void onPathPicked(FilePath path) {
        this.setPath(path);
        if(onChangeListener != null) {
            onChangeListener.onChanged();
        }
    }

    private void onEditClick(View v) {
        if(folderSelect) {
            showPathBrowser();
        } else {
            showFileChooser();
        }
    }

    
    public void setBasePath(FilePath basePath) {
        this.basePath = basePath;
    }

    
    public FilePath getPath() {
        return path;
    }

    
    /**
     * A resource id of 0 clears the title instead of looking up a string.
     */
    public void setChooserTitle(int resourceId) {
        chooserTitle = resourceId == 0 ? null : getContext().getString(resourceId);
    }

    
    public void setChooserTitle(CharSequence chooserTitleString) {
        chooserTitle = chooserTitleString;
    }

    
    public void setDisplayHidden(boolean displayHidden) {
        this.displayHidden = displayHidden;
    }

    
    /**
     * The text is shown at once, and setPath shows it again whenever the path is set to null.
     */
    public void setEditButtonText(CharSequence s) {
        editButtonText = s;
        editButton.setText(s);
    }

    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editButton.setEnabled(enabled);
    }

    
    public void setFolderSelect(boolean folderSelect) {
        this.folderSelect = folderSelect;
    }

    
    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    
    /**
     * A null path shows the custom text if one was set, otherwise the default select-path text.
     */
    public void setPath(FilePath path) {
        this.path = path;
        if(path == null) {
            editButton.setText(editButtonText == null ? defaultButtonText : editButtonText);
        } else {
            final CharSequence label = path.getLabel(getContext());
            editButton.setText(label);
        }
    }


    public interface OnChangeListener {
        
        public void onChanged();
    }
}
