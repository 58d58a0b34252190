/*
 * EditText that shows a clear icon as its right compound drawable and empties the field when the
 * area of that icon is touched. The constructor calls initListeners, which is public and
 * overridable, so a subclass override replaces all three listeners installed here. The focus
 * listener and the text watcher both set the icon. setText("") from the touch handler triggers the
 * watcher, which then removes the icon because the text is empty.
 */
package com.fendefen.smartmetro.customview;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.util.AppUtils;

public class ClearTextEditTextView extends AppCompatEditText {

    private boolean clearable = true;

    public ClearTextEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners(context, attrs);
    }

    public void initListeners(final Context context, AttributeSet attrs) {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right drawable. A touch counts as hitting
                // it when its raw X lies within the icon width plus AppUtils.dp(32, context) of
                // the display's right edge, so the test assumes the field ends near the edge of
                // the screen.
                if (getCompoundDrawables()[2] != null && context.getResources().getDisplayMetrics().widthPixels - event.getRawX() <= getCompoundDrawables()[2].getBounds().width() + AppUtils.dp(32.0F, context)) {
                    setText("");
                    return true;
                }
                return false;
            }
        });
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus always hides the icon; gaining focus shows it only if the field has
                // text.
                setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        hasFocus && !TextUtils.isEmpty(getText()) ? context.getResources().getDrawable(
                                R.drawable.ic_search_clear
                        ) : null,
                        null
                );
            }
        });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unlike the focus listener, this shows the icon whenever the text is non-empty,
                // whether or not the field has focus.
                setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        TextUtils.isEmpty(getText()) ? null : context.getResources().getDrawable(
                                R.drawable.ic_search_clear
                        ),
                        null
                );
            }
        });
    }

}
