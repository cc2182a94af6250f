/*
 * ViewGroup with no touch handling of its own. Pages change only through setCurrentItem, which
 * scrolls, with or without animation, to currentItem times the pager height. populate keeps
 * adapter objects for the positions within offscreenPageLimit of the current page, keyed by
 * position in items. onLayout places each child whose adapter object is kept at its position's
 * offset. Changes in scroll position and settle state are reported back through
 * OnPageChangeListener.
 */
package com.obvivik.fastfiletransfer.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager that stacks the pages of a {@link ViewPagerAdapter} vertically, one page per pager height,
 * and scrolls to the current one. The adapter adds and removes the page views itself.
 */
public class VerticalViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /**
     * Adapter objects keyed by page position; there is an entry for exactly the pages populate has
     * instantiated and not yet destroyed.
     */
    private final SparseArray<Object> items = new SparseArray<>();
    private ViewPagerAdapter adapter;
    private OnPageChangeListener listener;
    /**
     * The default of 1 keeps the current page plus one neighbour on each side.
     */
    private int offscreenPageLimit = 1;
    private int currentItem;
    private ValueAnimator animator;

    public VerticalViewPager(Context context) {
        super(context);
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = limit;
        populate();
    }

    public void setAdapter(ViewPagerAdapter adapter) {
        this.adapter = adapter;
        populate();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Shows page item; smoothScroll animates the scroll once the pager has been laid out.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Cancelling a running animator also runs its onAnimationEnd, so the listener hears
        // SCROLL_STATE_IDLE before any new settle begins.
        if (animator != null)
            animator.cancel();
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        if (changed && listener != null)
            listener.onPageSelected(item);
        // Example: item 2 on a pager 800 px tall targets scrollY 1600.
        int target = item * getHeight();
        // Jumps without animation when smoothScroll is false, before the first layout (height 0,
        // where onLayout later scrolls to the item), or when the pager is already at the target;
        // no state change is reported in these cases.
        if (!smoothScroll || getHeight() == 0 || target == getScrollY()) {
            scrollTo(0, target);
            return;
        }
        animator = ValueAnimator.ofInt(getScrollY(), target);
        animator.addUpdateListener(a -> scrollTo(0, (Integer) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null)
                    listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
            }
        });
        if (listener != null)
            listener.onPageScrollStateChanged(SCROLL_STATE_SETTLING);
        animator.start();
    }

    /** Instantiates the pages within the offscreen limit of the current one, destroys the rest. */
    private void populate() {
        // Nothing can be built until an adapter is set; setAdapter calls populate again once it
        // is.
        if (adapter == null)
            return;
        for (int i = 0; i < adapter.getCount(); i++) {
            // With currentItem 3 and limit 1, positions 2 to 4 are kept and any other instantiated
            // page is destroyed.
            boolean keep = Math.abs(i - currentItem) <= offscreenPageLimit;
            if (keep && items.get(i) == null) {
                items.put(i, adapter.instantiateItemInGroup(this, i));
            } else if (!keep && items.get(i) != null) {
                adapter.destroyItemInGroup(this, i, items.get(i));
                items.remove(i);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pager takes the size its parent offers, and each child is measured to exactly that
        // size, so one page fills the pager.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));
        int ws = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int hs = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int c = 0; c < getChildCount(); c++)
            getChildAt(c).measure(ws, hs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, height = b - t;
        for (int c = 0; c < getChildCount(); c++) {
            View child = getChildAt(c);
            // A child is matched to its position by asking the adapter which kept object owns it;
            // a child with no match is not laid out.
            for (int i = 0; i < items.size(); i++) {
                if (adapter.isViewFromObject(child, items.valueAt(i))) {
                    int top = items.keyAt(i) * height;
                    child.layout(0, top, width, top + height);
                }
            }
        }
        // Re-pins the scroll after a size change (page 2 moves from 1600 to 1200 when the height
        // drops from 800 to 600), but leaves a running animation alone.
        if (animator == null || !animator.isRunning())
            scrollTo(0, currentItem * height);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int height = getHeight();
        // Splits scrollY into a page and a fraction: t 1200 with height 800 gives position 1,
        // offset 0.5 and 400 px.
        if (listener != null && height > 0)
            listener.onPageScrolled(t / height, (t % height) / (float) height, t % height);
    }
}
