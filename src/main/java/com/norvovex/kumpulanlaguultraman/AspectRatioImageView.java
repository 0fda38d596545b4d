package com.norvovex.kumpulanlaguultraman;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that resizes itself to keep the drawable's aspect ratio. It can also cap its size by
 * an ancestor with a given ID, scaled by widthRatio and heightRatio.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean fitWidth;
	private final boolean fitHeight;
	// Resource ID of parent View from which to get size, if it's specified.
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attributeSet)
	{
		this(context, attributeSet, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attributeSet, int defaultStyle)
	{
		super(context, attributeSet, defaultStyle);

		TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defaultStyle, 0);

		// Get bitmask containing values for resize types that we must perform.
		int fitMode = attributes.getInt(R.styleable.AspectRatioImageView_fitMode, 0);

		// fitMode is a bitmask: 1 fits the width and 2 fits the height. A value of 3 sets
		// both, which scales to fit inside the measured box.
		fitWidth = (fitMode & RESIZE_MODE_FIT_WIDTH) == RESIZE_MODE_FIT_WIDTH;
		fitHeight = (fitMode & RESIZE_MODE_FIT_HEIGHT) == RESIZE_MODE_FIT_HEIGHT;

		// Resource ID of parent View from which to get size, if it's specified.
		parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);

		// Both ratios default to 1.0. When both stay at 1.0, the ancestor lookup in onMeasure is
		// skipped even if parentViewId is set.
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		attributes.recycle();
	}

	@Override
	protected void onMeasure(int itsWidthSpec, int itsHeightSpec)
	{
		int horizontalPadding = getPaddingLeft() + getPaddingRight();	// Padding must always be added back into the size of the final View.
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Use values from specs as a starting point.
		double theirWidth = MeasureSpec.getSize(itsWidthSpec) - horizontalPadding;
		double theirHeight = MeasureSpec.getSize(itsHeightSpec) - verticalPadding;
		// If the caller wants to set our width/height relative to the parent, get the parent.
		if((parentViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			View parentView;
			View actualParent = (View)getParent();
			// The loop stops at the first ancestor with a matching ID or at a null parent. With no
			// match, the spec sizes are used unchanged.
			do	// Loop up through parents until we find the one with the correct resource ID.
			{
				parentView = actualParent;
				if(parentView == null)
					break;
				if(parentView.getId() == parentViewId)
				{
					// If we get here, we've found the parent View on which to base the new size.
					// Prefer the size from LayoutParams, falling back to the measured size.
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if(params != null)
					{
						double maxWidth;
						double maxHeight;
						if(params.width > 0)	// Non-positive values (MATCH_PARENT, WRAP_CONTENT) use the measured size.
						{
							// Example: params.width 400, widthRatio 0.5 and horizontalPadding 20 give
							// maxWidth 180.
							maxWidth = (params.width * widthRatio) - horizontalPadding;
						}
						else
						{
							maxWidth = (parentView.getMeasuredWidth() * widthRatio) - horizontalPadding;
						}
						if(params.height > 0)	// Non-positive values (MATCH_PARENT, WRAP_CONTENT) use the measured size.
						{
							maxHeight = (params.height * heightRatio) - verticalPadding;
						}
						else
						{
							maxHeight = (parentView.getMeasuredHeight() * heightRatio) - verticalPadding;
						}
						// Use calculated width/height as upper limits, ignoring non-positive results.
						if((maxWidth > 0.0) && (theirWidth > maxWidth))
							theirWidth = maxWidth;
						if((maxHeight > 0.0) && (theirHeight > maxHeight))
							theirHeight = maxHeight;
					}
					break;
				}
				actualParent = (View)parentView.getParent();
			}
			while(true);
		}

		// We have the "best" parent-specified width/height in theirWidth/theirHeight.
		Drawable drawable = getDrawable();	// Will be null if no image is set to the View.
		// With no drawable, or with neither flag set, ImageView measures as usual.
		if(drawable != null)
		{
			if(fitWidth && fitHeight)
			{
				double imageWidth = drawable.getIntrinsicWidth();
				double imageHeight = drawable.getIntrinsicHeight();
				// Guard against invalid width or height from the Drawable.
				if((imageWidth > 0) && (imageHeight > 0))
				{
					// Scale requested width/height so it preserves the image's aspect ratio.
					// The smaller scale factor keeps both edges within the requested size.
					double widthScale = Math.abs(theirWidth / imageWidth);
					double heightScale = Math.abs(theirHeight / imageHeight);
					// Example: a 300x300 request and a 600x400 image give scales 0.5 and 0.75. The
					// smaller one, 0.5, yields 300x200.
					double scaleFactor = Math.min(widthScale, heightScale);
					theirWidth = scaleFactor * imageWidth;
					theirHeight = scaleFactor * imageHeight;
					// Adding 0.5 so the cast rounds to the nearest integer.
					super.onMeasure(	MeasureSpec.makeMeasureSpec((int)(theirWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
										MeasureSpec.makeMeasureSpec((int)(theirHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(itsWidthSpec, itsHeightSpec);
				}
			}
			else if(fitWidth)	// Only Image fits width
			{
				double imageWidth = drawable.getIntrinsicWidth();
				if(imageWidth > 0) // Guard against invalid width from the Drawable.
				{
					// Multiply first, then divide.
					double newHeight = (theirWidth * drawable.getIntrinsicHeight()) / imageWidth;
					// Adding 0.5 so the cast rounds to the nearest integer.
					super.onMeasure(itsWidthSpec, MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(itsWidthSpec, itsHeightSpec);
				}
			}
			else if(fitHeight)	// Only Image fits height
			{
				double imageHeight = drawable.getIntrinsicHeight();
				if(imageHeight > 0) // Guard against invalid height from the Drawable.
				{
					// Multiply first, then divide.
					double newWidth = (theirHeight * drawable.getIntrinsicWidth()) / imageHeight;
					// Adding 0.5 so the cast rounds to the nearest integer.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), itsHeightSpec);
				}
				else
				{
					super.onMeasure(itsWidthSpec, itsHeightSpec);
				}
			}
			else	// Neither width nor height fits Drawable.
			{
				super.onMeasure(itsWidthSpec, itsHeightSpec);
			}
		}
		else	// No drawable set to View.
		{
			super.onMeasure(itsWidthSpec, itsHeightSpec);
		}
	}

	/**
	 * These values must match the bits checked in the constructor.
	 */
	private static final int RESIZE_MODE_FIT_WIDTH = 1;
	private static final int RESIZE_MODE_FIT_HEIGHT = 2;
}
