/*
 * Bank card number input built on ClearTextEditTextView; it overrides initListeners with its own
 * text watcher, focus listener and touch handler. On each edit it rebuilds the text as a
 * SpannableString with a CenterTextSpan on the last character of every full group of four. It then
 * moves the cursor using the position and length recorded before the change. The formatting flag
 * links onTextChanged and afterTextChanged, so the setText call made while formatting does not
 * start another round of formatting.
 */
package com.fendefen.smartmetro.customview;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.util.AppUtils;

public class BankCardNumberEditTextView extends ClearTextEditTextView {

    private boolean numberMode = false;
    /**
     * True from the moment onTextChanged starts formatting until afterTextChanged clears it. While
     * it is true, nested text changes caused by setText skip formatting.
     */
    private boolean formatting = false;
    private int cursorPos = 0;
    private int previousLength = 0;

    public BankCardNumberEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners(context, attrs);
    }

    @Override
    public void initListeners(final Context context, AttributeSet attrs) {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Length and cursor are recorded before each change so that afterTextChanged can
                // shift the cursor by the difference in length.
                previousLength = s.toString().length();
                cursorPos = getSelectionStart();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!formatting) {
                    formatting = true;
                    String num = s.toString();
                    SpannableString spannableString = new SpannableString(num);
                    // Spans cover indices 3, 7, 11 and so on. For "123456789" (length 9),
                    // splitCount is 2, which gives spans at [3,4) and [7,8); the trailing ninth
                    // character gets none.
                    int splitCount = num.length() / 4;
                    for (int i = 0; i < splitCount; i++) {
                        if ((i + 1) * 4 <= num.length())
                            spannableString.setSpan(new CenterTextSpan(context), (i + 1) * 4 - 1, (i + 1) * 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        else
                            break;
                    }
                    setText(spannableString);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, a recorded cursor of 4 with a previous length of 8 and a current
                // length of 9 puts the cursor at 5. Clearing formatting here lets the next user
                // edit be formatted.
                int gap = getText().toString().length() - previousLength;
                setSelection(cursorPos + gap);
                formatting = false;
                //处理右侧图标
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
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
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
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The hit test measures from the right edge of the display, not of the view. With
                // a 1080 px display, a 48 px icon and AppUtils.dp returning 96, any touch at raw X
                // 936 or more clears the text. Other touches return false, so the EditText handles
                // them normally.
                if (getCompoundDrawables()[2] != null && context.getResources().getDisplayMetrics().widthPixels - event.getRawX() <= getCompoundDrawables()[2].getBounds().width() + AppUtils.dp(32.0F, context)) {
                    setText("");
                    return true;
                }
                return false;
            }
        });
    }

}
