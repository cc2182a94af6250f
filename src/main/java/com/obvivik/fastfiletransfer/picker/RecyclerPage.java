/*
 * Base tab whose onCreateView builds a full-size frame that stacks a RecyclerView, a translucent
 * touch-blocking overlay, a centered spinner and a centered empty-state label. Subclasses drive
 * these through the setters. Every setter except setEmptyVisible dereferences views created in
 * onCreateView, so onCreateView must run first. setLoading switches between the loading and ready
 * states.
 */
package com.obvivik.fastfiletransfer.picker;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class RecyclerPage extends Tab {

    private RecyclerView recyclerView;
    private View emptyOverlay;
    private TextView emptyText;
    private ProgressBar progressBar;

    public RecyclerPage(Context context) {
        super(context);
    }

    @Override
    public View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frameLayout = new FrameLayout(container.getContext());
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        recyclerView = new RecyclerView(container.getContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        frameLayout.addView(recyclerView);

        emptyOverlay = new View(container.getContext());
        // At alpha 100 of 255 the list stays faintly visible. Because the overlay is clickable it
        // consumes taps, so the list beneath can't be used while it shows.
        emptyOverlay.setBackgroundColor(Color.argb(100, 255, 255, 255));
        emptyOverlay.setVisibility(View.GONE);
        emptyOverlay.setClickable(true);
        emptyOverlay.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        frameLayout.addView(emptyOverlay);

        progressBar = new ProgressBar(container.getContext());
        progressBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        lp.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(lp);
        frameLayout.addView(progressBar);

        // Reuses the spinner's centered layout params, so the label sits in the same spot. It
        // starts visible until setEmptyVisible hides it.
        emptyText = new TextView(container.getContext());
        emptyText.setLayoutParams(lp);
        frameLayout.addView(emptyText);

        return frameLayout;
    }

    public void setEmptyText(int resId) {
        emptyText.setText(resId);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setEmptyVisible(boolean visible) {
        if (emptyText != null)
            emptyText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * With hideRecycler true the list leaves the screen, as on a first load. With false it stays
     * visible under the overlay. Leaving the loading state shows the list and hides the spinner
     * and overlay, but leaves the empty label to setEmptyVisible.
     */
    public void setLoading(boolean loading, boolean hideRecycler) {
        if (loading) {
            recyclerView.setEnabled(false);
            if (hideRecycler)
                recyclerView.setVisibility(View.GONE);
            else
                emptyOverlay.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        } else {
            recyclerView.setEnabled(true);
            recyclerView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            emptyOverlay.setVisibility(View.GONE);
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }
}
