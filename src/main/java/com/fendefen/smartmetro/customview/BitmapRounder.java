package com.fendefen.smartmetro.customview;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Rounds chosen corners of a bitmap.
 */
public class BitmapRounder {

    public static final int TOP_LEFT = 1, TOP_RIGHT = 2, BOTTOM_LEFT = 4, BOTTOM_RIGHT = 8;

    /**
     * A copy of the bitmap whose corners named in corners (TOP_LEFT | TOP_RIGHT | ..., 15 for
     * all four) are rounded with the radius in pixels; the others stay square.
     */
    public static Bitmap round(Bitmap bitmap, int radius, int corners) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
        // Square corners are painted over the rounded ones with the same shader.
        if ((corners & TOP_LEFT) == 0) canvas.drawRect(0, 0, radius, radius, paint);
        if ((corners & TOP_RIGHT) == 0) canvas.drawRect(w - radius, 0, w, radius, paint);
        if ((corners & BOTTOM_LEFT) == 0) canvas.drawRect(0, h - radius, radius, h, paint);
        if ((corners & BOTTOM_RIGHT) == 0) canvas.drawRect(w - radius, h - radius, w, h, paint);
        return out;
    }
}
