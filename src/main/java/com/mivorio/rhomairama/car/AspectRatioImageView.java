package com.mivorio.rhomairama.car;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * AspectRatioImageView is capable of maintaining a fixed aspect ratio.
 * 
 * Attempts to use intrinsic width and height provided by the ImageView's
 * drawable (image).
 * 
 * Optionally will match the size of another view (useful for dealing
 * with views that are constrained by margins of layouts).
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 1 of the ratio mode sets this flag and bit 2 sets useHeightRatio, so mode 3 enables both
	 * and mode 0 leaves measuring to ImageView.
	 */
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int relativeToViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray styleAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		int ratioMode = styleAttrs.getInt(R.styleable.AspectRatioImageView_aspectMode, 0);
		useWidthRatio = (ratioMode & 1) == 1;
		useHeightRatio = (ratioMode & 2) == 2;

		// -1 means no reference view; onMeasure tests for exactly -1.
		relativeToViewId = styleAttrs.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);

		// Both ratios default to 1.0, and the reference-view search runs only when at least one of
		// them differs from 1.0.
		widthRatio = styleAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		heightRatio = styleAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);

		styleAttrs.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

		// Only ancestors are searched, starting at the parent, and the first ancestor with a
		// matching id ends the walk; it also ends at the root, whose parent is not a view.
		if (relativeToViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = getParent();
			View v = parent instanceof View ? (View) parent : null;
			while (v != null) {

				if (v.getId() == relativeToViewId) {

					ViewGroup.LayoutParams params = v.getLayoutParams();

					if (params != null) {
						
						// An explicit layout size wins. MATCH_PARENT and WRAP_CONTENT are
						// negative, so the measured size is used instead; e.g. width 400, ratio
						// 0.5, horizontal padding 20 gives 180.
						double relativeWidth = params.width > 0 ? params.width : v.getMeasuredWidth();
						relativeWidth = relativeWidth * widthRatio - paddingH;

						double relativeHeight = params.height > 0 ? params.height : v.getMeasuredHeight();
						relativeHeight = relativeHeight * heightRatio - paddingV;

						// The reference view can only shrink the bounds. Non-positive results are
						// ignored.
						if (relativeWidth > 0 && maxWidth > relativeWidth) {
							maxWidth = relativeWidth;
						}

						if (relativeHeight > 0 && maxHeight > relativeHeight) {
							maxHeight = relativeHeight;
						}

					}

					break;

				} else {
					parent = v.getParent();
					v = parent instanceof View ? (View) parent : null;
				}

			}
		}

		Drawable drawable = getDrawable();

		if (drawable != null) {

			if (useWidthRatio && useHeightRatio) {

				// Use drawable's intrinsic size - scale width / height proportionally to width / height respectively
				
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();

				// Drawables with no intrinsic size report -1, which falls back to default
				// measuring.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {

					double ratioW = maxWidth / intrinsicWidth;
					double ratioH = maxHeight / intrinsicHeight;

					// The smaller scale makes the image fit both bounds; e.g. intrinsic 200x100 in
					// 300x300 gives 1.5 and 3, so 1.5 and 300x150 plus padding. Math.abs keeps the
					// scale non-negative when padding exceeds the spec size.
					ratioW = Math.min(Math.abs(ratioW), Math.abs(ratioH));

					// Adding .5 rounds to the nearest pixel before the int cast truncates.
					widthSize = (int) (intrinsicWidth * ratioW + .5) + paddingH;
					heightSize = (int) (intrinsicHeight * ratioW + .5) + paddingV;

					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) {

				// Use drawable's intrinsic width / height ratio to scale height (width fixed)
				
				double intrinsicWidth = drawable.getIntrinsicWidth();

				if (intrinsicWidth > 0) {
					// Width keeps the incoming spec; e.g. intrinsic 400x300 at max width 200 gives
					// a height of 150.
					double height = maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth;

					int measuredHeight = (int) (.5 + height) + paddingV;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
					
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (useHeightRatio) {
				
				// Use drawable's intrinsic height / width ratio to scale width (height fixed)

				double intrinsicHeight = drawable.getIntrinsicHeight();

				if (intrinsicHeight > 0) {
				
					// Mirror of the width case: intrinsic 300x400 at max height 200 gives a width
					// of 150.
					double width = maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight;

					int measuredWidth = (int) (.5 + width) + paddingH;

					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
					
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

}
