/*
 * A numeric edit field that restyles its own text after each change. A text watcher sets the text
 * again with CenterTextSpan on the third and seventh characters, moves the cursor by the change in
 * length, and shows a clear icon on the right while there is text. Focus changes show or hide the
 * same icon. A touch near the right edge of the screen, where the icon sits, empties the field.
 * The formatting flag stops the setText inside onTextChanged from starting another round of
 * formatting.
 */
package com.fendefen.smartmetro.customview;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.util.AppUtils;

public class MobileNumberEditTextView extends AppCompatEditText {

    private boolean ready = false;
    private boolean formatting = false;

    private int cursorPosition = 0;
    private int previousLength = 0;


    public MobileNumberEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context, attrs);

    }

    public void setUp(Context context, AttributeSet attrs) {
        setInputType(InputType.TYPE_CLASS_NUMBER);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.e("beforeTextChanged", s.toString());

                previousLength = s.toString().length();
                // Read together with previousLength by afterTextChanged to place the cursor.
                cursorPosition = getSelectionStart();

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (!formatting) {


                    String c = s.toString();
                    // Set before setText because setText runs this whole watcher again. That inner
                    // pass records the new length and cursor in beforeTextChanged, skips
                    // onTextChanged while formatting is true, and its afterTextChanged sets the
                    // selection and clears formatting.
                    formatting = true;
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(c);
                    int length = c.length();

                    // widen the 3rd and 7th characters so the number reads in 3-4-4 groups
                    if (length > 3) {

                        // The condition is length > 3, so the first gap appears only once a fourth
                        // digit exists. With 13800138000 the spans cover indexes 2 and 6.
                        spannableStringBuilder.setSpan(new CenterTextSpan(context),
                                2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    if (length > 7) {
                        spannableStringBuilder.setSpan(new CenterTextSpan(context),
                                6, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }
                    setText(spannableStringBuilder);


                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The cursor moves by the change in length since the last beforeTextChanged call.
                // The icon is then shown whenever there is text, whether or not the field has
                // focus.
                setSelection(cursorPosition + getText().toString().length() - previousLength);
                formatting = false;
                setCompoundDrawablesWithIntrinsicBounds(null, null,
                        TextUtils.isEmpty(getText()) ? null : context.getResources().
                                getDrawable(R.drawable.ic_search_clear), null);
            }
        });

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setCompoundDrawablesWithIntrinsicBounds(null, null,
                        hasFocus && !TextUtils.isEmpty(getText()) ? context.getResources()
                                .getDrawable(R.drawable.ic_search_clear) : null, null);
            }
        });

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right-hand drawable.
                if (getCompoundDrawables()[2] != null) {
                    int deviceWidth = context.getResources().getDisplayMetrics().widthPixels;
                    // The distance is measured from the screen's right edge, not the view's.
                    // Example: on a 1080-pixel screen with a 48-pixel icon and 58 dp = 174 px, any
                    // raw x of 858 or more clears the field. This holds for any action, including
                    // ACTION_DOWN.
                    if (deviceWidth - event.getRawX() <=
                            getCompoundDrawables()[2].getBounds().width() + AppUtils.dp(58, context)) {
                        setText("");
                        // Returning true consumes the event, so the field's own touch handling
                        // does not run for it.
                        return true;
                    }
                }
                return false;
            }
        });

    }


}
