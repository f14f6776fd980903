/*
 * Sizes an ImageView so that one side, or both, follows the drawable's intrinsic aspect ratio. The
 * constructor copies layout attributes into immutable flags, an ancestor id and two scale factors.
 * onMeasure takes the content limits from the measure specs minus padding, may shrink them to a
 * fraction of the nearest matching ancestor's size, and passes exact specs to ImageView's own
 * measuring. Without a drawable, a usable intrinsic size or a fit flag, the incoming specs reach
 * the superclass unchanged.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Extension of ImageView, which fits width to height or height to width preserving original drawable ratio.<br/>
 * It can optionally limit its size to a dimension of an ancestor view, using scale coefficients.<br/>
 */
public class AspectRatioImageView extends ImageView {
    // if true then height is calculated from the available width
    private final boolean fitHeightToWidth;
    // if true then width is calculated from the available height
    private final boolean fitWidthToHeight;
    // if -1 then only the measure spec is used, otherwise the size is limited by that ancestor view's dimension
    private final int parentViewId;
    // used only when parentViewId is valid and widthRatio/heightRatio are different than 1.0 (e.g. 0.8 - 80% from parent width/height)
    private final double widthRatio;
    // used only when parentViewId is valid and widthRatio/heightRatio are different than 1.0 (e.g. 0.8 - 80% from parent width/height)
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Styled attributes are read by index: 0 holds the fit flags, 2 the ancestor id, 3 the
        // width factor and 1 the height factor; missing ones default to no flags, -1 and 1.0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int useDimensionValue = a.getInt(0, 0);
        // The two bits are independent, so a value of 3 sets both flags and selects the
        // fit-inside-both branch of onMeasure.
        this.fitHeightToWidth = (useDimensionValue & 1) == 1;
        this.fitWidthToHeight = (useDimensionValue & 2) == 2;
        this.parentViewId = a.getResourceId(2, -1);
        this.widthRatio = a.getFloat(3, 1.0f);
        this.heightRatio = a.getFloat(1, 1.0f);
        a.recycle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int w = getPaddingLeft() + getPaddingRight();
        int h = getPaddingTop() + getPaddingBottom();

        // The spec mode is ignored here: the raw spec size minus padding is the limit even for
        // UNSPECIFIED specs.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - w;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - h;

        // The ancestor search runs only when a factor differs from 1.0; with both at 1.0 the id
        // has no effect.
        if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View) getParent();
            while (parent != null) {
                // The walk stops at the nearest ancestor with the id; if none matches, the limits
                // stay as the specs gave them.
                if (parent.getId() == parentViewId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double newWidth;
                        double newHeight;
                        // A positive layout size is a fixed pixel value, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so in those cases the ancestor's measured
                        // size is scaled instead. Example: measured width 1000, factor 0.8 and
                        // horizontal padding 20 give 780.
                        if (params.width > 0)
                            newWidth = params.width * widthRatio - w;
                        else
                            newWidth = parent.getMeasuredWidth() * widthRatio - w;
                        if (params.height > 0)
                            newHeight = params.height * heightRatio - h;
                        else
                            newHeight = parent.getMeasuredHeight() * heightRatio - h;
                        // The ancestor limit can only tighten a limit: a non-positive result, or
                        // one larger than the spec limit, is ignored.
                        if (newHeight > 0 && maxHeight > newHeight) {
                            maxHeight = newHeight;
                        }
                        if (newWidth > 0 && maxWidth > newWidth) {
                            maxWidth = newWidth;
                        }
                    }
                    break;
                }
                parent = (View) parent.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (fitHeightToWidth && fitWidthToHeight) {
                double watio;
                double dheight = d.getIntrinsicHeight();
                double dwidth = d.getIntrinsicWidth();
                if (dwidth > 0 && dheight > 0) {
                    double dratio_width = Math.abs(maxWidth / dwidth);
                    double dratio_height = Math.abs(maxHeight / dheight);
                    // Scaling by the smaller ratio fits the drawable inside both limits. Example:
                    // a 400x200 drawable with limits 780x300 gives ratios 1.95 and 1.5, so 1.5
                    // yields 600x300 content plus padding; the added 0.5 rounds to the nearest
                    // pixel.
                    watio = Math.min(dratio_width, dratio_height);
                    widthSize = (int) (dwidth * watio + 0.5) + w;
                    heightSize = (int) (dheight * watio + 0.5) + h;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (fitHeightToWidth) {
                double dwidth = d.getIntrinsicWidth();
                if (dwidth > 0) {
                    double dheight = d.getIntrinsicHeight();
                    // Height follows the width limit while the width spec passes on unchanged.
                    // Example: a width limit of 780 with a 400x200 drawable gives 390 plus
                    // vertical padding.
                    heightSize = (int) (maxWidth * dheight / dwidth + 0.5) + h;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidthToHeight) {
                double dheight = d.getIntrinsicHeight();
                if (dheight > 0) {
                    double dwidth = d.getIntrinsicWidth();
                    // Mirror of the case above: width comes from the height limit and the
                    // drawable's width-to-height ratio, and the height spec is kept.
                    widthSize = (int) (maxHeight * dwidth / dheight + 0.5) + w;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
