package nextapp.fx.ui.about;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import app.card.DataTable;
import app.core2.ProviderRegistry;
import app.core2.RootAccess;
import app.pager.ScrollListener;
import release.ReleaseInfo;
import security.FileDigest;
import app.text.TextFormat;

import app.res.DrawableIds;
import app.res.Strings;

import nextapp.fx.ui.tabactivity.TabPage;

import java.io.File;
import java.util.Map;

class SystemInfoTab extends TabPage {

    SystemInfoTab(Context context, ScrollListener scrollListener) {
        super(context, scrollListener);

        // Checked first and used near the end, where a root row is added only when this is true.
        boolean root = RootAccess.checkRoot(context);

        DataTable table = addBackgroundView();
        table.addHeader(Strings.about_header_app);

        table.addLabeledTextRow(Strings.about_label_edition, ProviderRegistry.describe(context));

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            table.addLabeledTextRow(Strings.about_label_version, packageInfo.versionName);
            table.addLabeledTextRow(Strings.about_label_build, String.valueOf(packageInfo.versionCode));
            // The build date is the last-modified time of the installed package file, not a value
            // stored in the package.
            if (packageInfo.applicationInfo.publicSourceDir != null) {
                File sourceFile = new File(packageInfo.applicationInfo.sourceDir);
                long lastModified = sourceFile.lastModified();
                table.addLabeledTextRow(Strings.about_label_build_date, TextFormat.formatDateTime(context, lastModified));
            }
        } catch (PackageManager.NameNotFoundException e) {
            table.addLabeledTextRow(Strings.about_label_build, Strings.about_value_unknown);
        }

        ReleaseInfo.Channel channel = ReleaseInfo.CHANNEL;
        // The channel row is left out for the UNKNOWN channel.
        if (channel != ReleaseInfo.Channel.UNKNOWN) {
            table.addLabeledTextRow(Strings.about_label_channel, String.valueOf(channel));
        }

        try {
            // The package info is looked up again here; if that fails, the empty catch drops the
            // checksum row with no placeholder.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Hashes the whole installed package file with MD5 to show its checksum.
            String md5Sum = FileDigest.hashFileToString("MD5", new File(packageInfo.applicationInfo.sourceDir), true);
            table.addLabeledTextRow(Strings.about_label_checksum, md5Sum);
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (root) {
            table.addLabeledTextRow(Strings.about_label_root, Strings.about_value_root);
        }

        table.addTextRow("Copyright 2010-2022 Sample Software Co.");

        for (ProviderRegistry.Provider p : ProviderRegistry.getAll()) {
            CharSequence title = p.getTitle(context);
            Map<String, CharSequence> details= p.getDetails(context);
            // Providers with no title or no details are skipped entirely. Each remaining one gets
            // a subheader and one row per detail, in the map's key iteration order.
            if (title == null || details == null) {
                continue;
            }
            table.addSubheader(title);
            for (String key: details.keySet()) {
                table.addLabeledTextRow(key, details.get(key));
            }
        }

        ImageView logoImageView = new ImageView(context);
        logoImageView.setImageDrawable(r.getDrawable(DrawableIds.LOGO));
        logoImageView.setPadding(settings.spacing, settings.spacing, settings.spacing, settings.spacing);
        addPageView(logoImageView);
    }

    @Override
    public CharSequence getTitle() {
        return context.getString(Strings.about_tab_info);
    }
}
