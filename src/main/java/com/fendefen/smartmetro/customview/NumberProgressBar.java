/*
 * A horizontal progress bar drawn entirely in onDraw from the measured size. It has a
 * primary-coloured rounded bar up to the thumb, a light-grey bar after it, a primary disc with a
 * white centre at the thumb, and the percentage above. setProgress only stores the value and
 * invalidates, and every position is recomputed on each draw. The fields written in onDraw
 * therefore hold only the last frame's values. Radii and insets are dp values turned into pixels
 * in the constructor.
 */
package com.fendefen.smartmetro.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.fendefen.smartmetro.R;

public class NumberProgressBar extends View {

    /**
     * Vertical centre of the bar, thumbRadius above the bottom edge so the thumb disc fits inside
     * the view.
     */
    private int barY;
    private int textWidth;
    private float textHeight;
    private int unreachedBarColor = 0xFFE5E5E5;
    private Paint reachedBarPaint = new Paint();
    private Paint unreachedBarPaint = new Paint();
    private Paint thumbPaint = new Paint();
    private Paint thumbRingPaint = new Paint();
    private Paint textPaint = new Paint();
    /**
     * thumbRingRadius (4 dp) is the white centre and thumbRadius (8 dp) is the outer disc.
     */
    private int thumbRingRadius;
    private int thumbRadius;
    private float barRadius;
    private RectF thumbRingBounds;
    private RectF thumbBounds;
    private int horizontalPadding;
    private int progressWidth;
    private int progress;
    private Context context;

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        thumbRingRadius = dpToPx(context, 4.0f);
        thumbRadius = dpToPx(context, 4.0f * 2);
        // dpToPx returns an int, so the halving is integer division. At density 3, 10 dp is 30 px,
        // barRadius is 15, and the bar is 30 px tall.
        barRadius = dpToPx(context, 5.0f * 2) / 2;
        // 3 dp doubled to 6 dp. The bar is inset by twice this value on each side.
        horizontalPadding = dpToPx(context, 3.0f * 2);

        initPaints();
    }

    private void initPaints() {
        //画背景轨道
        unreachedBarPaint.setColor(unreachedBarColor);
        unreachedBarPaint.setStrokeWidth(dpToPx(context, 1.0f));
        unreachedBarPaint.setDither(true);
        unreachedBarPaint.setAntiAlias(true);
        unreachedBarPaint.setStyle(Paint.Style.FILL);

        //画进度轨道
        reachedBarPaint.setColor(context.getResources().getColor(R.color.colorPrimary));
        reachedBarPaint.setStrokeWidth(dpToPx(context, 1.0f));
        reachedBarPaint.setAntiAlias(true);
        reachedBarPaint.setDither(true);
        reachedBarPaint.setStyle(Paint.Style.FILL);

        //画圆圈指示器
        thumbRingPaint.setColor(Color.WHITE);
        thumbRingPaint.setAntiAlias(true);
        thumbRingPaint.setStyle(Paint.Style.FILL);

        thumbPaint.setColor(context.getResources().getColor(R.color.colorPrimary));
        thumbPaint.setAntiAlias(true);
        thumbPaint.setStyle(Paint.Style.FILL);

        //画指示器上的文字
        int mTextSize = spToPx(context, 11f);
        textPaint.setColor(context.getResources().getColor(R.color.colorPrimary));
        textPaint.setTextSize(mTextSize);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 进度百分比
        final float scale = progress / 100.0f;
        //cion 不算在进度长度上
        int viewHeight = getMeasuredHeight();
        int width = getMeasuredWidth();

        // Example at density 3 with a width of 1080: horizontalPadding is 18 and progressWidth =
        // 1080 - 72 = 1008. At progress 50, thumbPosition = 504 + 36 = 540, the centre.
        progressWidth = width - horizontalPadding * 4;
        barY = viewHeight - thumbRadius;
        float thumbPosition = progressWidth * scale + horizontalPadding * 2;
        String text = progress + "%";
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        textWidth = rect.width();
        textHeight = rect.height();

        //显示进度文字
        canvas.drawText(text, thumbPosition - textWidth / 2,
                barY - thumbRingRadius / 2 - thumbRadius / 2 - horizontalPadding * 2 + textHeight / 2, textPaint);

        //显示进度条
        RectF reachedBar = new RectF(horizontalPadding * 2, barY - barRadius, thumbPosition, barY + barRadius);
        // Both bars have fully rounded ends and meet at thumbPosition. The thumb discs drawn
        // afterwards cover the join.
        canvas.drawRoundRect(reachedBar, barRadius, barRadius, reachedBarPaint);

        RectF unreachedBar = new RectF(thumbPosition, barY - barRadius, progressWidth + horizontalPadding * 2, barY + barRadius);
        canvas.drawRoundRect(unreachedBar, barRadius, barRadius, unreachedBarPaint);

        thumbBounds = new RectF(thumbPosition - thumbRadius, barY - thumbRadius, thumbPosition + thumbRadius, barY + thumbRadius);
        thumbRingBounds = new RectF(thumbPosition - thumbRingRadius, barY - thumbRingRadius, thumbPosition + thumbRingRadius, barY + thumbRingRadius);
        //绘制外圈
        canvas.drawArc(thumbBounds, 0, 360, true, thumbPaint);
        //绘制中心点
        canvas.drawArc(thumbRingBounds, 0, 360, true, thumbRingPaint);



    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * dp to px
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The +0.5f rounds to the nearest pixel before the cast. Example: 4 dp at density 2.75 is
        // 11.0 and stays 11, and 5 dp at that density is 13.75, which gives 14.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * sp to px
     */
    public static int spToPx(Context context, float spValue) {
        // applyDimension scales sp by the display's scaled density, which follows the user's font
        // size setting. The cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, context.getResources().getDisplayMetrics());
    }
}
