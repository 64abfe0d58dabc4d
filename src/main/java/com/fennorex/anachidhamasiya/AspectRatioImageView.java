/*
 * Measures an image view so its content box follows the drawable's intrinsic aspect ratio. The
 * constructor reads ratioAdjust, ratioParent and its scale factors from XML once; onMeasure then
 * optionally caps the available width and height by a scaled size of a named ancestor, and derives
 * height from width, width from height, or a fitted size from both. Padding is removed before the
 * ratio is applied and added back to the exact specs handed to ImageView's own measurement.
 */
package com.fennorex.anachidhamasiya;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView class that automatically calculates its width or height to maintain the aspect ratio
 * of the underlying drawable.
 *
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Bit 1 of ratioAdjust: derive height from the available width.
     */
    private final boolean useWidthRatio;
    /**
     * Bit 2 of ratioAdjust: derive width from the available height; with both bits set the
     * drawable is fitted inside both.
     */
    private final boolean useHeightRatio;
    /**
     * -1 when no ancestor is named, which turns the ancestor cap off.
     */
    private final int ratioParentId;
    /**
     * Multipliers on the ancestor's size; when both are 1 the ancestor cap is skipped even if an
     * ID is given.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * ratioAdjust is a bit mask: 1 derives height from width, 2 derives width from height, and 3
     * fits both. ratioParent names an ancestor ID, with -1 for none. ratioParentX and ratioParentY
     * scale that ancestor's size and default to 1.0.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load the styled attributes and set their properties
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Derive ratio direction flags
        useWidthRatio = (ta.getInt(R.styleable.AspectRatioImageView_ratioAdjust, 0) & 1) == 1;
        useHeightRatio = (ta.getInt(R.styleable.AspectRatioImageView_ratioAdjust, 0) & 2) == 2;
        ratioParentId = ta.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_ratioParentX, 1.0F);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_ratioParentY, 1.0F);

        // Every attribute is copied into final fields before recycling, so nothing reads the
        // TypedArray afterwards.
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Space available for the content, without padding
        double resultWidthRatio = MeasureSpec.getSize(widthMeasureSpec) - (getPaddingLeft() + getPaddingRight());
        // The spec mode is ignored; only the size part is used, minus padding. Example: a 400 px
        // width spec with 16 px padding on each side gives 368.
        double resultHeightRatio = MeasureSpec.getSize(heightMeasureSpec) - (getPaddingTop() + getPaddingBottom());

        // Calculate the ratio adjustment, if necessary
        if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            View ratioParent;
            // Walks up the parent chain until a view with ratioParentId is found; it ends with
            // null at the root, where getParent no longer returns a View.
            for (ratioParent = (View)getParent(); ratioParent != null && ratioParent.getId() != ratioParentId; ratioParent = ratioParent.getParent() instanceof View ? (View)ratioParent.getParent() : null) {
                // Do nothing
            }
            if (ratioParent != null) {
                ViewGroup.LayoutParams lp = ratioParent.getLayoutParams();
                // Negative infinity means no cap, and stays so when the ancestor has no layout
                // params.
                double ratioParentWidthRatio = Double.NEGATIVE_INFINITY;
                double ratioParentHeightRatio = Double.NEGATIVE_INFINITY;
                if (lp != null) {
                    // A positive fixed layout size is preferred; MATCH_PARENT and WRAP_CONTENT are
                    // negative, so those fall back to the ancestor's last measured size. Example:
                    // width 600, ratio 0.5, 32 px padding gives 268.
                    if (lp.width > 0) {
                        ratioParentWidthRatio = lp.width * widthRatio - (getPaddingLeft() + getPaddingRight());
                    } else {
                        ratioParentWidthRatio = ratioParent.getMeasuredWidth() * widthRatio - (getPaddingLeft() + getPaddingRight());
                    }
                    if (lp.height > 0) {
                        ratioParentHeightRatio = lp.height * heightRatio - (getPaddingTop() + getPaddingBottom());
                    } else {
                        ratioParentHeightRatio = ratioParent.getMeasuredHeight() * heightRatio - (getPaddingTop() + getPaddingBottom());
                    }
                }
                // The ancestor value can only lower the available size, and only when it is
                // positive.
                if (ratioParentHeightRatio > 0 && resultHeightRatio > ratioParentHeightRatio) {
                    resultHeightRatio = ratioParentHeightRatio;
                }
                if (ratioParentWidthRatio > 0 && resultWidthRatio > ratioParentWidthRatio) {
                    resultWidthRatio = ratioParentWidthRatio;
                }
            }
        }

        // Calculate new dimensions
        Drawable d = getDrawable();
        // Without a drawable, or with neither ratioAdjust bit set, the incoming specs go to
        // ImageView unchanged.
        if (d != null) {
            if (useWidthRatio && useHeightRatio) {
                // Derive the size
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall back to the default
                // measurement.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale wins so the drawable fits both ways. Example: 300x200
                    // available with a 100x100 drawable gives min(3, 2) = 2, so 200x200 plus
                    // padding. Math.abs keeps the multiplier non-negative if padding exceeds the
                    // spec size.
                    double multiplier = Math.min(Math.abs(resultWidthRatio / intrinsicWidth), Math.abs(resultHeightRatio / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds to nearest; both specs become EXACTLY
                    // so ImageView uses them as given.
                    widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int)((intrinsicWidth * multiplier) + 0.5) + (getPaddingLeft() + getPaddingRight()), View.MeasureSpec.EXACTLY);
                    heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int)((multiplier * intrinsicHeight) + 0.5) + (getPaddingTop() + getPaddingBottom()), View.MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidthRatio) {
                // Adjust the height proportionally to the width
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Height equals width times intrinsicHeight over intrinsicWidth, and the width
                    // spec passes on unchanged. Example: 368 wide with a 200x100 drawable gives
                    // 184.
                    double result = resultWidthRatio * d.getIntrinsicHeight() / intrinsicWidth;
                    heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int)(result + 0.5) + (getPaddingTop() + getPaddingBottom()), View.MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {
                // Adjust the width proportionally to the height
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Mirror of the width case: width equals intrinsicWidth times height over
                    // intrinsicHeight, and the height spec passes on unchanged.
                    double result = d.getIntrinsicWidth() * resultHeightRatio / intrinsicHeight;
                    widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int)(result + 0.5) + (getPaddingLeft() + getPaddingRight()), View.MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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
