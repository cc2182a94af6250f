/*
 * Places a RowGroupLayout inside a scroll view that fills this group, so rows added through addRow
 * scroll once they exceed the space.
 */
package com.obvivik.fft2design.Views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.views.CompatScrollView;

public class ScrollableRowGroup extends RowGroupLayout {
    private final ScrollView scrollView;
    private final RowGroupLayout rowGroup;

    public ScrollableRowGroup(Context context, boolean needBackground) {
        // The parent constructor already sets layer_effect; the branch below replaces it with the
        // drop shadow or clears it with 0.
        super(context);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOrientation(VERTICAL);

        if (needBackground)
            setBackgroundResource(R.drawable.drop_shadow_drawable);
        else
            setBackgroundResource(0);

        scrollView = new CompatScrollView(getContext());
        // Height 0 with weight 1 gives the scroll view all the height left in this group.
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0F));

        rowGroup = new RowGroupLayout(context, false);
        scrollView.addView(rowGroup);
    }

    public void scrollToBottom() {
        // The scroll view's only child is the inner row group, so its height is the bottom scroll
        // position.
        View lastChild = scrollView.getChildAt(0);
        int bottom = lastChild.getHeight();

        scrollView.smoothScrollTo(0, bottom);
    }

    public void addRow(View row) {
        rowGroup.addView(row);
    }

}
