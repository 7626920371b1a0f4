/*
 * Image view that sizes itself from its drawable's aspect ratio. The constructor reads the fit
 * directions, an optional anchor ancestor id and two ratios from XML attributes. onMeasure
 * subtracts padding from the given sizes and may cap them at a fraction of the anchor's size. It
 * then builds exact width and height specs from the drawable's intrinsic size. When no fit
 * applies, or the drawable has no positive intrinsic size, measuring falls back to ImageView's own
 * logic.
 */
package com.mivorio.dev712252.app778962;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int anchorViewId;
    /**
     * Fractions of the anchor's width and height that cap the available space. Both default to
     * 1.0, and with both at 1.0 the anchor is ignored.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fitDirections is a bit flag: bit 1 fits width, bit 2 fits height; value 3 sets both.
        this.fitWidth = (styled.getInt(R.styleable.AspectRatioImageView_fitDirections, 0) & 1) == 1;
        this.fitHeight = (styled.getInt(R.styleable.AspectRatioImageView_fitDirections, 0) & 2) == 2;
        // NO_ID means no anchor ancestor; the cap below is skipped.
        this.anchorViewId = styled.getResourceId(R.styleable.AspectRatioImageView_sizeAnchor, View.NO_ID);
        this.widthRatio = styled.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = styled.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray must be recycled once all values are read.
        styled.recycle();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // These sizes exclude padding, which is added back when the exact specs are built.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if ((anchorViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // Walks up the parents until the first one whose id matches the anchor; only that one
            // is used. The walk ends at the view tree's root, whose parent is not a View.
            for (android.view.ViewParent ancestor = getParent(); ancestor instanceof View; ancestor = ancestor.getParent()) {
                View parent = (View) ancestor;
                if (parent.getId() == anchorViewId) {
                    ViewGroup.LayoutParams layoutparams = parent.getLayoutParams();
                    if (layoutparams != null) {
                        // A positive layout size wins; otherwise the anchor's last measured size
                        // is used. Example: anchor width 400, widthRatio 0.5 and padding 20 give w
                        // = 180.
                        double w = (layoutparams.width > 0) ? layoutparams.width * widthRatio - horizontalPadding : parent.getMeasuredWidth() * widthRatio - horizontalPadding;
                        double h = (layoutparams.height > 0) ? layoutparams.height * heightRatio - verticalPadding : parent.getMeasuredHeight() * heightRatio - verticalPadding;
                        // The cap only shrinks: a non-positive or larger value leaves the
                        // available size unchanged.
                        availableHeight = (h > 0.0D && availableHeight > h) ? h : availableHeight;
                        availableWidth = (w > 0.0D && availableWidth > w) ? w : availableWidth;
                    }
                    // The search stops at the first matching ancestor, even when it has no layout
                    // params.
                    break;
                }
            }

        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (fitWidth && fitHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables without a positive intrinsic size fall through to the default measure
                // below.
                if (intrinsicWidth > 0.0D && intrinsicHeight > 0.0D) {
                    // The smaller scale is picked so the image fits both bounds. Example: 300x200
                    // available and a 100x100 drawable give scale min(3, 2) = 2, so 200x200 plus
                    // padding. Math.abs keeps the scale positive when padding exceeds the spec
                    // size.
                    double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(horizontalPadding + (int) ((scale * intrinsicWidth) + 0.5D), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(verticalPadding + (int) ((scale * intrinsicHeight) + 0.5D), MeasureSpec.EXACTLY));
                    return;
                }
            } else if (fitWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0D) {
                    // The incoming width spec is kept and the height follows the ratio. Example:
                    // 300 available width and a 200x100 drawable give 150 plus vertical padding.
                    int heightInt = verticalPadding + (int) ((availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + 0.5D);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightInt, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (fitHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0D) {
                    int widthInt = horizontalPadding + (int) ((availableHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + 0.5D);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthInt, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
            }
        }
        // Reached when there is no drawable, no fit direction, or an unusable intrinsic size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
