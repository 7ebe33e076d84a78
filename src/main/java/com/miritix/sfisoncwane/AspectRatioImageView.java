package com.miritix.sfisoncwane;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that can fix its width and/or height to keep the intrinsic aspect ratio of its
 * drawable, optionally bounded by a ratio of the size of an ancestor view given in the layout.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean matchHeight;
    private final boolean matchWidth;
    private final double heightRatio;
    private final double widthRatio;

    private final  int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 0x1 of the flags attribute sets matchWidth and bit 0x2 sets matchHeight, so a value
        // of 3 sets both.
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x1) == 0x1;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x2) == 0x2;

        parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, View.NO_ID);

        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);

        // Must come after the last read from the array, since a recycled TypedArray cannot be read
        // again.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthActual;
        int heightActual;

        final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

        // Content size without padding. Padding is added back once the size has been derived from
        // the drawable.
        double scaledWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double scaledHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Bound the available size by a ratio of the size of the ancestor with the configured ID.
        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent viewParent = this.getParent();

            // Walk up the view tree until there are no more parents or the ancestor's ID is found
            while (viewParent != null) {
                if (viewParent instanceof View && ((View) viewParent).getId() == parentId) {
                    final ViewGroup.LayoutParams parentLayoutParams =
                            ((View) viewParent).getLayoutParams();

                    if (parentLayoutParams != null) {
                        final double maxWidth;
                        final double maxHeight;

                        // Scale the ancestor's width
                        if (parentLayoutParams.width > 0) {
                            final double parentWidth = parentLayoutParams.width;
                            maxWidth = parentWidth * widthRatio - paddingWidth;
                        } else {
                            final double parentWidth = ((View) viewParent).getMeasuredWidth();
                            maxWidth = parentWidth * widthRatio - paddingWidth;
                        }

                        // Scale the ancestor's height
                        if (parentLayoutParams.height > 0) {
                            final double parentHeight = parentLayoutParams.height;
                            maxHeight = parentHeight * heightRatio - paddingHeight;
                        } else {
                            final double parentHeight = ((View) viewParent).getMeasuredHeight();
                            maxHeight = parentHeight * heightRatio - paddingHeight;
                        }

                        // Constrain the height and width only if the scaled bounds are positive
                        // and smaller than the available size
                        if (maxWidth > 0 && scaledWidth > maxWidth) {
                            scaledWidth = maxWidth;
                        }

                        if (maxHeight > 0 && scaledHeight > maxHeight) {
                            scaledHeight = maxHeight;
                        }
                    }
                    // Stops at the nearest ancestor with the ID, even when that ancestor has no
                    // layout params.
                    break;
                }
                viewParent = viewParent.getParent();
            }
        }

        final Drawable drawable = this.getDrawable();

        if (drawable != null) {
            // Adjust the width and height based on the intrinsic drawable's aspect ratio
            if (this.matchWidth && matchHeight) {
                final double widthDst = drawable.getIntrinsicWidth();
                final double heightDst = drawable.getIntrinsicHeight();

                if (widthDst > 0 && heightDst > 0) {
                    // The spec mode is not consulted, so a size of 0 (common with UNSPECIFIED)
                    // yields content size 0. abs keeps the ratio positive when padding exceeds the
                    // spec size.
                    final double wRatio = java.lang.Math.abs(scaledWidth / widthDst);
                    final double hRatio = java.lang.Math.abs(scaledHeight / heightDst);

                    // Fit inside: an available 300x300 with a 200x100 drawable gives ratios 1.5
                    // and 3. Taking 1.5 yields 300x150 plus padding.
                    final double ratio = java.lang.Math.min(wRatio, hRatio);

                    widthActual = (int) (widthDst * ratio + 0.5) + paddingWidth;
                    heightActual = (int) (heightDst * ratio + 0.5) + paddingHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthActual, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightActual, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            // Adjust the height based on the scaled width and the intrinsic drawable's aspect ratio
            else if (this.matchWidth) {
                final double widthDst = drawable.getIntrinsicWidth();

                if (widthDst > 0) {
                    final double heightDst = drawable.getIntrinsicHeight();
                    // Example: width 300 with a 200x100 drawable gives height 150. The width keeps
                    // the incoming spec, so an ancestor bound on width only changes the derived
                    // height.
                    heightActual = (int) ((scaledWidth * heightDst / widthDst) + 0.5)
                            + paddingHeight;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(heightActual, MeasureSpec.EXACTLY));
                } else {
                    // getIntrinsicWidth returns -1 for drawables with no intrinsic size, and those
                    // are measured normally.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            // Adjust the width based on the scaled height and the intrinsic drawable's aspect ratio
            else if (this.matchHeight) {
                final double heightDst = drawable.getIntrinsicHeight();

                if (heightDst > 0) {
                    final double widthDst = drawable.getIntrinsicWidth();
                    // Example: height 150 with a 200x100 drawable gives width 300. The height
                    // keeps the incoming spec.
                    widthActual = (int) ((scaledHeight * widthDst / heightDst) + 0.5)
                            + paddingWidth;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthActual, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            // Neither dimension follows the drawable's aspect ratio
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // The drawable is null, so no need for scaling
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
