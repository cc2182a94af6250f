/*
 * Draws a horizontal progress line across the view's width, either filled to a set fraction or, in
 * indeterminate mode, as gapped segments that slide along the bar. setProgress stores a fraction
 * that onDraw uses directly. setIndeterminate starts or ends an endlessly repeating animator that
 * writes animationProgress through setAnimationProgress, and each write redraws. onSizeChanged
 * picks how many segments the width holds, and onMeasure makes the view twice as tall as its
 * stroke.
 */
package com.obvivik.fft2design.Views;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.obvivik.fastfiletransfer.R;

public class BetterProgressBar extends View {

    private int color = Color.RED;
    private float strokeWidth = 12;
    private float segmentGap = 10f;
    private int segmentCount = 7;
    private float progress = -1;
    private boolean indeterminate = false;
    /**
     * An ObjectAnimator from API 11 up and null below that; every cast to ObjectAnimator sits
     * behind the same version check.
     */
    private Object animator;
    private float animationProgress = 0f;
    private Paint paint;
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();


    public BetterProgressBar(Context context) {
        super(context);
        init();
    }

    public BetterProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private float pxToDp(float px) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return px / density;
    }

    @SuppressLint("NewApi")
    private void init() {
        // Gap and stroke are both 4dp, so on a screen density of 2 both are 8px.
        segmentGap = dpToPx(4);
        strokeWidth = this.segmentGap;
        color = getResources().getColor(R.color.accent_color_dark);
        paint = new Paint();
        paint.setColor(this.color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // The animator reaches setAnimationProgress through this property name, so renaming
            // that setter stops the animation. Each 600ms cycle moves shift from 0 to one full
            // step, so the segments end where their neighbours began and the loop shows no jump.
            animator = ObjectAnimator.ofFloat(this, "animationProgress", 0f, 1f);
            ObjectAnimator oAnim = ((ObjectAnimator) animator);
            oAnim.setInterpolator(new LinearInterpolator());
            oAnim.setDuration(600);
            oAnim.setRepeatCount(ObjectAnimator.INFINITE);
        }
    }

    private float dpToPx(float dp) {
        return dp * getContext().getResources().getDisplayMetrics().density;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!this.indeterminate) {
            float lineWidth = this.progress * canvas.getWidth();
            canvas.drawLine(0, getHeight() / 2f, lineWidth, getHeight() / 2f, this.paint);
            return;
        }
        // Indeterminate mode: segments slide along the bar, shifted by the animation progress
        float step = 1 / (float) this.segmentCount;
        float shift = (1 / (float) this.segmentCount) * this.animationProgress;

        int rightX = canvas.getWidth();
        int progressWidth = (int) (rightX + this.segmentGap + this.segmentCount);

        int centerY = (int) (canvas.getHeight() / 2f);

        float previousEnd = 0;
        // Runs segmentCount + 1 times: windows of width 1/segmentCount, each clamped to 0..1,
        // together cover the whole bar, the first holding 0 to shift and the last ending at 1.
        for (int segment = 0; segment <= this.segmentCount; segment++) {
            float progress = shift + step * segment;
            float progressStart = Math.max(0f, progress - step);
            float progressEnd = Math.min(progress, 1f);

            // Each window is mapped through the accelerate-decelerate curve, so windows near
            // either end give short segments and those near the middle give long ones; the width
            // is truncated to whole pixels.
            float segmentWidth = (int) (progressWidth * Math.abs(interpolator.getInterpolation(progressStart) - interpolator.getInterpolation(progressEnd)));
            float segmentOffset = progressStart + segmentWidth < progressWidth ? Math.min(segmentWidth, segmentGap) : 0;

            // Segments are laid end to end: each starts where the previous segment's gap ended,
            // and a segment no longer than the gap is drawn with zero length.
            float startX = previousEnd;
            float stopX = startX + (segmentWidth > segmentOffset ? segmentWidth - segmentOffset : 0);
            previousEnd = stopX + segmentOffset;

            if (stopX > startX) {
                float startX2 = progressWidth * interpolator.getInterpolation(Math.min(0, 1));

                startX = Math.max(startX2, Math.min(rightX, startX));
                // Clipping to the canvas width keeps the last segments from running past the right
                // edge.
                stopX = Math.min(rightX, stopX);

                canvas.drawLine(startX, centerY, stopX, centerY, this.paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Default height is two stroke widths. An exact height from the parent is kept, an at-most
        // limit caps the default, and with no limit the default is used; width always comes from
        // the spec.
        int height = (int) (strokeWidth * 2);

        int specModeH = MeasureSpec.getMode(heightMeasureSpec);
        int specSizeH = MeasureSpec.getSize(heightMeasureSpec);
        if (specModeH == MeasureSpec.EXACTLY) {
            // Keep specSizeH as-is
        } else if (specModeH == MeasureSpec.AT_MOST) {
            specSizeH = Math.min(height, specSizeH);
        } else {
            specSizeH = height;
        }

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), specSizeH);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // One segment per 100dp of width, so 360dp gives 3 and anything under 200dp gives 1.
        segmentCount = Math.max(1, (int) (pxToDp(w) / 100f));
    }

    /**
     * Called by the animator with values from 0 to 1; each call redraws.
     */
    public void setAnimationProgress(float progress) {
        animationProgress = progress;
        invalidate();
    }

    /**
     * Takes effect at the next redraw.
     */
    public void setColor(int color) {
        this.paint.setColor(color);
    }

    @SuppressLint("NewApi")
    public void setIndeterminate(Boolean indeterminate) {
        // Below API 11 there is no animator, so asking for indeterminate only resets the line to
        // empty and the flag stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ObjectAnimator anim = (ObjectAnimator) animator;
            if (indeterminate) {
                if (!anim.isRunning())
                    anim.start();
                this.indeterminate = true;
            } else {
                if (anim.isRunning())
                    anim.end();
                this.indeterminate = false;
            }
        } else {
            if (indeterminate)
                setProgress(0);
        }
        invalidate();
    }

    public void setProgress(float percent) {
        // Takes a percentage: 50 becomes 0.5, which onDraw draws across half the canvas width.
        progress = percent / 100f;
        invalidate();
    }
}
