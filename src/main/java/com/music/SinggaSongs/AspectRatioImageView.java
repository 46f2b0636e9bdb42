package com.music.SinggaSongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that can automatically adjust either its height to width ratio
 * or its width to height ratio in order to match the ratio of its assigned
 * drawable.
 * <p>
 * If only adjustHeight is true, then the ratio of the height to width of the
 * assigned drawable is used to determine the height of this ImageView given
 * its width.
 * <p>
 * If only adjustWidth is true, then the ratio of the width to height of the
 * assigned drawable is used to determine the width of this ImageView given
 * its height.
 * <p>
 * If both adjustHeight and adjustWidth are true, then the ratio is as above,
 * but the ImageView's intrinsic height and width are restricted by the
 * available width and height.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * <p>
	 * Creates an <code>AspectRatioImageView</code> from its styled
	 * attributes.
	 * </p>
	 * 
	 * @param context
	 *            the application's environment
	 * @param attrs
	 *            the attributes specified for the <code>AspectRatioImageView</code>
	 *            in an XML resource file
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * <p>
	 * Creates an <code>AspectRatioImageView</code> from its styled
	 * attributes.
	 * </p>
	 * 
	 * @param context
	 *            the application's environment
	 * @param attrs
	 *            the attributes specified for the <code>AspectRatioImageView</code>
	 *            in an XML resource file
	 * @param defStyle
	 *            the default style to apply to this view
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attributes are read with defStyle as the default style attribute and no default style
		// resource, so values come only from XML or the theme.
		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust flags: 1 = height, 2 = width
		adjustHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// NO_ID means no ancestor was named, which switches off the ancestor limit in onMeasure.
		parentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_ancestorId, NO_ID);
		widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		styledAttrs.recycle();
	}

	/**
	 * <p>
	 * Measures this ImageView so that it keeps the aspect ratio of its
	 * drawable in the manner described in the class documentation.
	 * </p>
	 * 
	 * @param widthMeasureSpec
	 *            the horizontal space requirements as imposed by the parent
	 * @param heightMeasureSpec
	 *            the vertical space requirements as imposed by the parent
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int padding = getPaddingLeft() + getPaddingRight();
		final int vertPad = getPaddingTop() + getPaddingBottom();
		double availableWidth = widthSize - padding;
		double availableHeight = heightSize - vertPad;
		// Limit the available size to the given fraction of the size of the
		// ancestor whose id was specified.
		if (parentId != NO_ID) {
			// A ratio pair of 1.0 and 1.0 skips the search, so naming an ancestor without a ratio
			// has no effect.
			if (widthRatio != 1.0 || heightRatio != 1.0) {
				ViewParent parent = getParent();
				// Walks up until the first ancestor with the given id; if none matches, the
				// available size stays as the measure spec gave it. The walk ends at the first
				// parent that is not a View, such as the root of the window.
				while (parent instanceof View) {
					final View parentView = (View) parent;
					final int id = parentView.getId();
					if (id == parentId) {
						final ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
						if (parentLayoutParams != null ) {
							double parentWidth;
							double parentHeight;
							// A fixed layout size wins; for match_parent or wrap_content the last
							// measured size is used, which may be zero before the ancestor's first
							// measure pass.
							if (parentLayoutParams.width > 0) {
								parentWidth = parentLayoutParams.width;
							} else {
								parentWidth = parentView.getMeasuredWidth();
							}
							// For example a 400 px wide ancestor, widthRatio 0.5 and 20 px of
							// padding give 400 * 0.5 - 20 = 180 px.
							double newWidth = parentWidth * widthRatio - padding;
							if (parentLayoutParams.height > 0) {
								parentHeight = parentLayoutParams.height;
								parentHeight = parentHeight * heightRatio - vertPad;
							} else {
								parentHeight = parentView.getMeasuredHeight();
								parentHeight = parentHeight * heightRatio - vertPad;
							}
							// The limit only ever shrinks the available size, and a non-positive
							// result is ignored rather than collapsing the view.
							if (newWidth > 0 && availableWidth > newWidth) {
								availableWidth = newWidth;
							}
							if (parentHeight > 0 && availableHeight > parentHeight) {
								availableHeight = parentHeight;
							}
						}
						break;
					}
					parent = parentView.getParent();
				}
			}
		}
		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustHeight && adjustWidth) {
				final double width = drawable.getIntrinsicWidth();
				final double height = drawable.getIntrinsicHeight();
				if (width > 0 && height > 0) {
					// Math.abs keeps the scale non-negative when padding exceeds the spec size and
					// the available size turns negative.
					final double widthScale = Math.abs(availableWidth / width);
					final double heightScale = Math.abs(availableHeight / height);
					// The smaller scale makes the drawable fit inside both limits; for example a
					// 200x100 drawable in 300x300 gives min(1.5, 3.0) = 1.5, so 300x150.
					final double scale = Math.min(widthScale, heightScale);
					// Adding 0.5 before the int cast rounds to the nearest pixel for these
					// non-negative values.
					final int adjustedWidth = (int) (0.5 + width * scale);
					final int adjustedHeight = (int) (0.5 + height * scale);
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(padding + adjustedWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(vertPad + adjustedHeight, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				final double width = drawable.getIntrinsicWidth();
				// Drawables without an intrinsic size report -1, so they fall back to normal
				// measuring instead of dividing by it.
				if (width > 0) {
					final double height = drawable.getIntrinsicHeight();
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(vertPad + (int) (0.5 + availableWidth * height / width), MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				final double height = drawable.getIntrinsicHeight();
				if (height > 0) {
					final double width = drawable.getIntrinsicWidth();
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(padding + (int) (0.5 + availableHeight * width / height), MeasureSpec.EXACTLY),
						heightMeasureSpec
					);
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
