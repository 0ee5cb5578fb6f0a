/*
 * Displays one class held inside a dex archive in a ClassView. onCreate sets up the back button
 * and title, shows progress and starts resolveDexPath on a TaskThread. That method finds the
 * DexCatalog element in the item's path, gets a local dex file, and builds a dotted class name
 * from the path elements after it; loadClass then builds a ClassDescriptor. Results and errors
 * both return through handler: success shows the class view, and a failure shows a toast and
 * finishes the activity.
 */
package nextapp.fx.ui.viewer;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import app.reflect.ClassDescriptor;

import app.error.ArchiveException;
import app.error.FilePath;

import node.BaseNode;

import app.task.CancelException;
import app.task.TaskThread;

import app.res.Strings;

import app.viewer.ClassView;

import nextapp.fx.dirimpl.archive.dex.DexCatalog;
import nextapp.fx.ui.activitysupport.TitleItem;
import nextapp.fx.ui.res.ActionIcons;

import viewer.FileViewerActivity;

import app.ui.util.ToastUtil;

import items.BasicItem;
import items.ClickableItem;
import items.Section;

public class DexClassViewerActivity extends FileViewerActivity {
    /**
     * Assigned in onCreate before loadClassAsync, because the background task reads its strings
     * from this field.
     */
    private Resources resources;

    private void showClassView(ClassDescriptor classDescriptor) {
        ClassView classView = new ClassView(this);
        classView.setClipToPadding(false);
        setInsetView(classView);
        classView.setModel(classDescriptor);
        showView(classView);
    }

    private void loadClassAsync() {
        TaskThread taskThread = new TaskThread(DexClassViewerActivity.class, resources.getString(Strings.taskLoading),
                this::resolveDexPath);
        taskThread.start();
    }

    private void showError(String message) {
        // Errors raised on the task thread are posted through handler, so the toast and finish run
        // there.
        handler.post(() -> finishWithMessage(message));
    }

    private void finishWithMessage(String message) {
        ToastUtil.showToast(this, message);
        finish();
    }

    private void onClassLoaded(ClassDescriptor classDescriptor) {
        showClassView(classDescriptor);
    }

    private void onBackAction(ClickableItem clickableItem) {
        finish();
    }

    private void resolveDexPath() {
        BaseNode node = getItem();
        if (node == null) {
            showError(resources.getString(Strings.errorItemNotAvailable));
            return;
        }
        FilePath path = node.getPath();
        // -1 means no element of the item's path is a DexCatalog, which is reported as a dex read
        // error.
        int dexCatalogPathIndex = path.indexOf(DexCatalog.class);
        if (dexCatalogPathIndex == -1) {
            showError(resources.getString(Strings.errorDexRead));
            return;
        }
        DexCatalog dexCatalog = (DexCatalog) path.getElement(dexCatalogPathIndex);
        String localPath;
        try {
            // Cancellation or an archive failure while getting the local file ends with the same
            // dex read error.
            localPath = dexCatalog.getLocalFile(this).getAbsolutePath();
        } catch (CancelException | ArchiveException e) {
            showError(resources.getString(Strings.errorDexRead));
            return;
        }
        StringBuilder descriptorBuilder = new StringBuilder();
        int pathCount = path.size();
        // Path elements after the catalog are joined with dots, e.g. "com", "example", "Foo" give
        // "com.example.Foo".
        for (int ix = dexCatalogPathIndex + 1; ix < pathCount; ix++) {
            if (ix > dexCatalogPathIndex + 1) {
                descriptorBuilder.append('.');
            }
            descriptorBuilder.append(path.getElement(ix).toString());
        }
        loadClass(localPath, descriptorBuilder.toString());
    }

    private void loadClass(String path, String descriptor) {
        ClassDescriptor classDescriptor;
        try {
            classDescriptor = new ClassDescriptor(getClassLoader(), path, descriptor);
        } catch (RuntimeException e) {
            Log.w("nextapp.fx", "Internal error.", e);
            showError(resources.getString(Strings.errorDexRead));
            return;
        } catch (ClassNotFoundException e) {
            showError(resources.getString(Strings.errorClassNotFound, descriptor));
            return;
        }
        // Only a successful load reaches showClassView, and it is posted back through handler.
        handler.post(() -> onClassLoaded(classDescriptor));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();

        Section contentSection = new Section();
        String title = getItemName();
        if (title == null) {
            title = resources.getString(Strings.untitled);
        }
        contentSection.addItem(new BasicItem(null, ActionIcons.getIconAlt(resources,
                "action_arrow_left", lifecycle.actionBarLight), this::onBackAction));
        contentSection.addItem(new TitleItem(title));
        mainView.setModel(contentSection);
        showProgress();
        loadClassAsync();
    }
}
