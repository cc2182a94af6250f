/*
 * Draws a check mark inside the largest 3:2 box that fits the view and can animate it being traced
 * from its left end to its tip. onMeasure and onDraw fit the box and derive the stroke width in
 * the same way, and onMeasure adds room for the stroke. animationProgress drives the trace and
 * comes from an animator or from setAnimationProgress and reset; onDraw turns it into a dash
 * offset.
 */
package com.obvivik.fft2design.Views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.obvivik.fastfiletransfer.R;

public class CheckMarkView extends View {

    private final Path path = new Path();
    private final PathMeasure pathMeasure = new PathMeasure();
    private Paint paint;
    private DashPathEffect dashEffect;
    /**
     * At 0 none of the mark shows, and at 1 all of it does.
     */
    private float animationProgress = 0;

    public CheckMarkView(Context context) {
        super(context);
        initPaint();
    }

    public CheckMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.accent_color_dark));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        // Placeholder width; onMeasure and onDraw replace it with a value derived from the view
        // size.
        paint.setStrokeWidth(1);
    }

    public void reset() {
        // Progress 0 hides the mark until it is animated or set again.
        setAnimationProgress(0);
    }

    @SuppressLint("NewApi")
    public void animate(final OnAnimationEndListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The animator calls setAnimationProgress by this property name, so renaming that
            // setter stops the animation.
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "animationProgress", 0f, 1f);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(700);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (listener != null)
                        listener.onFinished();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        } else {
            // With no animator the mark appears at once, and the listener is called before this
            // method returns.
            setAnimationProgress(1);
            if (listener != null)
                listener.onFinished();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (canvas.getHeight() == 0 || canvas.getWidth() == 0)
            return;

        float left = 0;
        float top = 0;
        float width = 0;
        float height = 0;

        float ratio = 1.5f;
        // A canvas no wider than 1.5 times its height uses its full width: a 300x300 canvas gives
        // a 300x200 box with top 50, a diagonal of about 360.6 and a stroke of about 36.
        if (canvas.getWidth() / (float) canvas.getHeight() <= ratio) {
            width = canvas.getWidth();
            height = canvas.getWidth() / ratio;
            top = (canvas.getHeight() - height) / 2f;
        } else {
            height = canvas.getHeight();
            width = canvas.getHeight() * ratio;
            left = (canvas.getWidth() - width) / 2f;
        }

        PointMagnitude magnitude = new PointMagnitude(width, height);
        // The stroke is a tenth of the box's diagonal, as in onMeasure, and never less than 1px.
        float strokeWidth = Math.max(1, magnitude.magnitude() / 10f);

        paint.setStrokeWidth(strokeWidth);
        // Shrinking the box by one stroke and shifting it by half a stroke keeps the thick line's
        // edges inside the box.
        width -= strokeWidth;
        left += strokeWidth / 2;
        height -= strokeWidth;
        top += strokeWidth / 2;

        path.reset();
        // The path runs from the middle of the left edge down to a point a third of the way along
        // the bottom, then up to the top-right corner.
        path.moveTo(left, top + height / 2f);
        path.lineTo(left + width / 3f, top + height);
        path.lineTo(left + width, top);

        pathMeasure.setPath(path, false);
        float length = pathMeasure.getLength();
        // Dash and gap both equal the path length, and the phase slides from that length to 0. At
        // progress 0 the whole path falls in the gap, at 0.5 its first half falls in the dash, and
        // at 1 all of it does.
        dashEffect = new DashPathEffect(new float[]{length, length}, length * (1 - animationProgress));
        paint.setPathEffect(dashEffect);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets the spec-based size that the box is fitted into; if either side is
        // 0, that size is kept as it is.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        float width = measuredWidth;
        float height = measuredHeight;
        if (measuredWidth == 0 || measuredHeight == 0)
            return;

        float ratio = 1.5f;
        if (measuredWidth / (float) measuredHeight <= ratio) {
            width = measuredWidth;
            height = (int) (measuredWidth / ratio);
        } else {
            height = measuredHeight;
            width = (int) (measuredHeight * ratio);
        }

        PointMagnitude magnitude = new PointMagnitude(width, height);
        float strokeWidth = Math.max(1, magnitude.magnitude() / 10f);
        paint.setStrokeWidth(strokeWidth);

        // Example: a 300x300 measure gives a 300x200 box and a stroke of about 36, so the view
        // asks for 336x236.
        setMeasuredDimension((int) (width + strokeWidth), (int) (height + strokeWidth));
    }

    public void setAnimationProgress(float progress) {
        animationProgress = progress;
        invalidate();
    }

    public void setColor(int color) {
        this.paint.setColor(color);
    }

    public interface OnAnimationEndListener {
        void onFinished();
    }

    /**
     * Holds a width and a height and returns the length of the diagonal, computed once and cached,
     * with -1 marking it as not yet computed.
     */
    private class PointMagnitude {
        float x;
        float y;
        float cachedLength = -1;

        public PointMagnitude(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float magnitude() {
            if (cachedLength == -1) {
                cachedLength = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            }
            return cachedLength;
        }
    }
}
