/*
 * Draws up to two stacked lines, each an optional icon at the left followed by text, with the icon
 * scaled to the text paint's line height. Tokens come from XML attributes or from setToken1 and
 * setToken2, and each change requests a new layout, because onMeasure computes the text bounds
 * that onDraw reads to place the text. The whole view is one click target that reports to the
 * first token's listener.
 */
package com.obvivik.fft2design.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.obvivik.fastfiletransfer.R;

public class TokenView extends View {

    private Token token1 = null;
    private Token token2 = null;
    private float padding = 0;
    private Paint textPaint = new Paint();
    private Matrix iconMatrix;
    /**
     * Set in onMeasure and read in onDraw, so drawing needs a measure pass first.
     */
    private Rect textBounds1;
    private Rect textBounds2;

    public TokenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        iconMatrix = new Matrix();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TokenView);
        int attrCount = typedArray.getIndexCount();
        // getIndex walks only the attributes set in XML, in their order. An icon or text for a
        // token builds a new Token from the new value plus the other field of that token so far,
        // so either order keeps both.
        for (int i = 0; i < attrCount; ++i) {
            int attr = typedArray.getIndex(i);
            if (attr == R.styleable.TokenView_tokenTextSize)
                textPaint.setTextSize(typedArray.getDimension(attr, 11));
            else if (attr == R.styleable.TokenView_token1Icon)
                token1 = new Token(typedArray.getDrawable(attr), getToken1Text());
            else if (attr == R.styleable.TokenView_token1Text)
                token1 = new Token(getToken1Icon(), typedArray.getString(attr));
            else if (attr == R.styleable.TokenView_token2Icon)
                token2 = new Token(typedArray.getDrawable(attr), getToken2Text());
            else if (attr == R.styleable.TokenView_token2Text)
                token2 = new Token(getToken2Icon(), typedArray.getString(attr));
            else if (attr == R.styleable.TokenView_tokenPadding)
                this.padding = typedArray.getDimension(attr, 0);
            else if (attr == R.styleable.TokenView_tokenTextColor)
                this.textPaint.setColor(typedArray.getColor(attr, Color.BLACK));
        }
        typedArray.recycle();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (token1 != null && token1.clickListener != null)
                    token1.clickListener.onClick();
            }
        });
    }

    private void drawIcon(Drawable drawable, Canvas canvas, float textSize, float y) {
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Scales the icon so its height matches the line. A 24px icon on a 23px line gives about
        // 0.958, which is snapped to 1 so that a near fit is drawn at its own size.
        float scaleFactor = textSize / (float) drawable.getIntrinsicHeight();
        if (scaleFactor >= 0.95f && scaleFactor < 1f)
            scaleFactor = 1f;
        iconMatrix.setScale(scaleFactor, scaleFactor);

        // Restoring to the count saved here undoes the translation and the scale before anything
        // else is drawn.
        int state = canvas.getSaveCount();
        canvas.save();
        canvas.translate(padding, y);
        canvas.concat(iconMatrix);
        drawable.draw(canvas);
        canvas.restoreToCount(state);
    }

    public Drawable getToken1Icon() {
        return token1 == null ? null : token1.icon;
    }

    public String getToken1Text() {
        return token1 == null ? null : token1.text;
    }

    public Drawable getToken2Icon() {
        return token2 == null ? null : token2.icon;
    }

    public String getToken2Text() {
        return token2 == null ? null : token2.text;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float extraScale = 0.0f;

        // Line height from ascent to descent; with extraScale at 0, the icon is exactly this tall.
        float textSize = textPaint.descent() - textPaint.ascent();
        float iconSize = textSize + textSize * extraScale;

        String text = getToken1Text();
        if (text != null) {
            // Text is drawn centred, so its x is the middle of the space that follows two paddings
            // and the icon.
            float textX = padding * 2 + iconSize + textBounds1.width() / 2;
            // A baseline at -ascent puts the top of the first line at the view's top.
            float textY = -textPaint.ascent() + 0;
            canvas.drawText(text, textX, textY, textPaint);

            if (token1.icon != null)
                drawIcon(token1.icon, canvas, iconSize, 0f);
        }

        text = getToken2Text();
        if (text != null) {
            float textX = padding * 2 + iconSize + textBounds2.width() / 2;
            // The second line's baseline and icon sit one line height lower.
            float textY = textSize * extraScale + textSize + (-textPaint.ascent());
            canvas.drawText(text, textX, textY, textPaint);

            float offset = textSize * extraScale + textSize;
            if (token2.icon != null)
                drawIcon(token2.icon, canvas, iconSize, offset);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float height = 0;
        // Height adds one line for each text present, plus 1px for the second. Width fits the
        // icon, two paddings, the wider text and a fifth of a line.
        float textSize = textPaint.descent() - textPaint.ascent();

        textBounds1 = new Rect(0, 0, 0, 0);
        String text = getToken1Text();
        if (text != null) {
            textPaint.getTextBounds(text, 0, text.length(), textBounds1);
            height += textSize;
        }

        textBounds2 = new Rect(0, 0, 0, 0);
        text = getToken2Text();
        if (text != null) {
            textPaint.getTextBounds(text, 0, text.length(), textBounds2);
            height += textSize * 0.0f + textSize + 1;
        }

        float width = textSize * 0.2f + Math.max(textBounds1.width(), textBounds2.width()) + textSize + padding * 2;
        // The parent's specs are overridden here; the view always takes its computed content size.
        setMeasuredDimension((int) width, (int) height);
    }

    public void setFontSize(float fontSize) {
        textPaint.setTextSize(fontSize);
        requestLayout();
        invalidate();
    }

    public void setToken1(Token token) {
        this.token1 = token;
        requestLayout();
        invalidate();
    }

    public void setToken2(Token token) {
        this.token2 = token;
        requestLayout();
        invalidate();
    }

    public void setTypeface(Typeface typeFace) {
        this.textPaint.setTypeface(typeFace);
        requestLayout();
        invalidate();
    }

    /**
     * Icon and text may each be null; onDraw skips a token whose text is null, including its icon.
     */
    public static class Token {
        public final Drawable icon;
        public final String text;
        public OnTokenClickListener clickListener;

        public Token(Drawable icon, String text) {
            this.icon = icon;
            this.text = text;
        }

        public Token(Context context, int icon, String text) {
            this.icon = context.getResources().getDrawable(icon);
            this.text = text;
            // SRC_IN keeps the icon's shape from its alpha and fills it with the token font
            // colour.
            this.icon.setColorFilter(context.getResources().getColor(R.color.token_font_color), PorterDuff.Mode.SRC_IN);
        }

        public void setClickListener(OnTokenClickListener listener) {
            this.clickListener = listener;
        }
    }

    public interface OnTokenClickListener {
        void onClick();
    }
}
