/*
 * Shows a full-screen list of either completed or failed operations, one card per operation, with
 * a menu action that clears that list in the operation manager and closes the dialog. The list is
 * copied once when the dialog opens and is not refreshed afterward. Each card shows icon, title,
 * description, completion time and, for failures, the error text. Tapping a card builds a timing
 * and details table on demand, and tapping again discards it. Failed operations get a drawn
 * diagonal mark layered over their icon.
 */
package app.ui.operation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.card.DataTable;
import app.card.IconTextCard;
import app.operation.MessageSource;
import app.operation.OperationSummary;
import app.res.ColorIds;
import app.res.Strings;
import app.text.TextFormat;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

import items.BasicItem;
import items.ClickableItem;
import items.Section;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.xf.operation.Operation;
import nextapp.xf.operation.OperationManager;

public class OperationListDialog extends ActionBarDialog {
    private final Context context;
    private final ThemeBuilder settings;
    private final ListType listType;
    /**
     * Captured when the dialog opens; each card's recency value is measured against this instant,
     * so it does not advance while the dialog stays open.
     */
    private final long openTime;
    private final Resources resources;

    public enum ListType {
        COMPLETE,
        FAIL
    }

    public OperationListDialog(Context context, ListType listType) {
        super(context, ActionBarDialog.DialogType.DEFAULT_WITH_CLOSE);
        this.listType = listType;
        this.resources = context.getResources();
        this.settings = ThemeBuilder.from(context);
        this.context = getContext();
        setHeader(listType == ListType.COMPLETE ? Strings.COMPLETED_HEADER : Strings.FAILED_HEADER);
        this.openTime = System.currentTimeMillis();

        // Copied so later changes in the operation manager do not alter the adapter's data while
        // it is displayed.
        List<Operation> targetOperations = new ArrayList(
                listType == ListType.COMPLETE ? OperationManager.getCompletedOperations() :
                        OperationManager.getFailedOperations());

        RecyclerView recyclerView = new RecyclerView(context);
        // One sixth of the base size as vertical padding around the list; the cards add their own
        // margins.
        recyclerView.setPadding(0, settings.baseSize / 6, 0, settings.baseSize / 6);
        recyclerView.setAdapter(new OperationListAdapter(targetOperations));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setBackgroundColor(settings.light ? 251658240 : 268435455);
        setContentLayout(recyclerView);

        Section menu = new Section();
        // The single menu action clears whichever list matches this dialog's type.
        menu.addItem(new BasicItem(
                resources.getString(Strings.CLEAR_ACTION),
                null,
                menuItem -> onActionSelected(context, menuItem)));
        setMenuModel(menu);


        setMaximized(true);
    }

    private void onActionSelected(Context context, ClickableItem menuItem) {
        switch (listType) {
            case COMPLETE:
                OperationManager.clearCompleted(context);
                break;
            case FAIL:
                OperationManager.clearFailed(context);
                break;
        }
        // The dialog closes rather than emptying the shown list, since the adapter holds its own
        // copy.
        dismiss();
    }

    private class OperationViewHolder extends RecyclerView.ViewHolder {
        /**
         * Keeps the concrete card type so the adapter can call bind and collapse without a cast.
         */
        private final OperationItemView itemView;

        OperationViewHolder(OperationItemView itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    private class OperationItemView extends LinearLayout {
        private final IconTextCard headerView;
        private final TextView descriptionView;
        private final TextView timeView;
        private final TextView errorView;
        private final LinearLayout detailsContainer;
        /**
         * Set by bind; populateDetails reads it when the card is expanded.
         */
        private Operation operation;
        /**
         * Tracks whether the details table is currently built; onToggle flips it.
         */
        private boolean expanded = false;

        private OperationItemView() {
            super(OperationListDialog.this.context);
            setClipChildren(false);
            setClipToPadding(false);

            headerView = settings.createCard(ThemeBuilder.Surface.WINDOW);
            headerView.setFocusable(true);
            descriptionView = settings.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, null);
            headerView.addTextColumnView(descriptionView);
            timeView = settings.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_SUBTEXT_LIGHT, null);
            headerView.addTextColumnView(timeView);
            errorView = settings.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_ERROR, null);
            errorView.setVisibility(View.GONE);
            headerView.addTextColumnView(errorView);

            detailsContainer = new LinearLayout(context);
            detailsContainer.setOrientation(VERTICAL);
            detailsContainer.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, settings.smallSize));
            headerView.addTextColumnView(detailsContainer);
            // The whole card acts as the expand and collapse toggle.
            headerView.setOnClickListener(OperationItemView.this::onToggle);

            LinearLayout.LayoutParams headerViewLayoutParams = ViewUtil.linearLayoutParams(true, false);
            // With a base size of 48 this gives side margins of 24 px and top and bottom margins
            // of 8 px.
            headerViewLayoutParams.leftMargin = headerViewLayoutParams.rightMargin = settings.baseSize / 2;
            headerViewLayoutParams.topMargin = headerViewLayoutParams.bottomMargin = settings.baseSize / 6;
            headerView.setLayoutParams(headerViewLayoutParams);
            addView(headerView);
        }

        private void collapse() {
            // Details are removed rather than only hidden, so nothing stale remains when the view
            // is rebound to another operation.
            detailsContainer.removeAllViews();
            detailsContainer.setVisibility(View.GONE);
            expanded = false;
        }

        private void expand() {
            // The table is rebuilt from the operation on every expand, so it reflects the
            // operation's current figures.
            populateDetails();
            detailsContainer.setVisibility(View.VISIBLE);
            expanded = true;
        }

        private void onToggle(View view) {
            if (expanded) {
                collapse();
            } else {
                expand();
            }
        }

        private void populateDetails() {
            // Guards a toggle that arrives before any bind.
            if (operation == null) {
                return;
            }
            Context context = OperationListDialog.this.context;
            OperationSummary operationSummary = operation.getDefinition();

            // Cleared first so repeated expansion does not stack tables.
            detailsContainer.removeAllViews();
            DataTable table = settings.createAlternatingList(ThemeBuilder.Surface.WINDOW);
            detailsContainer.addView(table);
            long startTime = operation.getStartTime();
            long endTime = operation.getCompletionTime();

            long duration = endTime - startTime;
            if (endTime == 0) { // Operation is still running.
                duration = System.currentTimeMillis() - startTime;
            }

            table.addHeader(Strings.HEADER_TIMING);
            table.addLabeledTextRow(Strings.START_TIME, TextFormat.formatDateTime(context, startTime));
            if (endTime == 0) {
                table.addLabeledTextRow(Strings.END_TIME, Strings.IN_PROGRESS);
            } else {
                table.addLabeledTextRow(Strings.END_TIME, TextFormat.formatDateTime(context, endTime));
            }

            CharSequence durationString;
            // Under one second the raw milliseconds are shown: 750 ms gives "750" through the
            // milliseconds format, while 90,500 ms goes to the other branch as a 90-second
            // duration.
            if (duration < 1000) {
                durationString = resources.getString(Strings.MILLISECONDS_FORMAT, String.valueOf(duration));
                table.addLabeledTextRow(Strings.DURATION, durationString);
            } else {
                // Integer division drops the sub-second remainder.
                durationString = TextFormat.formatDuration((int) (duration / 1000), true);
                table.addLabeledTextRow(Strings.DURATION, durationString);
            }
            // The details header appears only when at least one of the three groups below will add
            // rows.
            if (operation.hasSpeedData() || operation.hasUnits() || operationSummary.getTracker() != null) {
                table.addHeader(Strings.DETAILS_HEADER);
                if (operation.hasSpeedData()) {
                    table.addLabeledTextRow(Strings.PROCESSED_BYTES, TextFormat.formatSize(operation.getProcessedBytes(), false));
                    // Total bytes, like the remaining count below, are shown only when the
                    // operation's status is not COMPLETED.
                    if (operation.getStatus() != Operation.OperationStatus.COMPLETED) {
                        table.addLabeledTextRow(Strings.TOTAL_BYTES, TextFormat.formatSize(operation.getTotalBytes(), false));
                    }
                    // Guards the division below against a zero duration.
                    if (duration > 0) {
                        // Multiplying before dividing keeps integer precision: 5,000,000 bytes
                        // over 2,000 ms gives 2,500,000 bytes per second.
                        long averageSpeed = (operation.getProcessedBytes() * 1000) / duration;
                        table.addLabeledTextRow(Strings.AVERAGE_SPEED, TextFormat.formatRate(context, averageSpeed, false));
                    }
                }
                if (operation.hasUnits()) {
                    table.addLabeledTextRow(Strings.PROCESSED_COUNT, String.valueOf(operation.getProcessedCount()));
                    if (operation.getStatus() != Operation.OperationStatus.COMPLETED) {
                        table.addLabeledTextRow(Strings.REMAINING_COUNT, String.valueOf(operation.getRemainingTotal()));
                    }
                }
                if (operationSummary.getTracker() != null) {
                    table.addLabeledTextRow(Strings.TRACKER_STATUS, operationSummary.getTracker().getLabel(context));
                }
            }

            Collection<MessageSource> messages = operation.getDefinition().getMessages();
            // Each message adds a subheader with its title followed by a text row with its body.
            if (messages.size() > 0) {
                table.addHeader(Strings.MESSAGES_HEADER);
                for (MessageSource message : messages) {
                    table.addSubheader(message.getTitle(context));
                    table.addTextRow(message.getMessage(context));
                }
            }
        }

        private void bind(Operation operation) {
            // Stored first so a later expand builds details for this operation.
            this.operation = operation;
            OperationSummary operationSummary = operation.getDefinition();
            final String iconName = operationSummary.getName();
            // The summary's name is used as the icon key; no name means no icon unless the fail
            // mark is added.
            Drawable icon = iconName == null ? null : ItemIcons.getIcon(resources, iconName);
            if (listType == ListType.FAIL) {
                FailMarkDrawable failMarkDrawable = new FailMarkDrawable();
                // Without a base icon the mark stands alone; otherwise it is the upper layer drawn
                // over the icon.
                icon = icon == null ? failMarkDrawable : new LayerDrawable(new Drawable[]{icon, failMarkDrawable});
            }
            headerView.setIcon(icon);
            headerView.setTitle(operationSummary.getTitle());

            CharSequence completedTimeString = TextFormat.formatDateTime(getContext(), operation.getCompletionTime());
            // An operation completed 125,000 ms before the dialog opened yields 125 seconds for
            // the short duration text.
            CharSequence recencyString = TextFormat.formatShortDuration((int) ((openTime - operation.getCompletionTime()) / 1000));
            timeView.setText(resources.getString(Strings.START_SUMMARY_FORMAT, completedTimeString, recencyString));

            CharSequence description = operationSummary.getDescription();
            descriptionView.setText(description);
            // Hidden when absent so the card shows no blank row.
            descriptionView.setVisibility(description == null ? View.GONE : View.VISIBLE);

            if (listType == ListType.FAIL && operation.getError() != null) {
                errorView.setText(operation.getError().describe(OperationListDialog.this.context));
                errorView.setVisibility(View.VISIBLE);
            } else {
                // Reset explicitly because a recycled card may still hold a previous operation's
                // error.
                errorView.setText(null);
                errorView.setVisibility(View.GONE);
            }
        }
    }

    private class OperationListAdapter extends RecyclerView.Adapter<OperationViewHolder> {
        /**
         * The snapshot taken in the dialog constructor; the adapter only reads it.
         */
        private final List<Operation> operations;

        private OperationListAdapter(List<Operation> operations) {
            this.operations = operations;
        }

        @Override
        public int getItemCount() {
            return operations.size();
        }

        @Override
        public void onBindViewHolder(OperationViewHolder holder, int position) {
            Operation operation = operations.get(position);
            // Collapsing before binding makes a recycled card start closed, with no details from
            // the operation it showed before.
            holder.itemView.collapse();
            holder.itemView.bind(operation);
        }

        @Override
        public OperationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses the same card type, built against the dialog's context.
            OperationItemView itemView = new OperationItemView();
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
            return new OperationViewHolder(itemView);
        }
    }

    private class FailMarkDrawable extends Drawable {
        /**
         * Reused across draws and reset each time, so the shape follows the current bounds.
         */
        private final Path path = new Path();
        private final Paint paint;

        FailMarkDrawable() {
            paint = new Paint();
            paint.setColor(resources.getColor(ColorIds.FAIL_MARK));
        }

        @Override
        public void draw(Canvas canvas) {
            path.reset();
            Rect bounds = getBounds();
            float width = bounds.width();
            float height = bounds.height();
            // For 100 by 100 bounds at the origin the band runs through (10,0), (100,90), (90,100)
            // and (0,10), a bar about 14 px thick from top left to bottom right.
            path.moveTo(bounds.left + width / 10f, bounds.top);
            path.lineTo(bounds.left + width, bounds.top + height * 9f / 10f);
            path.lineTo(bounds.left + width * 9f / 10f, bounds.top + height);
            path.lineTo(bounds.left, bounds.top + height / 10f);
            path.close();
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because only the diagonal band is painted, leaving the icon
            // beneath visible.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
