/*
 * Builds a package details tab from the loader's parsed APK info: label, package name, version
 * code and name, and target SDK. If the package is installed, it adds the enabled status, data
 * directory, system or user type and an action button. The requested permissions and the required
 * and optional features follow. An installed system package gets an enable/disable toggle only
 * when the loader's shellFile flag is set, while a user package gets an uninstall button. Without
 * APK info the page stops after the package header.
 */
package nextapp.fx.ui.details;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.card.DataTable;
import app.error.ArchiveException;
import app.pager.ScrollListener;
import app.res.Strings;
import app.ui.layout.ThemeBuilder;


import nextapp.fx.ui.root.PackageInstaller;
import nextapp.fx.ui.tabactivity.BaseTabActivity;
import nextapp.fx.ui.tabactivity.TabPage;
import nextapp.fx.ui.widget.MessageUtil;

class PackageInfoPane
        extends TabPage {
    /**
     * The callback runs after a successful enable/disable toggle so the owner can react to the new
     * state.
     */
    PackageInfoPane(final Context context, final ScrollListener scrollListener, final FileDetailsLoader fileDetailsLoader, BaseTabActivity.Callback callback) {
        super(context, scrollListener);

        final DataTable dataTable = addBackgroundView();

        dataTable.addHeader(Strings.details_header_package);

        final FileDetailsLoader.ApkInfo archivePackage = fileDetailsLoader.getArchivePackage();
        // Only the package header remains when the loader has no APK info.
        if (archivePackage == null) {
            return;
        }

        // The label gets its own row only when it is present and differs from the package name, so
        // the same text is not shown twice.
        if (archivePackage.label != null && !archivePackage.label.equals(archivePackage.info.packageName)) {
            dataTable.addLabeledTextRow(Strings.details_label_name, archivePackage.label);
        }

        dataTable.addLabeledTextRow(Strings.details_label_package, archivePackage.info.packageName);
        dataTable.addLabeledTextRow(Strings.details_label_version_code, Integer.toString(archivePackage.info.versionCode));
        dataTable.addLabeledTextRow(Strings.details_label_version, archivePackage.info.versionName);
        dataTable.addLabeledTextRow(Strings.details_label_target_sdk, Integer.toString(archivePackage.info.applicationInfo.targetSdkVersion));

        if (fileDetailsLoader.getPackageFound()) {
            dataTable.addSubheader(Strings.details_header_installed);

            // Enabled packages get the OK text style and disabled ones the warning style.
            final ThemeBuilder.TextStyle enableTextStyle =
                    (fileDetailsLoader.getPackageEnabled() ? ThemeBuilder.TextStyle.WINDOW_TEXT_STATUS_OK : ThemeBuilder.TextStyle.WINDOW_TEXT_STATUS_WARNING);
            final TextView enableStatusTextView = settings.createTextView(enableTextStyle,
                    fileDetailsLoader.getPackageEnabled() ? Strings.details_status_enabled : Strings.details_status_disabled);
            dataTable.addLabeledRow(Strings.details_label_status, enableStatusTextView);

            dataTable.addLabeledTextRow(Strings.details_label_data_directory, fileDetailsLoader.getDataDir());

            if (fileDetailsLoader.getSystemPackage()) {
                // System packages are split by whether their signature matches the system
                // signature.
                dataTable.addLabeledTextRow(Strings.details_label_type, fileDetailsLoader.getSystemSignatureMatch() ? Strings.details_type_system_signed : Strings.details_type_system);
            } else {
                dataTable.addLabeledTextRow(Strings.details_label_type, Strings.details_type_user);
            }

            if(fileDetailsLoader.getSystemPackage()) {
                if(fileDetailsLoader.shellFile) {
                    final Button packageFilesButton = settings.createRaisedButton(ThemeBuilder.Surface.WINDOW);
                    // The button offers the opposite of the current state: disable when enabled,
                    // enable when disabled.
                    packageFilesButton.setText(fileDetailsLoader.getPackageEnabled() ? Strings.action_disable : Strings.action_enable);
                    packageFilesButton.setOnClickListener(view -> openPackageFiles(archivePackage, fileDetailsLoader, callback, view));
                    dataTable.addLabeledRow("", settings.wrapInFrame(packageFilesButton));
                }
            } else {
                final Button packageInfoButton = settings.createRaisedButton(ThemeBuilder.Surface.WINDOW);
                packageInfoButton.setText(Strings.action_uninstall);
                packageInfoButton.setOnClickListener(view -> openPackage(archivePackage, view));
                dataTable.addLabeledRow("", settings.wrapInFrame(packageInfoButton));
            }
        }

        dataTable.addSubheader(Strings.details_header_permissions);

        final String[] requestedPermissions = fileDetailsLoader.getRequestedPermissions();
        // A null or empty permission array yields one "none" row instead of an empty section.
        if (requestedPermissions == null || requestedPermissions.length == 0) {
            dataTable.addTextRow(r.getString(Strings.generic_none));
        } else {
            for (final String requestedPermission : requestedPermissions) {
                dataTable.addTextRow(requestedPermission);
            }
        }

        // A first pass only classifies the features, so each section header is added only when
        // some entry belongs to it; later passes list the names.
        boolean hasRequiredFeatures = false;
        boolean hasOptionalFeatures = false;
        String requiredGlEsVersion = null;

        final FeatureInfo[] reqFeatures = archivePackage.info.reqFeatures;
        if (reqFeatures != null) {
            for (final FeatureInfo reqFeature : reqFeatures) {
                if (reqFeature.name == null) {
                    // A feature without a name describes the required OpenGL ES version.
                    if (requiredGlEsVersion == null) {
                        // Only the first unnamed feature's version is kept; any later unnamed
                        // entries are ignored.
                        requiredGlEsVersion = reqFeature.getGlEsVersion();
                    }
                } else {
                    // A named feature counts as required when FLAG_REQUIRED is set; with that bit
                    // clear, e.g. flags of 0, it is optional.
                    if ((reqFeature.flags & FeatureInfo.FLAG_REQUIRED) != 0) {
                        hasRequiredFeatures = true;
                    } else {
                        hasOptionalFeatures = true;
                    }
                }
            }
        }

        // A GL ES version alone opens the required section, even with no named required features.
        if (hasRequiredFeatures || requiredGlEsVersion != null) {
            dataTable.addSubheader(Strings.details_header_required_features);
            if (requiredGlEsVersion != null) {
                dataTable.addLabeledTextRow(Strings.details_label_opengl_es, requiredGlEsVersion);
            }
            if (hasRequiredFeatures) {
                // hasRequiredFeatures can be true only if reqFeatures was non-null, so this second
                // pass never iterates a null array.
                for (final FeatureInfo reqFeature : archivePackage.info.reqFeatures) {
                    if (reqFeature.name != null && (reqFeature.flags & FeatureInfo.FLAG_REQUIRED) != 0) {
                        dataTable.addTextRow(reqFeature.name);
                    }
                }
            }
        }

        if (hasOptionalFeatures) {
            dataTable.addSubheader(Strings.details_header_optional_features);
            for (final FeatureInfo reqFeature : archivePackage.info.reqFeatures) {
                if (reqFeature.name != null && (reqFeature.flags & FeatureInfo.FLAG_REQUIRED) == 0) {
                    dataTable.addTextRow(reqFeature.name);
                }
            }
        }
    }

    private void openPackageFiles(final FileDetailsLoader.ApkInfo archivePackage, FileDetailsLoader fileDetailsLoader, BaseTabActivity.Callback callback, final View view) {
        // Passes the inverse of the current enabled state as the requested state; an error is
        // shown as text, and success runs the owner's callback.
        PackageInstaller.installPackageOrConfirm(
                context,
                archivePackage.info.packageName,
                fileDetailsLoader.getSystemPackage(),
                fileDetailsLoader.getSystemSignatureMatch(),
                !fileDetailsLoader.getPackageEnabled(),
                new PackageInstaller.InstallCallback() {
                    @Override
                    public void onError(ArchiveException e) {
                        MessageUtil.showErrorText(context, e.describe(context));
                    }

                    @Override
                    public void onSuccess() {
                        callback.run();
                    }
                });
    }

    private void openPackage(final FileDetailsLoader.ApkInfo archivePackage, final View view) {
        // The fully qualified name is needed because the imported
        // nextapp.fx.ui.root.PackageInstaller already takes the simple name.
        launchers.PackageInstaller.uninstall(context, archivePackage.info.packageName);
    }

    @Override
    public CharSequence getTitle() {
        return r.getString(Strings.details_tab_package);
    }
}
