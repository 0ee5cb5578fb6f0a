/*
 * Shows the state of a running operation as a vertical stack of centered text lines inside a
 * scroll view: status detail, description, item position, byte progress and remaining time. The
 * constructor builds every view once; updateLabels and updateProgress then read the Operation and
 * change only text and visibility, hiding rows whose data is absent so they take no space.
 */
package app.ui.operation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.core3.ObjectUtils;
import app.operation.OperationSummary;
import app.res.Strings;
import app.text.SpanText;
import app.text.TextFormat;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;
import nextapp.xf.operation.Operation;

class OperationStatusView extends ScrollView {
    private final ThemeBuilder theme;
    private final Resources resources;
    /**
     * Left package-visible and not given text in this class.
     */
    final TextView primaryText;
    private final TextView detailText;
    private final TextView description;
    private final TextView positionText;
    private final TextView sizeText;
    private final TextView remainingTimeText;

    public OperationStatusView(Context context) {
        super(context);

        theme = ThemeBuilder.from(context);
        resources = getResources();

        LinearLayout scrollContent = new LinearLayout(context);
        // Center-vertical gravity places the column in the middle of the scroll area when it is
        // shorter than the view.
        FrameLayout.LayoutParams layoutParams = ViewUtil.frameLayoutParams(true, false);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        scrollContent.setLayoutParams(layoutParams);
        // Side padding is twice the theme base size, for example 32 with a base of 16; top and
        // bottom get none.
        scrollContent.setPadding(theme.baseSize << 1, 0, theme.baseSize << 1, 0);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        addView(scrollContent);

        TextView errorIndicator = theme.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_ERROR,
                resources.getString(Strings.error_label).toUpperCase());
        errorIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        errorIndicator.setGravity(Gravity.CENTER_HORIZONTAL);
        errorIndicator.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        // Added as GONE, so it takes no space in the column.
        errorIndicator.setVisibility(View.GONE);
        scrollContent.addView(errorIndicator);

        primaryText = theme.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, null);
        primaryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        primaryText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        primaryText.setGravity(Gravity.CENTER_HORIZONTAL);
        primaryText.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        scrollContent.addView(primaryText);

        scrollContent.addView(createSpacer());

        detailText = theme.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, null);
        detailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
        detailText.setGravity(Gravity.CENTER_HORIZONTAL);
        detailText.setSingleLine();
        detailText.setEllipsize(TextUtils.TruncateAt.END);
        detailText.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        scrollContent.addView(detailText);

        description = theme.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT_LIGHT, null);
        description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
        description.setGravity(Gravity.CENTER_HORIZONTAL);
        // Exactly two lines, so the column's height stays the same whether the description is
        // short or long; longer text ends in an ellipsis.
        description.setMinLines(2);
        description.setMaxLines(2);
        description.setEllipsize(TextUtils.TruncateAt.END);
        description.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        scrollContent.addView(description);

        scrollContent.addView(createSpacer());

        positionText = theme.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, null);
        positionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        positionText.setGravity(Gravity.CENTER_HORIZONTAL);
        // Hidden at first; updateProgress shows it only when more than one item remains.
        positionText.setVisibility(View.GONE);
        positionText.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        scrollContent.addView(positionText);

        sizeText = theme.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, null);
        sizeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        sizeText.setGravity(Gravity.CENTER_HORIZONTAL);
        sizeText.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        scrollContent.addView(sizeText);

        remainingTimeText = theme.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, null);
        remainingTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        remainingTimeText.setGravity(Gravity.CENTER_HORIZONTAL);
        remainingTimeText.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        scrollContent.addView(remainingTimeText);
    }

    /**
     * A fixed gap of a quarter of the base size using integer division, so a base of 16 gives 4
     * and a base of 3 gives 0.
     */
    private View createSpacer() {
        View spacer = new View(getContext());
        LinearLayout.LayoutParams layoutParams = ViewUtil.linearLayoutParams(false, false);
        layoutParams.height = theme.baseSize / 4;
        spacer.setLayoutParams(layoutParams);
        return spacer;
    }

    /**
     * Formats processed and total bytes in one shared unit chosen from the larger value, adding
     * '+' after a partial total and '?' when no total is known.
     */
    private CharSequence formatSizeProgress(Operation operation) {
        long embellishedFinal;

        long completed = operation.getProcessedBytes();
        long estimated = operation.getTotalBytes();
        boolean estimatedIncomplete = operation.isPartial();

        // The unit follows the larger of the two values.
        if (estimated > completed) {
            embellishedFinal = estimated;
        } else {
            embellishedFinal = completed;
        }

        CharSequence completedString;
        CharSequence estimatedString;
        String suffix;
        // Thresholds are powers of 1024. For 524288 processed of 3145728, the larger value reaches
        // 1048576, so both are shown in MiB, about 0.5 and 3.0, with one decimal place.
        if (embellishedFinal >= (1024L * 1024L * 1024L)) {
            completedString = TextFormat.formatOneDecimal(completed / 1024f / 1024f / 1024f);
            estimatedString = TextFormat.formatOneDecimal(estimated / 1024f / 1024f / 1024f);
            // The no-break space keeps the number and unit on one line.
            suffix = "\u00A0GiB";
        } else if (embellishedFinal >= (1024L * 1024L)) {
            completedString = TextFormat.formatOneDecimal(completed / 1024f / 1024f);
            estimatedString = TextFormat.formatOneDecimal(estimated / 1024f / 1024f);
            suffix = "\u00A0MiB";
        } else if (embellishedFinal >= 1024L) {
            completedString = TextFormat.formatOneDecimal(completed / 1024f);
            estimatedString = TextFormat.formatOneDecimal(estimated / 1024f);
            suffix = "\u00A0KiB";
        } else {
            completedString = TextFormat.formatWhole((float) completed);
            estimatedString = TextFormat.formatWhole(estimated);
            suffix = "\u00A0Bytes";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(completedString).append('/');
        // A total of zero or less prints "?" instead of a number: 2048 processed with no total
        // gives "2.0/? KiB", the unit still chosen from the processed count.
        if (estimated > 0) {
            sb.append(estimatedString);
            if (estimatedIncomplete) {
                sb.append('+');
            }
        } else {
            sb.append("?");
        }
        sb.append(suffix);
        return sb;
    }

    /**
     * Calls setVisibility only when the state differs; hiding uses GONE so the row gives up its
     * space.
     */
    private static void showOrHide(View view, boolean show) {
        if (show) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view.getVisibility() != View.GONE) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the status text and the definition's description, each only when non-null and
     * different from the definition title as judged by ObjectUtils.objectsEqual; otherwise that
     * row is hidden.
     */
    void updateLabels(Operation operation) {
        OperationSummary summary = operation.getDefinition();
        CharSequence title = summary.getTitle();

        CharSequence detail = operation.getStatusText();
        if (detail != null && !ObjectUtils.objectsEqual(detail, title)) {
            showOrHide(detailText, true);
            detailText.setText(SpanText.capitalWords(detail));
        } else {
            showOrHide(detailText, false);
        }

        CharSequence descriptionText = summary.getDescription();
        if (descriptionText != null && !ObjectUtils.objectsEqual(descriptionText, title)) {
            showOrHide(description, true);
            description.setText(descriptionText);
        } else {
            showOrHide(description, false);
        }
    }

    void updateProgress(Operation operation) {
        // Byte progress appears only when the operation reports speed data.
        if (operation.hasSpeedData()) {
            sizeText.setText(formatSizeProgress(operation));
            showOrHide(sizeText, true);
        } else {
            showOrHide(sizeText, false);
        }

        long remaining = operation.getRemainingTotal();
        // Shown only with two or more items remaining. The processed count is made one-based for
        // display, so 2 processed with 5 remaining passes 3 and 5 to the position format.
        if (remaining > 1) {
            showOrHide(positionText, true);
            positionText.setText(resources.getString(Strings.position_format, operation.getProcessedCount() + 1, remaining));
        } else {
            showOrHide(positionText, false);
        }

        long remainingTime = operation.getRemainingTime();
        // A negative remaining time hides the row; zero or more is cast to int and shown through
        // TextFormat.formatClock.
        if (remainingTime < 0) {
            showOrHide(remainingTimeText, false);
        } else {
            showOrHide(remainingTimeText, true);
            remainingTimeText.setText(resources.getString(Strings.time_format, TextFormat.formatClock((int) remainingTime)));
        }
    }
}
