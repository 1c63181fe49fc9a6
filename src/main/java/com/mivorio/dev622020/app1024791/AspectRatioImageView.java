package com.mivorio.dev622020.app1024791;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to the aspect ratio of its drawable (if known) rather than
 * filling an arbitrary bounding area.
 *
 * Optionally an ancestor view can be given together with width and height ratios. The space
 * available to this view is then limited to that ancestor's size multiplied by those ratios.
 */
public class AspectRatioImageView extends ImageView {
	// controls in which directions to fit to the drawable's aspect ratio
	private final boolean fitWidth;
	/**
	 * Both flags are decoded from one int attribute: bit 1 sets fitWidth, bit 2 sets fitHeight, so
	 * a value of 3 fits in both directions.
	 */
	private final boolean fitHeight;

	// specifies the ancestor (optional), plus factors by which the ancestor's size is scaled
	private final int parentId;
	/**
	 * A ratio of 1.0 in both directions turns the ancestor lookup off, even when parentId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// obtain custom styleable attrs: 0 = fit flags, 1 = height ratio, 2 = parent id,
		// 3 = width ratio
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
				defStyle, 0);
		int fit = a.getInt(R.styleable.AspectRatioImageView_fit, 0);
		fitWidth = ((fit & 1) == 1);
		fitHeight = ((fit & 2) == 2);
		// NO_ID means no ancestor was given; onMeasure skips the ancestor walk for it.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// The TypedArray must be recycled only after every attribute has been read into a final
		// field.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// determine our padding so we can deduct that from our measurements
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

		// determine our total size additional to our padding
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		// now look for a specified parent and if present, use our scaled dimensions if they are
		// smaller
		View parent = null;
		// The walk stops at the first ancestor with a matching id; if none matches, the spec
		// limits stand unchanged.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			for (parent = this.getParent() instanceof View ? (View)this.getParent() : null; parent != null;
					parent = parent.getParent() instanceof View ? (View)parent.getParent() : null) {
				if (parent.getId() == parentId) {
					double optWidth, optHeight;
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						// A positive layout size is a fixed dimension; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured size is used
						// instead. For example, width 400 at ratio 0.5 with 20 padding gives 180.
						if (lp.width > 0) {
							optWidth = (lp.width * widthRatio) - hPadding;
						}
						else {
							optWidth = (parent.getMeasuredWidth() * widthRatio) - hPadding;
						}
						if (lp.height > 0) {
							optHeight = (lp.height * heightRatio) - vPadding;
						}
						else {
							optHeight = (parent.getMeasuredHeight() * heightRatio) - vPadding;
						}
						// The ancestor only ever shrinks the space; a result of zero or below is
						// ignored.
						if (optWidth > 0 && maxWidth > optWidth)
							maxWidth = optWidth;
						if (optHeight > 0 && maxHeight > optHeight)
							maxHeight = optHeight;
					}
					break;
				}
			}
		}

		Drawable d = getDrawable();

		if(d != null){
			if (fitWidth && fitHeight) {
				// fit control to drawable, taking account of our fixed padding
				double drawableWidth = d.getIntrinsicWidth();
				double drawableHeight = d.getIntrinsicHeight();
				// Colour drawables and some others report -1 for intrinsic size, so there is no
				// aspect ratio to fit and the default measure is used.
				if (drawableWidth <= 0 || drawableHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				double widthScale = Math.abs(maxWidth / drawableWidth);
				double heightScale = Math.abs(maxHeight / drawableHeight);
				// The smaller scale keeps the drawable inside both limits. For example, 200x100
				// into 300x300 gives scale 1.5, which is 300x150 before padding.
				double scale = Math.min(widthScale, heightScale);
				// Adding 0.5 before the cast rounds to the nearest pixel instead of truncating.
				int width = (int)(drawableWidth * scale + 0.5) + hPadding;
				int height = (int)(drawableHeight * scale + 0.5) + vPadding;
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				return;
			}
			else if (fitWidth) {
				// derive the height from the width and the drawable's aspect ratio
				double drawableWidth = d.getIntrinsicWidth();
				if (drawableWidth <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				double drawableHeight = d.getIntrinsicHeight();
				// Only the height is forced; the width spec is passed through, while the height
				// comes from maxWidth. For example, 300 wide with a 200x100 drawable gives 150.
				int height = (int)(maxWidth * drawableHeight / drawableWidth + 0.5) + vPadding;
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
						height, MeasureSpec.EXACTLY));
				return;
			}
			else if (fitHeight) {
				// derive the width from the height and the drawable's aspect ratio
				double drawableHeight = d.getIntrinsicHeight();
				if (drawableHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				double drawableWidth = d.getIntrinsicWidth();
				// Mirrors the fitWidth branch: the width is forced and the height spec is passed
				// through.
				int width = (int)(maxHeight * drawableWidth / drawableHeight + 0.5) + hPadding;
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						heightMeasureSpec);
				return;
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
