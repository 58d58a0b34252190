/*
 * A text view that counts its own text down. Whenever text is set, AppUtils parses it into a
 * remaining value, and one second later AppUtils formats that value minus one. The result is set
 * as the text, which schedules the next tick. The chain ends on empty text, the arrival string or
 * a fixed stop string. When the formatted value becomes the arrival string or empty, the listener
 * is told, the under text is cleared, and the text is shown at a fixed size.
 */
package com.fendefen.smartmetro.customview;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fendefen.smartmetro.R;
import com.fendefen.smartmetro.util.AppUtils;

public class StationTimeTextView extends AppCompatTextView {

    /**
     * The single scheduled tick, kept so a new text or cancelPendingUpdate can remove it before
     * another is posted.
     */
    private Runnable pendingUpdate;
    /**
     * Created on the thread that builds the view, so ticks run on that thread's looper.
     */
    private Handler handler = new Handler();
    private TextView underTextView;
    private Context context;
    private UpdateListener listener;

    public StationTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        refresh();
    }

    public UpdateListener getListener() {
        return listener;
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    public void setUnderTextView(TextView underTextView) {
        this.underTextView = underTextView;
    }

    public void refresh() {
        updateText(getText());
    }

    public void updateText(CharSequence text) {


        if (TextUtils.isEmpty(text) ||
                TextUtils.equals(text, getResources().getString(R.string.station_time_arrived_tips)) ||
                TextUtils.equals(text, "列车停运")) {
            return;
        }

        try {
            // If parsing throws, the exception is printed and nothing is scheduled, which stops
            // the countdown.
            int remainingTime = AppUtils.parseRemainingTime(text.toString());

            if (pendingUpdate != null) {
                handler.removeCallbacks(pendingUpdate);
            }


            // The parsed value is captured now. Example: text that parses to 120 shows the
            // formatted 119 one second later, and that text is parsed again for the next tick.
            pendingUpdate = () -> showRemaining(remainingTime);
            handler.postDelayed(pendingUpdate, 1000);
        } catch (NumberFormatException e) {
            e.printStackTrace();

        }
    }

    private void showRemaining(int remainingTime) {

        String displayText = AppUtils.formatRemainingTime(remainingTime - 1);
        if (TextUtils.equals(displayText, getResources().getString(R.string.station_time_arrived_tips)) || TextUtils.equals(displayText, "")) {
            if (listener != null) {
                listener.onUpdate();
            }
            setUnderText("");
            // setMinText goes through setText as well. The arrival or empty text then hits the
            // early return in updateText, so nothing further is scheduled.
            setMinText(displayText);

        } else {
            setUnderText(getResources().getString(R.string.station_time_tips));
            // Through the overridden setText, this cancels the current tick and schedules the next
            // one.
            setText(displayText);
        }
    }

    /**
     * Without this call the ticks keep running every second for as long as the text can still be
     * counted down.
     */
    public void cancelPendingUpdate() {
        if (pendingUpdate != null) {
            handler.removeCallbacks(pendingUpdate);
        }
    }

    private void setMinText(CharSequence text) {

        SpannableString ss = new SpannableString(text);
        // AbsoluteSizeSpan takes the size AppUtils.sp returns for 20 and applies it to the whole
        // string.
        ss.setSpan(new AbsoluteSizeSpan(AppUtils.sp(context, 20)),
                0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(ss);

    }

    private void setUnderText(CharSequence text) {
        if (underTextView != null)
            underTextView.setText(text);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // The base constructor sets the layout's text before the handler exists; the constructor's
        // refresh() counts that text down.
        if (handler == null) return;

        // Any text set from outside restarts the countdown from that text.
        cancelPendingUpdate();
        updateText(text);
    }


    public interface UpdateListener {

        void onUpdate();
    }
}
