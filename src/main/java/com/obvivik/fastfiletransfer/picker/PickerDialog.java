package com.obvivik.fastfiletransfer.picker;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.astuetz.PagerSlidingTabStrip;
import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSourceList;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabbed dialog that collects a shared selection of SendingDataSource items from several picker
 * pages and reports it to a SelectionCallback. Pages call addSource and removeSource, which update
 * selectedSources, mirror the change into the SelectedPage tab, and refresh the other tabs so
 * their checkboxes match. OK passes the list to the callback; Cancel, back or tapping outside
 * passes null. onCreate must run before onCreateView because it builds every tab, including
 * selectionTab, which onCreateView uses when restoring state. Each tab receives the dialog's saved
 * Bundle whenever the pager creates its view.
 */
public class PickerDialog extends AppCompatDialogFragment {

    private List<Tab> tabs = new ArrayList<Tab>();
    private ViewPager pager;

    private TabPagerAdapter pagerAdapter;
    private SelectionCallback callback;

    private List<SendingDataSource> selectedSources = new ArrayList<SendingDataSource>();
    private Bundle savedState;
    private SelectedPage selectionTab;

    /**
     * The framework recreates fragments through this no-argument constructor, so after recreation
     * the selection comes back only from the saved Bundle.
     */
    public PickerDialog() {
        setStyle(STYLE_NO_TITLE, R.style.FFTDialogStyle);
    }

    @SuppressLint("ValidFragment")
    public PickerDialog(SendingDataSourceList preSelectedSources) {
        setStyle(STYLE_NO_TITLE, R.style.FFTDialogStyle);

        // With a null argument the dialog keeps its own empty list.
        if (preSelectedSources != null) {
            selectedSources = preSelectedSources.getSources();
        }
    }

    private void refreshInactiveTabs() {
        for (int i = 0; i < tabs.size(); i++) {
            // Skips the visible page, whose checkbox already shows the change the user just made.
            if (i != pager.getCurrentItem()) {
                tabs.get(i).refresh();
            }
        }
    }

    /**
     * Refreshes every tab, including the visible one, so all checkboxes come back unchecked.
     */
    public void clearAll() {
        selectedSources.clear();
        // Unlike addSource, this refreshes all tabs, because the clear button is not tied to any
        // one page's own checkbox.
        selectionTab.removeAll();

        for (Tab tab : tabs) {
            tab.refresh();
        }
    }

    public List<SendingDataSource> getSelectedSources() {
        return selectedSources;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // hides the title
        Dialog d = getDialog();
        Window w = d.getWindow();
        w.requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.data_picker_dialog_2, container, false);
        pagerAdapter = new TabPagerAdapter();

        pager = view.findViewById(R.id.pager);

        pager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side alive; from the starting index 1, pages 0 to 4 are
        // all within three steps, so all five stay created.
        pager.setOffscreenPageLimit(3);
        // Opens on the file browser tab at index 1 rather than the selection tab at index 0.
        pager.setCurrentItem(1);

        PagerSlidingTabStrip indicator = view.findViewById(R.id.tabs);
        indicator.setShouldExpand(true);
        indicator.setViewPager(pager);
        indicator.setIndicatorColorResource(R.color.accent_color_normal);
        indicator.setIndicatorHeight((int) getResources().getDimension(R.dimen.viewpager_indicator_height));
        indicator.setTextSize((int) getResources().getDimension(R.dimen.viewpager_indicator_text_size));

        indicator.setIndicatorColorResource(R.color.background_color);
        indicator.setBackgroundResource(R.color.accent_color_dark);
        indicator.setTextColorResource(R.color.accent_color_lightest);
        indicator.setDividerColorResource(R.color.accent_color_dark);

        Button ok = view.findViewById(R.id.positive_button);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.onSelectionChanged(selectedSources);
                dismiss();
            }
        });

        Button cancel = view.findViewById(R.id.negative_button);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.onSelectionChanged(null);
                dismiss();
            }
        });

        Button clear = view.findViewById(R.id.neutral_button);
        clear.setText(R.string.data_picker_selection_clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAll();
            }
        });

        ///Load previous state
        if (savedInstanceState != null) {
            // selectionTab must already be non-null here; it is built in onCreate(Bundle).
            selectedSources = savedInstanceState.getParcelableArrayList("selected_items");

            // Overrides the default start page chosen above.
            pager.setCurrentItem(savedInstanceState.getInt("current_page"));

            selectionTab.setSources(selectedSources);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs before onCreateView in the fragment lifecycle, which is why onCreateView
        // can rely on selectionTab being set.
        selectionTab = new SelectedPage(this);

        if (selectedSources.size() > 0) {
            //Apply our list of selected items to the selection tab
            selectionTab.setSources(selectedSources);
        }

        // The order tabs are added sets pager positions: 0 selection, 1 files, 2 pictures, 3
        // videos, 4 apps.
        tabs.add(selectionTab);

        // The file browser starts at the root of external storage, given as the URI string of a
        // DocumentFile for that directory.
        tabs.add(new FilePickerPage(PickerDialog.this, android.support.v4.provider.DocumentFile.fromFile(Environment.getExternalStorageDirectory()).getUri().toString()));

        tabs.add(new PicturesPage(PickerDialog.this));

        tabs.add(new VideoPage(PickerDialog.this));

        //And last is installed apps
        tabs.add(new AppsPage(PickerDialog.this));

        // Kept so TabPagerAdapter can hand the same Bundle to each tab as it is created.
        this.savedState = savedInstanceState;

        super.onCreate(savedInstanceState);
    }

    public void setCallback(SelectionCallback callback) {
        this.callback = callback;
    }

    public void addSource(SendingDataSource source) {
        selectedSources.add(source);
        selectionTab.addSource(source);

        refreshInactiveTabs();
    }

    public void removeSource(SendingDataSource source) {
        selectedSources.remove(source);
        selectionTab.removeSource(source);

        refreshInactiveTabs();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Save the current opened tab
        outState.putParcelableArrayList("selected_items", (ArrayList) selectedSources);
        // pager is only set in onCreateView, so this line expects the view to have been created.
        outState.putInt("current_page", pager.getCurrentItem());

        for (Tab tab : tabs) {
            // Each tab writes its own keys into the shared Bundle, for example AppsPage writes
            // "apps_layout_manager".
            tab.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (callback != null)
            callback.onSelectionChanged(null);
    }

    public interface SelectionCallback {
        /**
         * Receives the confirmed list on OK, or null on any cancel.
         */
        void onSelectionChanged(List<SendingDataSource> newSelection);
    }

    public class TabPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Page count follows the tabs list, which onCreate fills with five entries.
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).getTitle();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Tab tab = tabs.get(position);

            // The view has to exist and be attached before onCreate, because tabs set up their
            // list view there.
            View view = tab.onCreateView(container, savedState);
            container.addView(view);

            // A page destroyed and later re-created gets the dialog's original saved Bundle again,
            // and AppsPage, for example, starts a new loader.
            tab.onCreate(savedState);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Lets the tab release its resources before its view leaves the pager.
            tabs.get(position).onDestroy();
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page's view itself as the key object, so identity
            // comparison is enough.
            return view == o;
        }
    }
}
