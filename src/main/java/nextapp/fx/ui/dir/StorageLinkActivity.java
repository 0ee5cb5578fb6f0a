/*
 * Walks the user through granting the app access to one storage volume, which arrives as a
 * VolumeInfo intent extra, and saves the resulting URI with settings.setStorageAccessLink.
 * onCreate first writes a small marker file into each app external files directory. It then either
 * launches the system volume access intent directly or shows a prompt whose button opens a
 * document tree picker. onActivityResult takes the returned URI. For picker results on non-USB
 * volumes, it first checks that the marker file can be read back through that URI, and asks for
 * explicit confirmation when it cannot. Every screen is rebuilt by buildContent, and the flow ends
 * on a confirmation screen that sets result 7 or 6 and finishes.
 */
package nextapp.fx.ui.dir;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.card.CircleProgressView;
import app.core3.ObjectUtils;
import app.core3.StorageCompat;
import app.mime.VolumeInfo;
import app.scan.DocumentsUtils;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ToastUtil;
import app.ui.util.ViewUtil;

import app.error.ArchiveException;
import app.error.FilePath;

import app.res.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import items.BasicItem;
import items.ClickableItem;
import items.Section;

import nextapp.fx.dirimpl.file.FileCatalog;
import nextapp.fx.ui.activitysupport.ContentActivity;
import nextapp.fx.ui.activitysupport.TitleItem;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.widget.DialogUtil;
import nextapp.fx.ui.widget.MessageUtil;

@TargetApi(21)
public class StorageLinkActivity extends ContentActivity {
    /**
     * Marker content written by writeStorageLinkTestFiles and compared byte for byte by
     * isTestFileReadable.
     */
    private static final byte[] TEST_DATA = {70, 88, 108, 105, 110, 107, 100, 97, 116, 97};
    private Resources resources;
    /**
     * Volume being linked. onCreate finishes the activity unless it is non-null and its type is a
     * user volume, so later methods dereference it without checks.
     */
    private VolumeInfo storageBase;
    /**
     * Set once in onCreate. It selects the texts and whether the direct access intent is tried at
     * startup.
     */
    private boolean scopedStorageMode = false;
    /**
     * Supplies the logo name and the label shown at the top of every screen built by buildContent.
     */
    private FileCatalog catalog;

    /**
     * Writes storagelink.data into each directory returned by getExternalFilesDirs(null).
     * Whichever of those volumes the user picks then holds a copy at
     * Android/data/<package>/files/storagelink.data for isTestFileReadable to find. A failure is
     * only logged, and the remaining directories are still attempted.
     */
    private void writeStorageLinkTestFiles() {
        for (File baseFile : getExternalFilesDirs(null)) {
            File dataFile = new File(baseFile, "storagelink.data");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(dataFile);
                for (byte b : TEST_DATA) {
                    fos.write(b);
                }
            } catch (IOException ioe) {
                Log.w("nextapp.fx", "Storage Link Activity: failed to create test file.", ioe);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Log.w("nextapp.fx", "Storage Link Activity: failed to create test file.", e);
                    }
                }
            }
        }
    }

    /**
     * Clears contentFrame and builds a vertical layout inside a scroll view: an optional catalog
     * logo and label, optional text, an optional custom view, and a floating action button when
     * actionListener is non-null. The bottom padding of the last block includes fabOffset, so the
     * floating button does not cover it.
     */
    private void buildContent(CharSequence content, View customView, String actionIcon, View.OnClickListener actionListener) {
        contentFrame.removeAllViews();

        ScrollView scrollView = new ScrollView(this);
        setInsetView(scrollView);
        scrollView.setClipToPadding(false);
        contentFrame.addView(scrollView);

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        if (catalog != null) {
            String iconName = catalog.getDescription();
            if (iconName != null) {
                ImageView logoImageView = new ImageView(this);
                logoImageView.setPadding(0, lifecycle.spacing * 2, 0, 0);
                // Icon size is spacing * 96 / 10; for example, spacing 10 gives 96.
                logoImageView.setImageDrawable(ItemIcons.getIconWithFlags(resources, iconName, lifecycle.spacing * 96 / 10));
                LinearLayout.LayoutParams logoParams = ViewUtil.linearLayoutParams(false, false);
                logoParams.gravity = Gravity.CENTER_HORIZONTAL;
                logoImageView.setLayoutParams(logoParams);
                contentLayout.addView(logoImageView);
            }

            TextView serviceTextView = new TextView(this);
            serviceTextView.setText(catalog.getLabel(this));
            // The label gets top padding only when there is no logo, because the logo already
            // carries spacing * 2 above it.
            serviceTextView.setPadding(lifecycle.spacing * 2, iconName == null ? lifecycle.spacing * 2 : 0, lifecycle.spacing * 2, lifecycle.spacing * 2);
            LinearLayout.LayoutParams serviceTextViewParams = ViewUtil.linearLayoutParams(false, false);
            serviceTextViewParams.gravity = Gravity.CENTER_HORIZONTAL;
            serviceTextView.setLayoutParams(serviceTextViewParams);
            contentLayout.addView(serviceTextView);
        }

        if (content != null) {
            TextView textView = lifecycle.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, content);
            textView.setTextSize(16f);
            // The floating-button clearance is added here only when no custom view follows;
            // otherwise the custom view's frame takes it.
            textView.setPadding(lifecycle.spacing * 2, lifecycle.spacing * 2, lifecycle.spacing * 2, lifecycle.spacing * 2 + (customView == null ? lifecycle.fabOffset() : 0));
            contentLayout.addView(textView);
        }

        if (customView != null) {
            FrameLayout customViewLayout = new FrameLayout(this);
            customViewLayout.setPadding(lifecycle.spacing * 2, lifecycle.spacing * 2, lifecycle.spacing * 2, lifecycle.spacing * 2 + lifecycle.fabOffset());
            customViewLayout.addView(customView);
            contentLayout.addView(customViewLayout);
        }

        // actionIcon is used only together with a listener. showNoAccess passes all nulls, so its
        // screen shows just the catalog header and no button.
        if (actionListener != null) {
            CircleProgressView continueButton = getFloatingButton();
            continueButton.setIcon(ActionIcons.getIconAlt(resources, actionIcon, false));
            continueButton.setOnClickListener(actionListener);
            contentFrame.addView(continueButton);
        }
    }

    /**
     * appendFailureWarning adds the warning after a blank line. It is passed as true only when a
     * 1007 result comes back without a URI.
     */
    private void showAccessPrompt(boolean appendFailureWarning) {
        int promptRes = scopedStorageMode ? Strings.storage_link_prompt_scoped : Strings.storage_link_prompt;
        String prompt = resources.getString(promptRes);
        if (appendFailureWarning) {
            prompt += "\n\n" + resources.getString(Strings.storage_link_failure_warning);
        }
        buildContent(prompt, null, "action_arrow_right", v -> onContinueClicked(v));
    }

    private void showRefreshPrompt() {
        buildContent(getString(Strings.storage_link_retry_message), null, "action_refresh", v -> onRefreshClicked(v));
    }

    /**
     * Shows only the header, then launches the access intent. launchAccessIntent switches to the
     * access prompt itself when any step fails.
     */
    private void showNoAccess() {
        buildContent(null, null, null, null);
        launchAccessIntent();
    }

    /**
     * The checkbox starts checked. Its state at confirmation decides the result code passed to
     * setResult.
     */
    private void showAccessCheck() {
        CheckBox checkBox = lifecycle.createCheckBoxFromResource(ThemeBuilder.Surface.WINDOW, Strings.storage_link_persist_checkbox);
        checkBox.setChecked(true);
        int messageRes = scopedStorageMode ? Strings.storage_link_complete_scoped : Strings.storage_link_complete;
        buildContent(getString(messageRes), checkBox, "action_check", v -> onConfirmClicked(checkBox, v));
    }

    /**
     * Offers two ways forward. The raised button asks for confirmation and then stores the
     * unverified URI anyway; the floating refresh button opens the picker again.
     */
    private void showGrantPrompt(Uri storageBaseUri) {
        Button actionButton = lifecycle.createButton(ThemeBuilder.Surface.ACTIVITY, ThemeBuilder.ButtonStyle.RAISED);
        actionButton.setText(Strings.storage_link_grant_button);
        actionButton.setOnClickListener(v -> onGrantClicked(storageBaseUri, v));
        buildContent(getString(Strings.storage_link_retry_message), actionButton, "action_refresh", v -> onRetryClicked(v));
    }

    /**
     * Opens the marker file relative to candidateUri and compares its first TEST_DATA.length
     * bytes, stopping at the first mismatch. Bytes beyond that length are not checked. Failing to
     * open, read or close the stream also gives false.
     */
    private boolean isTestFileReadable(Uri candidateUri) {
        boolean readable = true;
        InputStream in = null;
        try {
            String packageName = getApplicationContext().getPackageName();
            String testDataPath = "Android/data/" + packageName + "/files/storagelink.data";
            in = DocumentsUtils.openInputStream(this,
                    DocumentsUtils.buildChildUri(this, candidateUri, new FilePath(testDataPath)));

            for (byte b : TEST_DATA) {
                int v = in.read();
                if (v != b) {
                    readable = false;
                    break;
                }
            }

        } catch (ArchiveException | IOException e) {
            Log.w("nextapp.fx", "Storage Link Activity: failed to evaluate test file.", e);
            readable = false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w("nextapp.fx", "Storage Link Activity: failed to evaluate test file.", e);
                    readable = false;
                }
            }
        }
        return readable;
    }

    @TargetApi(24)
    private StorageVolume findStorageVolume() {
        StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) {
            return null;
        }

        for (StorageVolume sv : sm.getStorageVolumes()) {
            if (sv.isPrimary()) {
                if (storageBase.primary) {
                    return sv;
                } else {
                    continue;
                }
            }

            String uuid = sv.getUuid();
            if (uuid == null) {
                continue;
            }
            if (ObjectUtils.objectsEqual(storageBase.uuid, uuid)) {
                return sv;
            }
        }
        return null;
    }

    private void onRefreshClicked(View view) {
        openAccessRequest();
    }

    private void onContinueClicked(View v) {
        openAccessRequest();
    }

    private void onConfirmClicked(CheckBox checkBox, View v) {
        // A checked box gives result 7 and an unchecked one gives 6; the activity finishes either
        // way.
        setResult(checkBox.isChecked() ? 7 : 6);
        finish();
    }

    /**
     * Callback of the confirmation dialog. A negative answer does nothing, leaving the grant
     * prompt on screen. A positive answer stores the URI and moves to the completion screen, or to
     * the refresh prompt if storing fails.
     */
    private void onStorageLinkStored(Uri storageBaseUri, boolean positive) {
        if (positive) {
            try {
                lifecycle.settings.setStorageAccessLink(storageBase, storageBaseUri);
                showAccessCheck();
            } catch (ArchiveException e) {
                Log.d("nextapp.fx", "Failed to store storage access link URI.", e);
                showRefreshPrompt();
            }
        }
    }

    private void onGrantClicked(Uri storageBaseUri, View v) {
        DialogUtil.showConfirmation(this, Strings.storage_link_confirm_title, Strings.storage_link_confirm_message, Strings.storage_link_confirm_button, positive -> onStorageLinkStored(storageBaseUri, positive));
    }

    private void onRetryClicked(View v) {
        openAccessRequest();
    }

    private void onNavigateBack(ClickableItem item) {
        finish();
    }

    private void onDismissed(DialogInterface dialog) {
        finish();
    }

    /**
     * The continue, refresh and retry buttons all route here. On SDK 29 and newer a
     * volume-specific picker is tried first; launchStorageVolumeIntent falls back to the generic
     * tree picker when no volume matches.
     */
    private void openAccessRequest() {
        if (StorageCompat.sdkInt >= 29) {
            launchStorageVolumeIntent();
        } else {
            launchOpenDocumentTree();
        }
    }

    /**
     * Uses request code 1009, so the result goes through the marker-file check. If no activity can
     * handle the intent, an error dialog is shown and dismissing it closes this activity.
     */
    private void launchOpenDocumentTree() {
        try {
            Intent intent;
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 1009);
        } catch (ActivityNotFoundException e) {
            Log.d("nextapp.fx", "Failed to start activity for ACTION_OPEN_DOCUMENT_TREE", e);
            Dialog dialog = MessageUtil.showErrorResource(this, Strings.storage_link_no_activity_error);
            // When no dialog is returned, no dismiss listener is attached and the activity stays
            // open.
            if (dialog != null) {
                dialog.setOnDismissListener(di -> onDismissed(di));
            }
        }
    }

    @TargetApi(29)
    private void launchStorageVolumeIntent() {
        StorageVolume sv = findStorageVolume();
        if (sv == null) {
            launchOpenDocumentTree();
            return;
        }
        try {
            Method method = StorageVolume.class.getMethod("createOpenDocumentTreeIntent");
            Intent intent = (Intent) method.invoke(sv);
            startActivityForResult(intent, 1009);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return;
        }
    }

    @TargetApi(24)
    private void launchAccessIntent() {
        // We do not support this mechanism on SDK 29 or newer.
        if (StorageCompat.sdkInt >= 29) {
            return;
        }
        StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) {
            showAccessPrompt(false);
            return;
        }
        StorageVolume sv = findStorageVolume();
        if (sv == null) {
            showAccessPrompt(false);
            return;
        }
        Intent intent = sv.createAccessIntent(null);
        if (intent == null) {
            Log.d("nextapp.fx", "Null storage link access intent.");
            showAccessPrompt(false);
            return;
        }

        try {
            startActivityForResult(intent, 1007);
        } catch (ActivityNotFoundException e) {
            Log.d("nextapp.fx", "Failed to start activity for ACTION_OPEN_EXTERNAL_DIRECTORY", e);
            showAccessPrompt(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri storageBaseUri;
        switch (requestCode) {
            case 1007:
                if (data == null) {
                    showAccessPrompt(true);
                    return;
                }
                storageBaseUri = data.getData();
                if (storageBaseUri == null) {
                    showAccessPrompt(true);
                    return;
                }
                try {
                    lifecycle.settings.setStorageAccessLink(storageBase, storageBaseUri);
                    showAccessCheck();
                } catch (ArchiveException e) {
                    Log.d("nextapp.fx", "Failed to store storage access link URI.", e);
                    showRefreshPrompt();
                }
                break;
            case 1009:
                storageBaseUri = data == null ? null : data.getData();
                if (storageBaseUri == null) {
                    return;
                }
                // Test if this is the correct Uri
                boolean incorrectUri = !(storageBase.type.isUsb || isTestFileReadable(storageBaseUri));

                if (incorrectUri) {
                    showGrantPrompt(storageBaseUri);
                    return;
                }
                try {
                    lifecycle.settings.setStorageAccessLink(storageBase, storageBaseUri);
                    showAccessCheck();
                } catch (ArchiveException e) {
                    Log.d("nextapp.fx", "Failed to store storage access link URI.", e);
                    showRefreshPrompt();
                }
                break;
        }
    }

    @SuppressLint("RtlHardcoded")
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        resources = getResources();

        // Scoped mode is the inverse of StorageCompat.storageMode.directAccess and selects the prompt,
        // title and completion text.
        scopedStorageMode = !StorageCompat.storageMode.directAccess;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            storageBase = extras.getParcelable("nextapp.fx.intent.extra.STORAGE_BASE");
        }
        // When the extra is missing, the toast text contains "null", because String.valueOf turns
        // the missing value into that word.
        if (storageBase == null || !storageBase.type.isUser) {
            ToastUtil.showToast(this, getString(Strings.storage_link_invalid_base_error, String.valueOf(storageBase)));
            finish();
            return;
        }

        catalog = new FileCatalog(this, storageBase);

        writeStorageLinkTestFiles();

        Section section = new Section();
        section.addItem(new BasicItem(null, ActionIcons.getIconAlt(resources, "action_arrow_left", lifecycle.actionBarLight), item -> onNavigateBack(item)));
        section.addItem(new TitleItem(resources.getString(scopedStorageMode ? Strings.storage_link_title_scoped : Strings.storage_link_title)));
        mainView.setModel(section);

        if (!scopedStorageMode) {
            // Within SDK 24 to 28 the system volume access request opens directly instead of the
            // prompt; on 29 launchAccessIntent itself returns, so 29 gets the prompt.
            if (24 <= StorageCompat.sdkInt && StorageCompat.sdkInt < 29) {
                showNoAccess();
                return;
            }
        }

        // Reached in scoped mode on any SDK, and in direct mode outside SDK 24 to 28.
        showAccessPrompt(false);
    }
}
