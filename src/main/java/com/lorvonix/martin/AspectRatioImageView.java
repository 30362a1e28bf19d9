package com.lorvonix.martin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes itself from the drawable's intrinsic size. It can keep that aspect ratio,
 * and it can cap the size at a fraction of a named ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(
                           attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // bit 1 = fit width, bit 2 = fit height
        int fit = a.getInt(R.styleable.AspectRatioImageView_fit, 0);
        // The fit attribute is a bit set: 1 fits the width, 2 fits the height, and 3 fits both
        // while keeping the aspect ratio.
        this.fitWidth = ((fit & 1) == 1);
        this.fitHeight = ((fit & 2) == 2);
        // No id means no ancestor limit. Both ratios default to 1, and with both at 1 the ancestor
        // lookup is skipped entirely.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Get the padding
        final int pLeft = getPaddingLeft();
        final int pRight = getPaddingRight();
        final int pTop = getPaddingTop();
        final int pBottom = getPaddingBottom();
        int pHoriz = pLeft + pRight;
        int pVert = pTop + pBottom;

        double availableWidth, availableHeight;

        // Size is in pixels
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Available sizes exclude padding. The padding is added back when the exact specs are
        // built below. An unspecified spec of size 0, as a scroll view gives, sets no bound.
        availableWidth = widthMode == MeasureSpec.UNSPECIFIED && widthSize == 0 ? Double.POSITIVE_INFINITY : widthSize - pHoriz;
        availableHeight = heightMode == MeasureSpec.UNSPECIFIED && heightSize == 0 ? Double.POSITIVE_INFINITY : heightSize - pVert;

        // Limit the available size by the size of the ancestor with parentId, scaled by the ratios
        if (parentId != View.NO_ID && (widthRatio != 1d || heightRatio != 1d)) {
            ViewParent parent = getParent();
            // The walk ends at the root, whose parent is not a View
            while (parent instanceof View) {
                View par = (View) parent;
                if (par.getId() == parentId) {
                    ViewGroup.LayoutParams pLayout = par.getLayoutParams();
                    if (pLayout != null) {
                        double pWidth;
                        double pHeight;
                        // A fixed layout width (> 0) wins. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the measured width is used instead, which may still be from
                        // an earlier pass.
                        if (pLayout.width > 0) {
                            pWidth = pLayout.width;
                        } else {
                            pWidth = par.getMeasuredWidth();
                        }
                        // Example: ancestor 1000 px wide, widthRatio 0.5, horizontal padding 20
                        // gives wantedWidth 480.
                        double wantedWidth = pWidth * widthRatio - pHoriz;
                        // use the layout height if it is a real value, else the measured height
                        if (pLayout.height > 0) {
                            pHeight = pLayout.height;
                        } else {
                            pHeight = par.getMeasuredHeight();
                        }
                        double wantedHeight = pHeight * heightRatio - pVert;
                        // only ever shrink the available size
                        availableWidth = (wantedWidth > 0 && availableWidth > wantedWidth) ? wantedWidth : availableWidth;
                        availableHeight = (wantedHeight > 0 && availableHeight > wantedHeight) ? wantedHeight : availableHeight;
                    }
                    break;
                } else {
                    parent = par.getParent();
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            int drawableWidth;
            int drawableHeight;
            if (fitWidth && fitHeight) { // preserve aspect ratio
                drawableWidth = drawable.getIntrinsicWidth();
                drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0 && drawableHeight > 0 && Math.min(availableWidth, availableHeight) < Double.POSITIVE_INFINITY) {
                    // Math.abs keeps the scale positive when padding exceeds the spec size and the
                    // available size goes negative.
                    double widthScale = Math.abs(availableWidth / drawableWidth);
                    double heightScale = Math.abs(availableHeight / drawableHeight);
                    // The smaller factor makes the image fit both bounds. Example: a 200x100
                    // drawable in 400x400 gives factors 2 and 4, so scale 2 and 400x200 plus
                    // padding.
                    double scale = Math.min(widthScale, heightScale);
 
                    // Adding 0.5 rounds to the nearest pixel before the int cast truncates.
                    int w = (int)(drawableWidth * scale + 0.5);
                    int h = (int)(drawableHeight * scale + 0.5);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(w + pHoriz, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(h + pVert, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // Drawables without an intrinsic size report -1 and are measured the normal
                    // way, as is a view with no bound on either side.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0 && availableWidth < Double.POSITIVE_INFINITY) {
                    drawableHeight = drawable.getIntrinsicHeight();
                    // Only the height is forced; the width spec passes through unchanged. Example:
                    // available width 300 and a 200x100 drawable give h = 150.
                    int h = (int)(availableWidth * drawableHeight / drawableWidth + 0.5);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(h + pVert, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0 && availableHeight < Double.POSITIVE_INFINITY) {
                    drawableWidth = drawable.getIntrinsicWidth();
                    // Mirror of the width case: the height spec is kept and the width is derived.
                    // Example: available height 300 and a 200x100 drawable give w = 600.
                    int w = (int)(availableHeight * drawableWidth / drawableHeight + 0.5);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(w + pHoriz, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // simply let the ImageView do it's stuff
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
   }
}
