/*
 * Draws a span's text as a badge: a filled circle with the text centred on it in bold. The
 * framework calls getSize before draw. getSize builds the text paint and stores the line height,
 * which draw then uses as the circle's diameter, the span's width and the horizontal centre of the
 * text.
 */
package com.obvivik.fft2design;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.ReplacementSpan;

public class CircleBadgeSpan extends ReplacementSpan {

    private final int circleColor;
    private final Paint circlePaint;
    /**
     * Line height from the last getSize call; it stays zero until getSize runs.
     */
    private int textHeight;
    private final int textColor;
    private Paint textPaint;

    public CircleBadgeSpan(int circleColor, int textColor)
    {
        this.textColor = textColor;
        this.circleColor = circleColor;
        this.circlePaint = new Paint();
        this.circlePaint.setColor(this.circleColor);
        this.circlePaint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
    {
        Rect r = new Rect();
        paint.getTextBounds(text.toString(), start, end, r);

        int midpoint = (bottom - top) / 2 + top;
        int diff = y - (r.height() / 2) - midpoint - 1;
        int circleY = top + diff;
        // Example: top 0, bottom 40, baseline y 30 and glyph height 20 give midpoint 20, diff -1
        // and circleY -1, so the circle's centre lands at 19 with radius 20.
        canvas.drawCircle((int) x + (textHeight / 2), (diff + (bottom - circleY)) / 2 + circleY, textHeight / 2, this.circlePaint);

        canvas.drawText(text.toString(), start, end, x + (textHeight / 2), y, textPaint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
    {
        this.textPaint = new Paint(paint);
        this.textPaint.setColor(this.textColor);
        this.textPaint.setFakeBoldText(true);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextAlign(Paint.Align.CENTER);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        this.textHeight = (int)(fontMetrics.bottom - fontMetrics.top);
        return this.textHeight;
    }
}
