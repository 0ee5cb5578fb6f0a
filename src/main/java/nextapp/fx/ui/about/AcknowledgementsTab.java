/*
 * Builds the credits tab: a table with a header, an intro line, and one block per third-party
 * project or asset. addCredit turns each project into a subheader followed by labeled rows for
 * site, author, license text, purpose and, where given, a source link. Each row is a CreditEntry,
 * a horizontal pair of a small label and a value. Values marked as URIs are styled as links and
 * open through a VIEW intent when tapped, while the others are plain text.
 */
package nextapp.fx.ui.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.card.DataTable;
import app.launch.ActivityLauncher;
import app.ui.layout.ThemeBuilder;
import app.pager.ScrollListener;
import app.ui.util.ViewUtil;

import app.res.Strings;

import nextapp.fx.ui.tabactivity.TabPage;

class AcknowledgementsTab extends TabPage {

    AcknowledgementsTab(Context context, ScrollListener scrollListener) {
        super(context, scrollListener);

        // addBackgroundView supplies the table that every row below is added to; the order of the
        // calls that follow is the order shown on screen.
        DataTable table = addBackgroundView();

        table.addHeader(Strings.about_header_credits);

        // The intro is a plain text row, unlike the labeled CreditEntry rows that each project
        // gets.
        table.addTextRow(context.getString(Strings.about_credits_intro));

        // Each entry passes a string resource ID for its license, resolved inside addCredit, so
        // several projects can share one license text. Only one entry below passes a non-null last
        // argument, so only its block gets a Source row.
        addCredit(table, "Alphanum Algorithm", "Adam Sample", "http://www.adam-sample.example", Strings.license_alphanum, "Sorting Algorithm", null);
        addCredit(table, "Android Platform", "Open Handset Alliance / Google, Inc.", "http://android.com", Strings.license_apache, "Mobile Platform", null);
        addCredit(table, "Android Split Pane Layout", "Blake Sample", "https://github.com/sample-blake/android-split-pane-layout", Strings.license_apache, "UI Widget", null);
        addCredit(table, "Apache Commons Compress", "Apache Software Foundation", "http://commons.apache.org/compress", Strings.license_apache, "Archive Compression and Extraction", null);
        addCredit(table, "Apache Commons File Upload", "Apache Software Foundation", "http://commons.apache.org/fileupload", Strings.license_apache, "Web Server File Upload Processor", null);
        addCredit(table, "Apache Commons I/O", "Apache Software Foundation", "http://commons.apache.org/io", Strings.license_apache, "Web Server File Upload Processor Supporting Library", null);
        addCredit(table, "Apache Commons Net", "Apache Software Foundation", "http://commons.apache.org/net", Strings.license_apache, "FTP Network Protocol Client", null);
        addCredit(table, "Apache HTTP Components", "Apache Software Foundation", "http://hc.apache.org/", Strings.license_apache, "HTTP Network Protocol Client", null);
        addCredit(table, "Apache Tomcat", "Apache Software Foundation", "http://tomcat.apache.org", Strings.license_apache, "Reference WebDAV Implementation", null);
        addCredit(table, "Base64Coder", "Casey Sample", "http://www.casey-sample.example", Strings.license_apache, "Base64 Codec", null);
        addCredit(table, "BlueCove", "BlueCove Team", "http://bluecove.org/", Strings.license_apache, "Bluetooth/OBEX/JSR-82 Implementation", null);
        addCredit(table, "BoundedBuffereredReader", "Dana Sample", "https://github.com/sample-dana/BoundedBufferedReader", Strings.license_bounded_reader, "Text Processing", null);
        // The extra last argument adds a clickable Source row pointing at the source archive.
        addCredit(table, "BusyBox", "Evan Sample / BusyBox Team", "http://www.busybox.net", Strings.license_busybox, "Common UNIX Utilities (Standalone Executable)", "http://downloads.sample-software.example/fx/busybox/fx-7000-busybox-1.27.1.tar.bz2");
        addCredit(table, "Echo3", "Sample Software Co.", "http://echo.sample-software.example", Strings.license_echo3, "Web User Interface Framework", null);
        addCredit(table, "Echo3 Extras", "Sample Software Co.", "http://echo.sample-software.example/site/echo3/addons/extras", Strings.license_echo3, "Web User Interface Components", null);
        addCredit(table, "Echo3 File Transfer Library", "Sample Software Co.", "http://echo.sample-software.example/site/echo3/addons/ftl", Strings.license_echo3, "Web User Interface Components", null);
        addCredit(table, "ExoPlayer", "Google", "https://github.com/google/ExoPlayer", Strings.license_apache, "Media Playback", null);
        addCredit(table, "FFmpeg", "ffmpeg.org", "https://www.ffmpeg.org", Strings.license_ffmpeg, "AC3 Audio", null);
        addCredit(table, "FlowLayout", "sample-nova", "https://github.com/sample-nova/FlowLayout", Strings.license_apache, "UI Layout Widget", null);
        addCredit(table, "Informagen Echo3 Components", "Informagen, Inc.", "http://informagen.org/Echo/", Strings.license_alphanum, "Web User Interface Components", null);
        addCredit(table, "JCIFS", "The JCIFS Project", "http://jcifs.samba.org", Strings.license_ffmpeg, "SMB Network Protocol Client", null);
        addCredit(table, "Jetty WebServer", "Mort Bay Consulting", "http://www.mortbay.org", Strings.license_apache, "Web Server and Servlet Container", null);
        addCredit(table, "JmDNS", "JmDNS Team", "http://jmdns.sourceforge.net", Strings.license_apache, "mDNS Service Discovery", null);
        addCredit(table, "jsSHA", "Frances Sample", "http://jssha.sourceforge.net/", Strings.license_bounded_reader, "Web Client JavaScript SHA (Secure Hash Algorithm) Implementation", null);
        addCredit(table, "JUniversalCharDet", "JUniversalCharDet Project", "http://code.google.com/p/juniversalchardet/", Strings.license_echo3, "Character Encoding Detection", null);
        addCredit(table, "junrar ", "Glen Sample /  Harper Sample", "https://github.com/sample-glen/junrar", Strings.license_junrar, "RAR Archive Extraction", null);
        addCredit(table, "Ken Burns View ", "Ivy Sample", "https://github.com/sample-ivy/KenBurnsView", Strings.license_apache, "ImageView with \"Ken Burns Effect\"", null);
        addCredit(table, "Sardine", "Jordan Sample / Sardine Team", "http://code.google.com/p/sardine/", Strings.license_apache, "WebDAV Network Protocol Client", null);
        addCredit(table, "SMBJ", "Kai Sample / SMBJ Contributors", "https://github.com/sample-kai/smbj", Strings.license_apache, "SMB Network Protocol Client", null);
        addCredit(table, "SMBJ-RPC", "Rapid7", "https://github.com/rapid7/smbj-rpc", Strings.license_bounded_reader, "SMB Network Protocol Client", null);
        addCredit(table, "SoundManager 2", "soundbridge-author.example", "http://www.soundbridge-author.example/projects/soundmanager2", Strings.license_bounded_reader, "JavaScript-Flash Sound Bridge", null);
        addCredit(table, "SSHJ", "SSHJ Contributors", "https://github.com/sample-kai/sshj", Strings.license_apache, "SSH Network Protocol Client", null);
        addCredit(table, "Tango Desktop Project ", "Tango Desktop Project", "http://tango.freedesktop.org", Strings.license_tango, "Icon Library (Classic Icon Theme)", null);
        addCredit(table, "X500PrincipalHelper", "Eclipse Project", "http://eclipse.org", Strings.license_eclipse, "X500 Principal Parser", null);
        addCredit(table, "Zip4j ", "Lee Sample", "http://www.lee-sample.example/zip4j/", Strings.license_apache, "Zip Archive Compression and Extraction", null);
        addCredit(table, "Image: GPS Map", "WikiMedia Commons (SampleMapper)", "https://commons.wikimedia.org/wiki/File:Gall%E2%80%93Peters_projection_SW.jpg", Strings.license_map_image, "Galls-Peters Map Projection Image", null);
    }

    /**
     * Rows are added in a fixed order: site, author, license, purpose, then the optional source,
     * and only the site and source rows are built as links. Example: a call with a null sourceUrl
     * adds a subheader and four rows, and a non-null one adds five.
     */
    private void addCredit(DataTable table, String projectName, String creator, String siteUrl, int licenseResId, String purpose, String sourceUrl) {
        table.addSubheader(projectName);
        table.addRow(null, new CreditEntry(context, Strings.credit_label_site, siteUrl, true));
        table.addRow(null, new CreditEntry(context, Strings.credit_label_author, creator, false));
        // The license arrives as a resource ID and is resolved to its text here, so the row shows
        // the resource's text rather than the number.
        table.addRow(null, new CreditEntry(context, Strings.credit_label_license, context.getString(licenseResId), false));
        table.addRow(null, new CreditEntry(context, Strings.credit_label_purpose, purpose, false));
        // A null sourceUrl means no source row at all rather than an empty one.
        if (sourceUrl != null) {
            table.addRow(null, new CreditEntry(context, Strings.credit_label_source, sourceUrl, true));
        }
    }

    @Override
    public CharSequence getTitle() {
        return context.getString(Strings.about_tab_credits);
    }

    /**
     * One label and one value laid side by side, since a LinearLayout defaults to horizontal
     * orientation.
     */
    private class CreditEntry extends LinearLayout {
        private CreditEntry(Context context, int labelResId, String value, boolean uri) {
            super(context);
            // copyMargin is derived from 10 sp; half of it becomes the gap after the label.
            int copyMargin = ViewUtil.spToPx(context, 10);

            TextView labelView = new TextView(context);
            LinearLayout.LayoutParams layoutParams = ViewUtil.linearLayoutParams(false, false);
            layoutParams.setMargins(0, 0, copyMargin / 2, 0);
            labelView.setLayoutParams(layoutParams);
            labelView.setText(labelResId);
            // The label size is fixed here in sp, apart from the theme text styles used for the
            // value.
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            addView(labelView);

            // The uri flag picks both the link style and, below, whether the value reacts to taps.
            TextView valueView = settings.createDefaultTextView(uri ? ThemeBuilder.TextStyle.WINDOW_URI: ThemeBuilder.TextStyle.WINDOW_TEXT, value);
            if (uri) {
                // The lambda captures this row's value, so each link opens its own URL.
                valueView.setOnClickListener(v -> openUrl(value, context, v));
            }
            addView(valueView);
        }

        /**
         * Builds a generic VIEW intent from the string, so the system picks an app able to open
         * that URI; the launch itself goes through ActivityLauncher.
         */
        private static void openUrl(String url, Context context, View view) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            ActivityLauncher.launch(context, intent);
        }
    }
}
