/*
 * Lists the sources currently chosen in the picker dialog and lets a swipe remove one through
 * ItemTouchHelper. The page keeps its own copy of the selection, changed only by addSource,
 * setSources, removeSource and removeAll. Each of these notifies the adapter if it exists and
 * refreshes the empty label. A swipe does not edit that copy directly; it asks the host dialog to
 * remove the source.
 */
package com.obvivik.fastfiletransfer.picker;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.engine.ItemTouchCallback;
import com.obvivik.fastfiletransfer.foundation.files.FileUtils;
import com.obvivik.fastfiletransfer.foundation.files.FormatUtils;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSource;

import java.util.ArrayList;
import java.util.List;

public class SelectedPage extends RecyclerPage {
    private PickerDialog host;
    /**
     * List order is the adapter's position order; every notification below relies on that index
     * mapping.
     */
    private List<SendingDataSource> selectedSources = new ArrayList<>();
    private SelectedAdapter adapter;

    public SelectedPage(PickerDialog pickerDialog) {
        super(pickerDialog.getContext());
        this.host = pickerDialog;
    }

    private void updateEmptyState() {
        setEmptyVisible(selectedSources.size() == 0);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.data_picker_page_selected);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        adapter = new SelectedAdapter();
        setAdapter(adapter);
        // The callback calls the adapter's ItemTouchActions, so a swipe ends in removeItem.
        ItemTouchCallback callback = new ItemTouchCallback(adapter);
        new ItemTouchHelper(callback).attachToRecyclerView(getRecyclerView());
        setEmptyText(R.string.data_picker_selection_empty);
        setLayoutManager(new LinearLayoutManager(context));
        updateEmptyState();

        // Restores the scroll state saved under the key used in onSaveInstanceState.
        if (savedInstanceState != null)
            getRecyclerView().getLayoutManager().onRestoreInstanceState(savedInstanceState.getParcelable("selected_layout_manager"));
    }

    /**
     * If there is no adapter yet, the list still grows and onCreate later binds everything
     * present.
     */
    public void addSource(SendingDataSource sds) {
        selectedSources.add(sds);
        if (adapter != null)
            adapter.notifyItemInserted(selectedSources.size() - 1);
        updateEmptyState();
    }

    public void setSources(List<SendingDataSource> sources) {
        // Copies the list so later changes to the caller's list don't reach this page.
        selectedSources = new ArrayList<>(sources);
        if (adapter != null)
            adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    @Override
    public void refresh() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            outState.putParcelable("selected_layout_manager", layoutManager.onSaveInstanceState());
        }
    }

    public void removeSource(SendingDataSource sds) {
        // Matches by equals; a source that isn't in the list is ignored and nothing is notified.
        int pos = selectedSources.indexOf(sds);
        if (pos >= 0) {
            selectedSources.remove(pos);
            if (adapter != null)
                adapter.notifyItemRemoved(pos);
            updateEmptyState();
        }
    }

    public void removeAll() {
        // The count is read before clear so the range covers every removed row; for example, three
        // rows give notifyItemRangeRemoved(0, 3).
        int n = selectedSources.size();
        selectedSources.clear();
        if (adapter != null)
            adapter.notifyItemRangeRemoved(0, n);
        updateEmptyState();
    }

    private class SelectedAdapter extends RecyclerView.Adapter implements ItemTouchCallback.ItemTouchActions {
        @Override
        public int getItemCount() {
            return selectedSources.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            int layout = R.layout.data_picker_dialog_selected_item_row;
            View v = inflater.inflate(layout, parent, false);
            SelectedViewHolder vh = new SelectedViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SendingDataSource data = selectedSources.get(position);
            SelectedViewHolder vh = (SelectedViewHolder)holder;
            String name = data.getFileName(context);
            // A name with an inner slash is split at the last one: "docs/report.pdf" shows
            // "report.pdf" with "docs/" as the path. A name without a slash, or ending in "/", is
            // shown whole with the source URI as the path.
            if (!name.contains("/") || name.endsWith("/")) {
                vh.nameView.setText(name);
                vh.pathView.setText(data.getUri().toString());
            } else {
                vh.nameView.setText(name.substring(name.lastIndexOf("/") + 1));
                vh.pathView.setVisibility(View.VISIBLE);
                vh.pathView.setText(name.substring(0, name.lastIndexOf("/") + 1));
            }
            Drawable icon = FileUtils.getIconForName(context, data.getFileName(context));
            // A trailing slash marks a folder and overrides the icon chosen from the name.
            if (name.endsWith("/"))
                icon = FileUtils.getFolderIcon(context);
            vh.icon.setImageDrawable(icon);
            vh.sizeView.setText(FormatUtils.formatSize(data.getSize(context)));
        }

        @Override
        public boolean isSwipeEnabled() {
            return true;
        }

        @Override
        public void removeItem(int pos) {
            // The removal goes through the host, not this page's list; the row stays until
            // removeSource on this page runs.
            host.removeSource(selectedSources.get(pos));
        }

        @Override
        public void moveItem(int pos1, int pos2) {
            // Intentionally left empty.
        }

        private class SelectedViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public TextView nameView;
            public TextView pathView;
            public TextView sizeView;

            public SelectedViewHolder(View v) {
                super(v);
                nameView = v.findViewById(R.id.item_name);
                icon = v.findViewById(R.id.icon);
                sizeView = v.findViewById(R.id.item_size);
                pathView = v.findViewById(R.id.item_path);
            }
        }
    }
}
