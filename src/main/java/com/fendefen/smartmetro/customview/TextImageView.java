/*
 * A CustomTextView that resizes its compound drawables in initAttributes, called from the
 * constructor. It uses eight dimension attributes, a width and a height for each of left, top,
 * right and bottom. If only one of the pair is given, the other comes from the drawable's
 * intrinsic aspect ratio. If neither is given, the drawable keeps its current bounds.
 */
package com.fendefen.smartmetro.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.fendefen.smartmetro.R;

public class TextImageView extends CustomTextView {

    /**
     * Pixel sizes taken from the layout attributes, where 0 means not given.
     */
    private int leftWidth, leftHeight, bottomWidth, bottomHeight, topHeight,
            topWidth, rightWidth, rightHeight;


    public TextImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextImageView);

        // getDimensionPixelOffset cuts the pixel value down to an int.
        leftWidth = a.getDimensionPixelOffset(R.styleable.TextImageView_leftWidth, 0);
        leftHeight = a.getDimensionPixelOffset(R.styleable.TextImageView_leftHeight, 0);

        topWidth = a.getDimensionPixelOffset(R.styleable.TextImageView_topWidth, 0);
        topHeight = a.getDimensionPixelOffset(R.styleable.TextImageView_topHeight, 0);

        rightWidth = a.getDimensionPixelOffset(R.styleable.TextImageView_rightWidth, 0);
        rightHeight = a.getDimensionPixelOffset(R.styleable.TextImageView_rightHeight, 0);

        bottomWidth = a.getDimensionPixelOffset(R.styleable.TextImageView_bottomWidth, 0);
        bottomHeight = a.getDimensionPixelOffset(R.styleable.TextImageView_bottomHeight, 0);

        // The attributes are read before the TypedArray is recycled, and the sizes are applied
        // after.
        a.recycle();

        applyDrawableSizes();
    }

    private void applyDrawableSizes() {
        // getCompoundDrawables returns left, top, right and bottom in that order, so each switch
        // index matches one side.
        Drawable[] drawables = this.getCompoundDrawables();
        for (int i = 0; i < drawables.length; i++) {
            switch (i) {
                case 0:
                    resizeDrawable(drawables[0], leftWidth, leftHeight);
                    break;
                case 1:
                    resizeDrawable(drawables[1], topWidth, topHeight);
                    break;
                case 2:
                    resizeDrawable(drawables[2], rightWidth, rightHeight);
                    break;
                case 3:
                    resizeDrawable(drawables[3], bottomWidth, bottomHeight);
                    break;
                default:
                    break;
            }
        }
        // setCompoundDrawables uses the bounds as they now stand instead of intrinsic sizes.
        this.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    private void resizeDrawable(Drawable d, int width, int height) {

        if (d != null) {
            // ratio is the intrinsic height divided by the intrinsic width. For a 48x24 drawable
            // it is 0.5.
            double ratio = (double) d.getIntrinsicHeight() / (double) d.getIntrinsicWidth();
            // With both sizes 0 the drawable keeps the bounds it was given.
            if (width == 0 && height == 0) return;
            d.setBounds(0, 0, width, height);
            Rect r = d.getBounds();

            // Only height given: with height 30 and ratio 0.5, right = 30 / 0.5 = 60.
            if (r.right == 0) {
                r.right = (int) ((double) r.bottom / ratio);
                d.setBounds(r);
            }
            // Only width given: with width 100 and ratio 0.5, bottom = 100 * 0.5 = 50. When both
            // are given, neither branch runs and the drawable is stretched to exactly width by
            // height.
            if (r.bottom == 0) {
                r.bottom = (int) ((double) r.right * ratio);
                d.setBounds(r);
            }
        }
    }

}
