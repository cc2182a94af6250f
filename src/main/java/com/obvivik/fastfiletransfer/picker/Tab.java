/*
 * Subclasses supply the title, the view and onCreate. The Context given at construction is kept
 * for them, and the remaining hooks do nothing by default.
 */
package com.obvivik.fastfiletransfer.picker;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the picker pages. PickerDialog creates a page's view, then calls onCreate, and passes
 * on state saving, refreshes and destruction.
 */
public abstract class Tab {
    protected Context context;

    public Tab(Context context) {
        this.context = context;
    }

    public abstract String getTitle();

    public abstract View onCreateView(ViewGroup container, Bundle savedInstanceState);

    public abstract void onCreate(Bundle savedInstanceState);

    /**
     * Does nothing by default; a page with state worth keeping across recreation writes it into
     * outState here.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Called when the selection changed elsewhere, so the page shows it again.
     */
    public void refresh() {
    }

    public void onDestroy() {
    }
}
