/*
 * TextView that reads four compound drawables from its custom drawable*Compat attributes and sets
 * them once, from the constructor. Below Android 5.0 it resolves each attribute to a resource id
 * and loads it through AppCompatResources. From 5.0 on, the TypedArray loads each drawable
 * directly.
 */
package com.fendefen.smartmetro.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.fendefen.smartmetro.R;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawables(context, attrs);
    }

    void initDrawables(Context context, AttributeSet attributeSet) {
        // Without an attribute set, nothing is read and no compound drawables are set.
        if (attributeSet != null) {
            TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.CustomTextView);

            Drawable right, left, bottom, top;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // -1 marks an absent attribute, and that side gets a null drawable. The
                // TypedArray.getDrawable path likewise returns null for absent attributes.
                int rightResId = array.getResourceId(R.styleable.CustomTextView_drawableRightCompat, -1);
                int leftResId = array.getResourceId(R.styleable.CustomTextView_drawableLeftCompat, -1);
                int bottomResId = array.getResourceId(R.styleable.CustomTextView_drawableBottomCompat, -1);
                int topResId = array.getResourceId(R.styleable.CustomTextView_drawableTopCompat, -1);

                left = leftResId != -1 ? AppCompatResources.getDrawable(context, leftResId) : null;
                right = rightResId != -1 ? AppCompatResources.getDrawable(context, rightResId) : null;
                bottom = bottomResId != -1 ? AppCompatResources.getDrawable(context, bottomResId) : null;
                top = topResId != -1 ? AppCompatResources.getDrawable(context, topResId) : null;
            } else {
                left = array.getDrawable(R.styleable.CustomTextView_drawableLeftCompat);
                right = array.getDrawable(R.styleable.CustomTextView_drawableRightCompat);
                bottom = array.getDrawable(R.styleable.CustomTextView_drawableBottomCompat);
                top = array.getDrawable(R.styleable.CustomTextView_drawableTopCompat);
            }
            // The platform expects left, top, right, bottom here, unlike the attribute order.
            setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
            // The TypedArray is recycled only after every drawable has been read from it; it must
            // not be read after this call.
            array.recycle();
        }
    }
}
