/*
 * Builds a dialog that lets the user send files to another app. showShareDialog rejects an empty
 * selection or any node that is not a FileNode, then constructs the dialog. The constructor turns
 * each FileEntryCatalog node into a content URI through FileProvider, builds one ACTION_SEND
 * intent for a single URI or one ACTION_SEND_MULTIPLE intent for several, and asks the
 * PackageManager for the activities that handle it. Those activities are kept in a TreeSet of
 * ShareTarget ordered by label and shown as icon tiles in a FlowLayout. Tapping a tile dismisses
 * the dialog and launches the intent at that activity. If no URI could be built, the constructor
 * shows an error and marks the dialog empty so it is never shown.
 */
package app.ui.dialog2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.card.FlowLayout;
import app.core3.ObjectUtils;
import app.launch.ActivityLauncher;
import app.mime.MimeTypes;
import app.res.Strings;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

import node.BaseNode;
import node.FileNode;

import nextapp.fx.dirimpl.file.FileEntryCatalog;
import nextapp.fx.fileprovider.FileProvider;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.MessageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Displays list of available handlers for uri.
 */
public class ShareDialog extends ActionBarDialog {

    /**
     * Pairs the shared intent with one resolved activity. Identity is the package name joined to
     * the label. Because the TreeSet relies on compareTo, two activities from the same package
     * that have the same label collapse into a single tile.
     */
    private class ShareTarget implements Comparable<ShareTarget> {
        private final Intent intent;
        private final ResolveInfo info;
        private final String key;
        private final String label;

        private ShareTarget(Intent intent, ResolveInfo info) {
            this.intent = intent;
            this.info = info;
            CharSequence labelCharSequence = info.loadLabel(packageManager);
            // A null label becomes "?", so sorting and the key never see null.
            label = labelCharSequence == null ? "?" : String.valueOf(labelCharSequence);
            // A missing activityInfo or package name also becomes "?"; e.g. label "Send" with no
            // package gives the key "?/Send".
            String packageName = info.activityInfo == null ? "?" : info.activityInfo.packageName;
            if (packageName == null) packageName = "?";

            key = packageName + "/" + label;
        }

        @Override
        public int compareTo(ShareTarget another) {
            // Sorting is by label, with the key breaking ties: "Mail" sorts before "Notes", and
            // two "Mail" entries are ordered by package name.
            int comp = label.compareTo(another.label);
            if (comp == 0) comp = key.compareTo(another.key);
            return comp;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ShareTarget)) return false;
            ShareTarget o2 = (ShareTarget) o;
            return key.equals(o2.key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }

    private void addTarget(ShareTarget target) {
        IconTextView iconTextView = new IconTextView(getContext());
        iconTextView.setContent(target.label, target.info.loadIcon(packageManager));
        // The tag carries the target so onTargetClicked can recover it from the clicked view.
        iconTextView.setTag(target);
        iconTextView.setOnClickListener(clickListener);
        targetGrid.addView(iconTextView);
    }

    private final View.OnClickListener clickListener = v -> onTargetClicked(v);

    private final PackageManager packageManager;

    private final FlowLayout targetGrid;

    /**
     * Set when no shareable file was found; the dialog is then not shown.
     */
    private boolean empty;

    private ShareDialog(Context context, Collection<BaseNode> nodes) {
        super(context, DialogType.DEFAULT_WITH_CLOSE);

        packageManager = context.getPackageManager();

        int nodeCount = nodes.size();
        boolean singleItem = nodeCount == 1;

        // A 10sp padding, converted to pixels, is used below the instructions and above the
        // trailing notices.
        int padding = ViewUtil.spToPx(context, 10);
        Resources r = context.getResources();

        setHeader(Strings.shareTitle);

        LinearLayout topLayout = getDefaultContentLayout();
        topLayout.setClipToPadding(false);
        topLayout.setClipChildren(false);

        targetGrid = new FlowLayout(context);

        LinearLayout presentationsSection = new LinearLayout(context);
        presentationsSection.setOrientation(LinearLayout.VERTICAL);
        presentationsSection.setPadding(0, 0, 0, padding);

        TextView instructionsView = new TextView(context);

        // A single item is named in the message; several items are described only by their count.
        String instructions = singleItem ?
                r.getString(Strings.shareMessageSingle, nodes.iterator().next().getName()) :
                r.getString(Strings.shareMessageMultiple, nodes.size());
        instructionsView.setText(instructions);
        instructionsView.setTextColor(ui.primaryTextColor);
        presentationsSection.addView(instructionsView);

        topLayout.addView(presentationsSection);

        File referenceFile = null;
        ArrayList<Uri> fileUris = new ArrayList<Uri>();
        for (BaseNode node : nodes) {
            // Nodes that are not FileEntryCatalog are skipped, so the URI list can be shorter than
            // the node count.
            if (!(node instanceof FileEntryCatalog)) continue;
            FileEntryCatalog fileEntry = (FileEntryCatalog) node;
            File file = fileEntry.getFile();
            if (referenceFile == null) {
                referenceFile = file;
            }

            Uri uri = FileProvider.buildUriFor(getContext(), file, FileProvider.UriMode.CONTENT_REQUIRED);
            fileUris.add(uri);
        }
        // If every node was skipped, an error is shown and the constructor returns before any
        // targets are queried or laid out.
        if (fileUris.size() == 0) {
            MessageUtil.showErrorResource(context, Strings.errorNoShareableFiles);
            empty = true;
            return;
        }

        Set<ShareTarget> targets = new TreeSet<ShareTarget>();

        boolean targetsFound;
        if (fileUris.size() == 1) {
            Uri uri = fileUris.get(0);
            // The MIME type is guessed from the URI path; when no type is known, the generic
            // octet-stream type is used.
            String mimeType = MimeTypes.getMimeType(ObjectUtils.requireNonNullValue(uri.getPath()));
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType(mimeType == null ? "application/octet-stream" : mimeType);
            i.putExtra(Intent.EXTRA_STREAM, uri);
            targetsFound = queryTargets(targets, i);
        } else {
            Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // Several files are always offered under the generic octet-stream type.
            i.setType("application/octet-stream");
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            targetsFound = queryTargets(targets, i);
        }

        topLayout.addView(ui.createTextView(ThemeBuilder.TextStyle.WINDOW_HEADER, Strings.shareTargetsHeader));
        targetGrid.setRowSpacing(ui.spacing / 2f);
        targetGrid.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, ui.spacing / 2));

        topLayout.addView(targetGrid);

        for (ShareTarget target : targets) {
            addTarget(target);
        }

        if (!singleItem) {
            TextView warning = new TextView(context);
            warning.setPadding(0, padding, 0, 0);
            warning.setText(Strings.shareMultipleWarning);
            topLayout.addView(warning);
        }

        // This notice appears only when the query threw; a query that returns an empty list still
        // counts as found, so no notice is shown in that case.
        if (!targetsFound) {
            TextView noTargetsFoundView = new TextView(context);
            noTargetsFoundView.setPadding(0, padding, 0, 0);
            noTargetsFoundView.setText(Strings.shareTargetsUnavailable);
            topLayout.addView(noTargetsFoundView);
        }
    }

    /**
     * Adds the activities handling the intent to the set; returns false if they could not be retrieved.
     */
    private boolean queryTargets(Set<ShareTarget> targets, Intent intent) {
        List<ResolveInfo> targetList;
        try {
            // A runtime failure from the package manager is logged and reported as false instead
            // of being thrown.
            targetList = packageManager.queryIntentActivities(intent, 0);
        } catch (RuntimeException e) {
            Log.d("nextapp.fx", "Failed to retrieve activities to send item.", e);
            return false;
        }
        for (ResolveInfo info : targetList) {
            ShareTarget target = new ShareTarget(intent, info);
            // The first entry with a matching label and key is kept, and later duplicates are
            // dropped.
            if (targets.contains(target)) continue;
            targets.add(target);
        }
        return true;
    }

    private void onTargetClicked(View v) {
        // The dialog is closed before the launch, so it does not remain on screen behind the
        // chosen app.
        dismiss();
        ShareTarget target = (ShareTarget) v.getTag();
        // Pins the intent to the chosen activity. The intent object is shared by every target, but
        // it is changed only here, after the choice is made.
        target.intent.setClassName(target.info.activityInfo.packageName, target.info.activityInfo.name);
        // NEW_TASK lets the launch work from a context that is not an activity.
        target.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityLauncher.launch(getContext(), target.intent);
    }

    /**
     * Displays the share dialog for the given nodes.
     */
    public static void showShareDialog(Context context, Collection<BaseNode> nodes) {
        // A null or empty selection is reported, and no dialog is built.
        if (nodes == null || nodes.size() == 0) {
            MessageUtil.showErrorResource(context, Strings.shareErrorNoItems);
            return;
        }
        // A single unsupported node rejects the whole selection.
        for (BaseNode node : nodes) {
            if (node instanceof FileNode) continue;
            MessageUtil.showErrorResource(context, Strings.shareErrorUnsupportedItem);
            return;
        }
        ShareDialog dialog = new ShareDialog(context, nodes);
        // The constructor sets empty when no shareable file URI was produced; the error has
        // already been shown in that case.
        if (!dialog.empty) {
            dialog.show();
        }
    }
}
