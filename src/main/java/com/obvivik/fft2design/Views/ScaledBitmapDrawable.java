/*
 * Draws a bitmap scaled to a screen density, keeping its paint and placement settings in a
 * BitmapState that drawables made from the same constant state share. The constructors work out a
 * density, either from the given resources or from the state, and derive the intrinsic size from
 * it. When the bounds change, onBoundsChange sets a flag so that draw recomputes the destination
 * rectangle only on the next frame. mutate gives a drawable its own copy of the state so that
 * paint changes stop affecting the others.
 */
package com.obvivik.fft2design.Views;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScaledBitmapDrawable extends Drawable {
    /**
     * This rectangle is reused on every frame to avoid an allocation in draw, and it is only
     * recalculated when a flag asks for it.
     */
    private final Rect destRect = new Rect();

    private BitmapState state;
    private boolean mutated;

    private int density = 0;
    private Bitmap bitmap;

    private int intrinsicWidth;
    private int intrinsicHeight;

    private boolean tileDirty;
    private boolean boundsChanged;

    /**
     * A ConstantState can be shared by several drawables, so any write to its paint is seen by all
     * of them until one of them calls mutate.
     */
    static final class BitmapState extends ConstantState {
        final Bitmap bitmap;
        int changingConfigurations;
        int gravity = Gravity.FILL;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        int targetDensity = DisplayMetrics.DENSITY_DEFAULT;
        TileMode tileModeX;
        TileMode tileModeY;

        /**
         * The paint turns off anti-aliasing and bitmap filtering, so scaled pixels stay hard-edged
         * instead of being smoothed; dithering is on.
         */
        BitmapState(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.paint.setAntiAlias(false);
            this.paint.setDither(true);
            this.paint.setFilterBitmap(false);
        }

        BitmapState(BitmapState bitmapState) {
            this(bitmapState.bitmap);
            changingConfigurations = bitmapState.changingConfigurations;
            gravity = bitmapState.gravity;
            tileModeX = bitmapState.tileModeX;
            tileModeY = bitmapState.tileModeY;
            targetDensity = bitmapState.targetDensity;
            // The copy takes a new Paint, so alpha and filter changes on a mutated drawable do not
            // leak back into the shared state.
            paint = new Paint(bitmapState.paint);
        }

        @Override
        public int getChangingConfigurations() {
            return changingConfigurations;
        }

        @Override
        public Drawable newDrawable() {
            return new ScaledBitmapDrawable(this, null);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new ScaledBitmapDrawable(this, res);
        }
    }

    /**
     * No bitmap is set and setBitmap is not called, so draw does nothing and both intrinsic sizes
     * stay 0.
     */
    public ScaledBitmapDrawable() {
        state = new BitmapState((Bitmap) null);
    }

    public ScaledBitmapDrawable(Resources res, Bitmap bitmap) {
        this(new BitmapState(bitmap), res);
        // Storing the resolved density lets newDrawable() without resources rebuild at the same
        // scale.
        state.targetDensity = density;
    }

    private ScaledBitmapDrawable(BitmapState bitmapState, Resources res) {
        state = bitmapState;

        if (res != null) {
            density = res.getDisplayMetrics().densityDpi;
        } else {
            // Without resources, the state's target density is used; a fresh state holds the
            // platform default density.
            density = (bitmapState != null ? bitmapState.targetDensity : DisplayMetrics.DENSITY_DEFAULT);
        }

        setBitmap(bitmapState.bitmap);
    }

    private void updateIntrinsicSize() {
    	// The bitmap's own density is scaled to the target density; for example, a 100px-wide
    	// bitmap at 160 dpi drawn for 320 dpi reports a width of 200.
    	intrinsicWidth = bitmap.getScaledWidth(density);
    	intrinsicHeight = bitmap.getScaledHeight(density);
    }

    private void setBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            updateIntrinsicSize();
        } else {
            // A value of -1 tells layouts that there is no intrinsic size.
            intrinsicHeight = intrinsicWidth = -1;
        }
    }

    public void setAntiAlias(boolean aa) {
        state.paint.setAntiAlias(aa);
    }

    @Override
    public void draw(final Canvas canvas) {
        final Bitmap bitmap = this.bitmap;
        if (bitmap != null) {
            final BitmapState state = this.state;

            // A dirty tile setting rebuilds the shader: a null axis falls back to CLAMP, and two
            // null axes clear the shader so that the plain bitmap path is taken.
            if (tileDirty) {
            	final TileMode tmx = state.tileModeX;
            	final TileMode tmy = state.tileModeY;        	
            	
                if (tmx == null && tmy == null) {
                    state.paint.setShader(null);
                } else {
                	final TileMode tx = tmx == null ? TileMode.CLAMP : tmx;
                	final TileMode ty = tmy == null ? TileMode.CLAMP : tmy;
                	final Shader shader = new BitmapShader(bitmap, tx, ty);

                    state.paint.setShader(shader);
                }
                tileDirty = false;
                copyBounds(destRect);
            }
            if (state.paint.getShader() == null) {
                if (boundsChanged) {
                	// Places the intrinsic size in the bounds using the gravity; the default FILL
                	// makes destRect equal to the bounds. Until the bounds are set, destRect stays
                	// empty and nothing is drawn.
                	Gravity.apply(state.gravity, intrinsicWidth, intrinsicHeight,
                            getBounds(), destRect);
                	boundsChanged = false;
                }
                // A null source rectangle stretches the whole bitmap into destRect.
                canvas.drawBitmap(bitmap, null, destRect, state.paint);
            } else {
                if (boundsChanged) {
                    boundsChanged = false;
                    destRect.set(getBounds());
                }
                // With a shader, the rectangle fills the whole bounds and the shader tiles the
                // bitmap, so gravity is ignored.
                canvas.drawRect(destRect, state.paint);
            }
        }
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | state.changingConfigurations;
    }

    @Override
    public final ConstantState getConstantState() {
        // Records the configuration flags in the state before it is handed out, so drawables built
        // from it report the same flags.
        state.changingConfigurations = super.getChangingConfigurations();
        return state;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getOpacity() {
        final BitmapState state = this.state;
        // The result is opaque only when the bitmap fills the bounds, has no alpha channel and is
        // drawn at full paint alpha; any other case is translucent.
        return state.gravity == Gravity.FILL && (bitmap != null && !bitmap.hasAlpha())
                && state.paint.getAlpha() >= 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs)
            throws XmlPullParserException, IOException {
        super.inflate(r, parser, attrs);
    }

    @Override
    public Drawable mutate() {
        // The state is copied at most once, and only when the base class confirms this same
        // instance is the mutable one.
        if (!mutated && super.mutate() == this) {
            state = new BitmapState(state);
            mutated = true;
        }
        return this;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Recomputing is left to draw, which then rebuilds destRect using the new bounds.
        boundsChanged = true;
    }

    @Override
    public void setAlpha(int alpha) {
        // Before mutate, this changes the alpha of every drawable that shares the state.
        state.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        state.paint.setColorFilter(cf);
    }

    @Override
    public void setDither(final boolean dither) {
        state.paint.setDither(dither);
    }

    @Override
    public void setFilterBitmap(final boolean filter) {
        state.paint.setFilterBitmap(filter);
    }
}
