/*
 * A LinearLayout hosting a single ImageDisplayView child. That child draws either the owner's
 * placeholder drawable or the owner's bitmap, scaled to fit inside the padding at an opacity set
 * by fadeStep. The child reads the owner's state directly: the bitmap under the owner's lock, plus
 * aspectRatio, fixed sizes and the placeholder. setWidth and setHeight force a size and relayout,
 * and setImageBorderSize becomes the child's padding.
 */
package nextapp.maui.ui.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import app.util2.StreamSource;

public class ThumbnailView extends LinearLayout {

	public class ImageDisplayView extends View {

		/**
		 * The enclosing view, whose image, size and paint settings this view reads.
		 */
		ThumbnailView owner;

		/**
		 * Bitmap opacity from 0 to 1; until setFadeStep is called it is 0, which draws the bitmap
		 * fully transparent.
		 */
		private float fadeStep;

		private Matrix imageMatrix;

		private Rect contentRect;

		private int viewHeight;

		private int viewWidth;

		public ImageDisplayView(Context context, ThumbnailView owner) {
			super(context);
			this.owner = owner;
			imageMatrix = new Matrix();
			contentRect = new Rect();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// The placeholder is drawn whenever no image is requested or the requested one differs
			// from the current one; with no placeholder, nothing is drawn.
			if (owner.requestedImage == null || !owner.requestedImage.equals(owner.currentImage)) {
				Drawable nullImage = owner.nullImage;
				if (nullImage == null) {
					return;
				}

				// Null image specified.  Draw the null image centered in the view's canvas.
				canvas.getClipBounds(contentRect);

				int width = nullImage.getIntrinsicWidth();
				int height = nullImage.getIntrinsicHeight();

				if (width <= 0 || height <= 0) {
					return;
				}

				// The placeholder is shrunk to fit with its ratio kept, then centred. For example,
				// 200x100 in a 100x100 clip becomes 100x50 with its top at 25.
				if (width > contentRect.width()) {
					int maxWidth = contentRect.width();
					height = (int) (maxWidth / ((float) width / height));
					width = maxWidth;
				}

				if (height > contentRect.height()) {
					float ratio = (float) width / height;
					height = contentRect.height();
					width = (int) (height * ratio);
				}

				int left = contentRect.left + (contentRect.width() - width) / 2;
				int top = contentRect.top + (contentRect.height() - height) / 2;

				nullImage.setBounds(left, top, left + width, top + height);
				nullImage.draw(canvas);
				return;
			}

			// Bitmap area inside the padding, based on the viewWidth and viewHeight set in
			// onMeasure.
			contentRect.set(getPaddingLeft(), getPaddingTop(), viewWidth - getPaddingRight() - 1,
					viewHeight - getPaddingBottom() - 1);

			// The bitmap is read under the owner's lock and skipped if it is missing or recycled.
			synchronized (owner.lock) {
				if (owner.bitmap == null || owner.bitmap.isRecycled()) {
					return;
				}

				imageMatrix.reset();

				float matrixScale;
				float translateX;
				float translateY;

				float bitmapWidth = owner.bitmap.getWidth();
				float bitmapHeight = owner.bitmap.getHeight();

				// Above 1.2 the bitmap fills the content height and is centred horizontally;
				// otherwise it fills the width and is centred vertically. A 60x40 bitmap in a
				// 120x100 area scales by 2 to 120x80, with translateY 10.
				if (owner.aspectRatio > 1.2f) {
					matrixScale = (float) contentRect.height() / owner.bitmap.getHeight();
					translateX = (contentRect.width() - bitmapWidth * matrixScale) / 2f;
					translateY = 0;
				} else {
					matrixScale = (float) contentRect.width() / owner.bitmap.getWidth();
					translateX = 0;
					translateY = (contentRect.height() - bitmapHeight * matrixScale) / 2f;
				}

				imageMatrix.postScale(matrixScale, matrixScale);
				imageMatrix.postTranslate(translateX + getPaddingLeft(), translateY + getPaddingTop());

				// fadeStep 0.5 gives alpha 127; values outside 0..1 are clamped.
				int alpha = Math.min(255, Math.max(0, (int) (fadeStep * 255)));
				owner.bitmapPaint.setAlpha(alpha);

				canvas.drawBitmap(owner.bitmap, imageMatrix, owner.bitmapPaint);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width;
			if (owner.fixedWidth > 0) {
				width = owner.fixedWidth;
				viewWidth = width;
			} else {
				width = MeasureSpec.getSize(widthMeasureSpec);
				int mode = MeasureSpec.getMode(widthMeasureSpec);
				if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
					viewWidth = width;
				} else {
					// Assume a sensible starting point.
					viewWidth = 100;
				}
			}

			int height;
			if (owner.fixedHeight > 0) {
				height = owner.fixedHeight;
			} else {
				// Without a fixed height, height is width / 1.2, so a width of 120 gives 100.
				height = (int) (viewWidth / 1.2f);
			}
			viewHeight = height;

			setMeasuredDimension(viewWidth, viewHeight);
		}

		@Keep
		public void setFadeStep(float fadeStep) {
			this.fadeStep = fadeStep;
			invalidate();
		}
	}

	protected ThumbnailView(Context context) {
		super(context);
		// Guards the bitmap while onDraw reads it.
		lock = new Object();
		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		displayView = new ImageDisplayView(context, this);
		addView(displayView);
	}

	private float aspectRatio;

	private Bitmap bitmap;

	private Paint bitmapPaint;

	private ImageDisplayView displayView;

	private int fixedWidth;

	private int fixedHeight;

	private long animationDuration;

	private int imageBorderSize;

	private Drawable nullImage;

	private StreamSource currentImage;

	private StreamSource requestedImage;

	private Object lock;

	public StreamSource getImage() {
		return currentImage;
	}

	public void setAnimationDuration(long animationDuration) {
		this.animationDuration = animationDuration;
	}

	/**
	 * A positive value overrides the measured height; 0 or less lets onMeasure derive it from the
	 * width.
	 */
	public void setHeight(int height) {
		fixedHeight = height;
		displayView.invalidate();
		displayView.requestLayout();
	}

	/**
	 * The border becomes equal padding on every side of the display view, which shrinks the area
	 * the bitmap is fitted into.
	 */
	public void setImageBorderSize(int borderSize) {
		imageBorderSize = borderSize;
		displayView.setPadding(imageBorderSize, imageBorderSize, imageBorderSize, imageBorderSize);
	}

	public void setNullImage(Drawable nullImage) {
		this.nullImage = nullImage;
	}

	/**
	 * A positive value overrides the width from the measure spec.
	 */
	public void setWidth(int width) {
		fixedWidth = width;
		displayView.invalidate();
		displayView.requestLayout();
	}
}
