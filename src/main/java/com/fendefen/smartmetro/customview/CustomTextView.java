package com.fendefen.smartmetro.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.fendefen.smartmetro.R;

/**
 * TextView that takes its compound drawables from the CustomTextView styleable.
 */
public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawables(context, attrs);
    }

    void initDrawables(Context context, AttributeSet attributeSet) {
        // Without attributes, no drawables are set.
        if (attributeSet != null) {
            TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.CustomTextView);

            Drawable right, left, bottom, top;
            // Below API 21 drawables load through AppCompatResources, which can inflate vector
            // drawables. -1 marks an attribute that is not set.
            if (Build.VERSION.SDK_INT < 21) {
                // Indexes follow R.styleable.CustomTextView: 0 bottom, 1 left, 2 right, 3 top.
                int rightResId = array.getResourceId(2, -1);
                int leftResId = array.getResourceId(1, -1);
                int bottomResId = array.getResourceId(0, -1);
                int topResId = array.getResourceId(3, -1);

                left = leftResId != -1 ? AppCompatResources.getDrawable(context, leftResId) : null;
                right = rightResId != -1 ? AppCompatResources.getDrawable(context, rightResId) : null;
                bottom = bottomResId != -1 ? AppCompatResources.getDrawable(context, bottomResId) : null;
                top = topResId != -1 ? AppCompatResources.getDrawable(context, topResId) : null;
            } else {
                left = array.getDrawable(1);
                right = array.getDrawable(2);
                bottom = array.getDrawable(0);
                top = array.getDrawable(3);
            }
            // The platform expects left, top, right, bottom here, unlike the index order above.
            setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
            // The array must not be used after this call.
            array.recycle();
        }
    }
}
