/*
 * Builds a circular progress dialog: a shadow circle sits under a square indicator area. That area
 * holds a CircularProgressView ring and, clipped to the ring's inner circle, a content column with
 * an optional cancel button. The progress view starts spinning as soon as the dialog is built. The
 * indicator margins and the window size in onStart both come from the same ShadowPreset, so the
 * indicator stays dialogSize wide and high with the shadow spread around it. Subclasses fill
 * contentLayout and may override onCancel.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.card.ShadowPreset;
import app.ui.layout.ThemeBuilder;
import app.res.ColorIds;
import app.res.Styles;
import app.res.Strings;
import app.ui.util.ViewUtil;

import nextapp.fx.ui.animation.ViewAnimations;
import nextapp.fx.ui.res.Theme;

/**
 * An alternate type of progress dialog, with circular clipping and animation.
 */
public class ProgressDialog extends DismissableDialog {

	private final int dialogSize;
	protected final CircularProgressView progress;
	protected final LinearLayout contentLayout;
	protected final ThemeBuilder theme;

	private final ShadowPreset dimens;
	private final FrameLayout root;

	public ProgressDialog(Context context, int options) {
		super(context, Styles.dialog_translucent);

		theme = ThemeBuilder.from(context);

		Resources resources = context.getResources();

		setCanceledOnTouchOutside(false);

		Window window = getWindow();
		if (window != null) {
			if (theme.settings.isAnimation()) {
				window.setWindowAnimations(Styles.dialog_animation);
			}
		}

		dialogSize = ViewUtil.dpToPxInt(context, 275);
		dimens = ShadowPreset.Z3;

		root = new FrameLayout(context);

		// Added first so it sits under the indicator; its offsets match the indicator's left and
		// top margins below.
		CircleIndicatorView shadow = new CircleIndicatorView(context, dialogSize, dimens);
		root.addView(shadow);

		FrameLayout indicator = new FrameLayout(context);
		FrameLayout.LayoutParams rootLayoutParams = ViewUtil.frameLayoutParams(true, true);
		// The margins leave room for the shadow at the sides, top and bottom, matching the window
		// size set in onStart.
		rootLayoutParams.leftMargin = rootLayoutParams.rightMargin = (int) dimens.getBlurRadius(context);
		rootLayoutParams.topMargin = (int) dimens.getInset(context);
		rootLayoutParams.bottomMargin = (int) dimens.getExtent(context);

		indicator.setLayoutParams(rootLayoutParams);
		root.addView(indicator);

		int pad =  ViewUtil.dpToPxInt(context, 20);

		this.progress = new CircularProgressView(context);
		progress.setFillColor(resources.getColor(theme.light ? ColorIds.PROGRESS_FILL_LIGHT : ColorIds.PROGRESS_FILL_DARK));

		int completeColor = theme.palette.getColor(resources, Theme.ThemeColor.progressComplete);
		int remainingColor = theme.palette.getColor(resources, Theme.ThemeColor.progressRemaining);
		// A palette colour of 0 is replaced by a fallback.
		if (completeColor == 0) {
			completeColor = resources.getColor(ColorIds.PROGRESS_FALLBACK);
		}
		if (remainingColor == 0) {
			remainingColor = 0xffffffff;
		}
		progress.setColors(new int[] {completeColor, remainingColor});

		// Starts the spin loop now, on the thread that builds the dialog.
		progress.startIndeterminate();
		indicator.addView(progress);

		CircleClipLayout circleClipLayout = new CircleClipLayout(context);
		// The 20dp padding matches the progress view's default ring width, so on a square area the
		// clip circle lies on the ring's inner edge.
		circleClipLayout.setPadding(pad, pad, pad, pad);
		indicator.addView(circleClipLayout);

		LinearLayout vbox = new LinearLayout(context);
		vbox.setOrientation(LinearLayout.VERTICAL);
		circleClipLayout.addView(vbox);

		contentLayout = new LinearLayout(context);
		// Weight 1 lets the content fill the column above the cancel row.
		contentLayout.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
		vbox.addView(contentLayout);

		// Option bit 1 adds a cancel button.
		if ((options & 1) != 0) {
			vbox.addView(createDivider());

			TextView cancel = new TextView(context);
			cancel.setBackground(theme.createBackground(ThemeBuilder.Surface.WINDOW, ThemeBuilder.BackgroundStyle.EFFECT_ONLY));
			cancel.setGravity(Gravity.CENTER);
			cancel.setText(resources.getString(Strings.CANCEL).toUpperCase());
			LinearLayout.LayoutParams cancelParams = ViewUtil.linearLayoutParams(true, false);
			cancelParams.height = theme.spacing * 4;
			cancelParams.gravity = Gravity.CENTER;
			cancel.setLayoutParams(cancelParams);
			cancel.setOnClickListener(this::onCancelClicked);
			vbox.addView(cancel);
		}

		setContentView(root);
	}

	private View createDivider() {
		View divider = new View(getContext());
		divider.setBackgroundColor(theme.light ? 0x4f000000 : 0x4fffffff);
		LinearLayout.LayoutParams dividerLayoutParams = ViewUtil.linearLayoutParams(true, false);
		dividerLayoutParams.height = 1;
		divider.setLayoutParams(dividerLayoutParams);
		return divider;
	}

	private void onCancelClicked(View target) {
	    // The hook runs before the dialog is dismissed.
	    onCancel();
		dismiss();
	}

	/**
	 * Empty hook for subclasses, called when the cancel button is clicked.
	 */
	protected void onCancel() {
	}

	@Override
	protected View getContentView() {
		return root;
	}

	@Override
	protected void onStart() {
		super.onStart();

		Context context = getContext();

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = getWindow();
		if (window != null) {
			lp.copyFrom(window.getAttributes());
		}
		// Example: a dialogSize of 800 px and a blur radius of 16 px give a window 832 px wide;
		// the height adds the inset and extent instead.
		lp.width = (int) ((float) dialogSize + dimens.getBlurRadius(context) * 2);
		lp.height = (int) ((float) dialogSize + dimens.getInset(context) + dimens.getExtent(context));
		getWindow().setAttributes(lp);
	}

	@Override
	public void show() {
		super.show();

		// Skips the scale-in when a dismissal has already been requested.
		if (theme.settings.isAnimation() && ! isRequestDismiss()) {
			ViewAnimations.scaleTransition(500, null, false, root);
		}
	}
}
