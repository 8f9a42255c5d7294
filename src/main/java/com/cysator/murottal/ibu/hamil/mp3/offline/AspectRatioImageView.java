/*
 * Measures an ImageView so that its drawable keeps its own aspect ratio inside the space it may
 * use. The constructor reads five styled attributes once into final fields. onMeasure first works
 * out the width and height left after padding. It can then shrink that box to a share of a chosen
 * ancestor's size. Finally it scales the drawable's intrinsic size to fill the available width,
 * the available height, or to fit inside both, and passes exact specs to ImageView.onMeasure;
 * every other case hands the incoming specs through unchanged.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView} which can be constrained by aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Bit 0x01 of the constraint attribute sets widthConstrained and bit 0x02 sets
     * heightConstrained. A value of 3 sets both, which fits the image inside the available box.
     */
    private final boolean widthConstrained;
    /**
     * When only this flag is set, onMeasure keeps the incoming height spec and derives an exact
     * width from the drawable's shape.
     */
    private final boolean heightConstrained;
    /**
     * Resource id of an ancestor whose size can cap the available box; -1 when the attribute is
     * absent, which skips the ancestor search entirely.
     */
    private final int parentViewId;
    /**
     * Share of the ancestor's width, defaulting to 1. The ancestor search runs only when at least
     * one ratio differs from 1, so with both at 1 a set parentViewId is ignored.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute, so theme-supplied values apply when
        // the layout omits them; the TypedArray is recycled once all five values are read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The constraint attribute defaults to 0, which clears both flags so onMeasure behaves
        // like a plain ImageView.
        this.widthConstrained = (a.getInt(R.styleable.AspectRatioImageView_constraint, 0x0) & 0x01) == 0x01;
        this.heightConstrained = (a.getInt(R.styleable.AspectRatioImageView_constraint, 0x0) & 0x02) == 0x02;
        this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int measuredHorizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        final int measuredVerticalPadding = this.getPaddingTop() + this.getPaddingBottom();

        // Available size is the spec size minus padding. A 400px spec with 16px padding on each
        // side leaves 368. It goes negative when padding exceeds the spec size. An unspecified
        // spec, as in a scrolling list, sets no limit; only the ancestor share below can.
        double maxAvailableWidth = widthMeasureMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : widthSize - measuredHorizontalPadding;
        double maxAvailableHeight = heightMeasureMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : heightSize - measuredVerticalPadding;

            // limit the available size by the configured share of the given ancestor's size
            if(this.parentViewId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {

                // Walks up from the immediate parent until the ancestor with parentViewId is found
                // or the root is passed.
                ViewParent parent = this.getParent();

                while(parent != null) {

                    View parentView = (View)parent;
                    // The next parent is taken before the id test, so the loop keeps climbing when
                    // this ancestor does not match.
                    parent = parentView.getParent();

                    if(parentView.getId() == this.parentViewId) {

                        ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();

                        if(parentLayoutParams != null) {

                            // A positive fixed layout width wins; for match_parent or wrap_content
                            // the ancestor's last measured width is used instead. Example: width
                            // 1000, widthRatio 0.5, padding 16 + 16 gives 500 - 32 = 468.
                            double parentWidth = parentLayoutParams.width > 0 ? parentLayoutParams.width : parentView.getMeasuredWidth();
                            double availableWidth = (parentWidth * this.widthRatio) - measuredHorizontalPadding;

                            double parentHeight = parentLayoutParams.height > 0 ? (parentLayoutParams.height) : parentView.getMeasuredHeight();
                            double availableHeight = (parentHeight * this.heightRatio) - measuredVerticalPadding;

                            // Only a positive share that is smaller than the current limit
                            // replaces it, so the ancestor can shrink the box but never enlarge
                            // it.
                            if(availableWidth > 0 && maxAvailableWidth > availableWidth)
                                maxAvailableWidth = availableWidth;

                            if(availableHeight > 0 && maxAvailableHeight > availableHeight)
                                maxAvailableHeight = availableHeight;
                        }
                        
                        // Stops at the first ancestor with the id, whether or not it had layout
                        // params.
                        break;
                    }
                }
            }

        Drawable d = this.getDrawable();

        if(d != null) {

            // Both flags fit the drawable inside the box. Example: a 200x100 drawable in a 368x368
            // box gives ratios 1.84 and 3.68; the smaller, 1.84, yields 368x184 before padding is
            // added back.
            if(this.widthConstrained && this.heightConstrained) {

                double originalWidth = d.getIntrinsicWidth();
                double originalHeight = d.getIntrinsicHeight();

                // getIntrinsicWidth/Height return -1 for drawables without an intrinsic size, so
                // those fall back to normal ImageView measuring, as does a box with no limit.
                if(originalWidth > 0 && originalHeight > 0 && Math.min(maxAvailableWidth, maxAvailableHeight) < Double.MAX_VALUE) {

                    // Math.abs turns a negative available size, left when padding exceeds the spec
                    // size, into a positive ratio.
                    double widthRatio = Math.abs(maxAvailableWidth / originalWidth);
                    double heightRatio = Math.abs(maxAvailableHeight / originalHeight);

                    double ratio = Math.min(widthRatio, heightRatio);

                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel, e.g. 183.6 becomes 184.
                    int scaledWidth = (int)(originalWidth * ratio + 0.5);
                    int scaledHeight = (int)(originalHeight * ratio + 0.5);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(scaledWidth + measuredHorizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(scaledHeight + measuredVerticalPadding, MeasureSpec.EXACTLY));
                    return;
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;

            } else if(this.widthConstrained) {

                double originalWidth = d.getIntrinsicWidth();
                double originalHeight = d.getIntrinsicHeight();

                // Width-only mode fills the available width and derives the height. Example: 368
                // available and a 200x100 drawable give a ratio of 1.84 and an exact height of 184
                // plus vertical padding; the width spec is kept as given.
                if (originalWidth > 0 && maxAvailableWidth < Double.MAX_VALUE) {

                    double ratio = maxAvailableWidth / originalWidth;

                    int scaledHeight = (int) (originalHeight * ratio + 0.5);

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(scaledHeight + measuredVerticalPadding, MeasureSpec.EXACTLY));
                    return;
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;

            } else if(this.heightConstrained) {

                double originalWidth = d.getIntrinsicWidth();
                double originalHeight = d.getIntrinsicHeight();

                // Height-only mode mirrors the width case: it fills the available height, derives
                // an exact width, and keeps the incoming height spec.
                if(originalHeight > 0 && maxAvailableHeight < Double.MAX_VALUE) {

                    double ratio = maxAvailableHeight / originalHeight;

                    int scaledWidth = (int) (originalWidth * ratio + 0.5);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(scaledWidth + measuredHorizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;

            } else {

                // Neither constraint bit is set, so the ancestor limits computed above have no
                // effect.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {

            // Without a drawable there is no intrinsic size to scale.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
