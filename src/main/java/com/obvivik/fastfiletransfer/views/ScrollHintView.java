/*
 * A full-size overlay that draws a tinted background, a circle and an upward arrow, animates for
 * 800 ms and then removes itself from its parent. animationProgress, from 0 to 1, drives onDraw.
 * ObjectAnimator sets it through setAnimationProgress, which invalidates the view. Below Honeycomb
 * the view jumps to the end state after one second and is removed at the same moment.
 */
package com.obvivik.fastfiletransfer.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.obvivik.fastfiletransfer.R;

/**
 * Class that shows an animated overlay with arrow to show the user he can scroll.
 */
public class ScrollHintView extends View{
    private Paint paint;
    /**
     * Ranges from 0 to 1. Up to 0.5 the arrow line grows. After 0.5 the line is fixed and the
     * overlay fades.
     */
    private float animationProgress = 0;
    public ScrollHintView(Context context) {
        super(context);
        this.initPaint();
    }
    private void initPaint(){
        this.paint = new Paint();
        this.paint.setColor(getResources().getColor(R.color.accent_color_dark));
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setAntiAlias(true);
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        this.paint.setStrokeWidth(strokeWidth);

    }
    /**
     * ObjectAnimator is used only behind the Honeycomb version check, which is why the API lint
     * warning is suppressed.
     */
    @SuppressLint("NewApi")
    public void startAnimation(){
        if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setAnimationProgress(1);
                    ((ViewGroup)ScrollHintView.this.getParent()).removeView(ScrollHintView.this);
                }
            }, 1000);
        }
        else {
            // ObjectAnimator finds setAnimationProgress from the property name "animationProgress"
            // by reflection, so renaming that setter stops the animation.
            ObjectAnimator animator = ObjectAnimator.ofFloat(this,"animationProgress",0,1);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(800);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    ((ViewGroup) ScrollHintView.this.getParent()).removeView(ScrollHintView.this);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn on a zero-sized canvas.
        if(canvas.getHeight()==0 || canvas.getWidth()==0) return;
        float radius = getResources().getDimension(R.dimen.scroll_hint_size);
        float distance = radius*2;
        float lineLength;
        float realAlpha;
        // Worked values with radius r: at progress 0 the line is 2r+1, at 0.5 it is 2.5r+1, and
        // after that it is 2.5r. realAlpha reaches 0.5 at progress 1, so the background alpha
        // falls from 170 to 85 and the paint alpha from 255 to 127, and the view is removed rather
        // than fully faded.
        if(this.animationProgress<=.5f){
            realAlpha = 0f;
            lineLength = distance+1+distance/2.f*this.animationProgress;
        } else{
            realAlpha = (this.animationProgress-.5f);
            lineLength = 1.25f*distance;
        }
        int background = getResources().getColor(R.color.background_color);
        canvas.drawColor(Color.argb((int)(170-170*realAlpha), Color.red(background), Color.green(background), Color.blue(background)));
        this.paint.setAlpha((int) (255 - 255 * realAlpha));
        canvas.drawCircle(canvas.getWidth() / 2.0f, canvas.getHeight() / 2.f, radius, this.paint);
        // The line starts one pixel inside the top edge of the circle and ends lineLength above
        // the center.
        canvas.drawLine(canvas.getWidth()/2.0f, canvas.getHeight()/2.f-radius+1, canvas.getWidth() / 2.0f, canvas.getHeight() / 2.f-lineLength, this.paint);
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        // The arrowhead is a triangle whose base, 4 stroke widths wide, sits at the end of the
        // line and whose tip is 3 stroke widths higher.
        float dw = strokeWidth*2.0f;
        Path arrowPath = new Path();
        arrowPath.moveTo(canvas.getWidth()/2.0f-dw, canvas.getHeight()/2.f-lineLength);
        arrowPath.lineTo(canvas.getWidth()/2.0f+dw, canvas.getHeight()/2.f-lineLength);
        arrowPath.lineTo(canvas.getWidth()/2.0f, canvas.getHeight()/2.f-lineLength-strokeWidth*3.0f);
        arrowPath.close();
        canvas.drawPath(arrowPath,this.paint);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    public void setAnimationProgress(float animationProgress) {
        this.animationProgress = animationProgress;
        invalidate();
    }
    /**
     * The alpha of the given color is overwritten on each draw by the setAlpha call in onDraw.
     */
    public void setColor(int color){
        this.paint.setColor(color);
    }
}
