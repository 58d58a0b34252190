/*
 * Shows a bitmap cut to a circle. A clamped bitmap shader fills an anti-aliased circle whose
 * diameter is the bitmap's shorter side, and that same size is reported as both the intrinsic
 * width and height. Alpha and the colour filter act on that one paint.
 */
package com.fendefen.smartmetro.customview;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleBitmapDrawable extends  Drawable{
    private  Paint paint;
    private  Bitmap bitmap;
    private   int size;
    public CircleBitmapDrawable(Bitmap bitmap) {
        this.bitmap=bitmap;
        BitmapShader bitmapShader= new BitmapShader(bitmap, Shader.TileMode.CLAMP,  Shader.TileMode.CLAMP );
        paint= new Paint();
        paint.setAntiAlias(true);
        paint.setShader( bitmapShader );
        size =  Math.min(bitmap.getWidth(),bitmap.getHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        // The circle is fixed at the top-left and ignores the drawable's bounds. For a 300x200
        // bitmap, size is 200, so centre (100,100) with radius 100 shows the left 200x200 square.
        // Integer division drops the half pixel when the size is odd.
        canvas.drawCircle(size / 2, size / 2, size / 2, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the circle stay transparent.
        return  PixelFormat.TRANSLUCENT;
    }
}
