/*
 * Draws its characters unchanged but reports them as 24 pixels wider, so a gap follows them. It
 * also places the text so that its middle sits at the middle of the whole canvas, moved 4 pixels
 * down, rather than on the line's baseline.
 */
package com.fendefen.smartmetro.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class CenterTextSpan extends ReplacementSpan {

    private Context context;
    private float extraWidth;
    private RectF bounds;

    public CenterTextSpan(Context context) {
        this.context = context;
        this.extraWidth = 24f;
        this.bounds = new RectF();
    }

    @Override
    public void draw(Canvas canvas,
                     CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        // Because ascent is negative, (descent + ascent) / 2 is the distance from the baseline to
        // the text's middle. Subtracting it from half the canvas height centres the glyphs
        // vertically, while the top, y and bottom line values go unused.
        canvas.drawText(text, start, end, Math.round(x),
                (int) (canvas.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2) + 4, paint);
    }

    @Override
    public int getSize(Paint paint,
                       CharSequence text, int start, int end,
                       Paint.FontMetricsInt fmi) {
        // The text is drawn at x, so the extra 24 pixels show as space to the right of the
        // character. fmi is left alone, so the line height does not change.
        return Math.round(paint.measureText(text, start, end) + extraWidth);
    }
}
