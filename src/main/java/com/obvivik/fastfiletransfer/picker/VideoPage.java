/*
 * Shows the device's videos in a grid picker page and lets the user tick them for sending. On
 * creation, a background query merges the internal and external video tables into a list of items.
 * When the query ends, that list replaces the page's list on the UI thread. The adapter binds each
 * item to a row whose checkbox adds or removes a file-based sending source through the host. Each
 * row starts a thumbnail task that reads from, or fills, one size-limited bitmap cache shared by
 * every row.
 */
package com.obvivik.fastfiletransfer.picker;

import android.content.ContentUris;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.graphics.BitmapCompat;
import android.support.v4.util.LruCache;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.files.FormatUtils;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.FileSendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VideoPage extends PickerPage {

    /**
     * Stored here so it can be set before the layout manager exists; onCreate reads it when
     * building the grid.
     */
    private int spanCount = 4;

    private VideoAdapter adapter;
    private GridLayoutManager layoutManager;
    private List<VideoItem> videos = new ArrayList<>();
    /**
     * The limit is in KiB because sizeOf reports each bitmap's allocation divided by 1024, so the
     * cache holds about 4096 KiB of thumbnails before evicting the least recently used.
     */
    private BitmapCache thumbnailCache = new BitmapCache(4*1024); // 4 MiB, counted in KiB

    /**
     * One row of the video query; path and dataPath are both filled from the DATA column, and
     * dateModified keeps the raw column value.
     */
    private class VideoItem {
        Uri uri;
        String displayName;
        String path;
        long dateModified;
        long size;
        String dataPath;
        public VideoItem(Uri uri, String displayName, String path, long dateModified, long size, String dataPath) {
            this.uri = uri;
            this.displayName = displayName;
            this.path = path;
            this.dateModified = dateModified;
            this.size = size;
            this.dataPath = dataPath;
        }
    }

    public VideoPage(PickerDialog host) {
        super(host);
    }

    private void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        // Only forwards to the grid once it exists; before that, the field alone carries the value
        // into onCreate.
        if (layoutManager != null) layoutManager.setSpanCount(spanCount);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.data_picker_page_videos);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        adapter = new VideoAdapter();
        setAdapter(adapter);
        // Runs while layoutManager is still null, so only the field is set; the grid built on the
        // next line takes spanCount from it.
        setSpanCount(spanCount);
        layoutManager = new GridLayoutManager(context, spanCount);
        setLayoutManager(layoutManager);
        setEmptyText(R.string.data_picker_page_generic_empty);
        setLoading(true, true);
        // Loading stays on until the query task's onPostExecute calls showVideos.
        new VideoQueryTask().execute();
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState.
            layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable("videos_layout_manager"));
        }
    }

    @Override
    public void refresh() {
        // Rebinding every row re-reads each checkbox state from the host's current sources.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The grid state is written only once the page has a recycler view.
        if (getRecyclerView() != null) {
            outState.putParcelable("videos_layout_manager", layoutManager.onSaveInstanceState());
        }
    }

    private class BitmapCache extends LruCache {

        public BitmapCache(int maxSize) {
            super(maxSize);
        }

        protected int sizeInKb(String key, Bitmap value) {
            // Integer division rounds down, e.g. a 200x200 ARGB_8888 bitmap of 160000 bytes counts
            // as 156 KiB.
            return BitmapCompat.getAllocationByteCount(value)/1024;
        }

        @Override
        protected int sizeOf(Object key, Object value) {
            return sizeInKb((String) key, (Bitmap) value);
        }
    }

    /**
     * Being static, it reaches the cache only through its own field; the weak reference lets a
     * discarded row's ImageView be collected while the task is still running.
     */
    private static class ThumbnailTask extends AsyncTask<Void, Integer, Bitmap> {
        private final BitmapCache cache;
        private VideoItem item;
        private Integer thumbnailSize;
        private WeakReference<ImageView> imageView;
        public ThumbnailTask(VideoItem item, Integer thumbnailSize, ImageView imageView, BitmapCache cache) {
            this.item = item;
            this.thumbnailSize = thumbnailSize;
            this.imageView = new WeakReference<>(imageView);
            this.cache = cache;
        }

        // Scales the image down towards the given size, then crops the centre square.
        private Bitmap createSquareThumbnail(int thumbnailSize, Bitmap image) {
            int width = image.getWidth();
            int height = image.getHeight();
            // The scale is an integer divisor taken from the shorter side, never below 1. For a
            // 640x480 frame and size 200: min(3, 2) = 2, scaled to 320x240, then, as width is
            // larger, cropped from x = 160 - 120 = 40 to a 240x240 square.
            final int thumbnailScale = Math.max(Math.min(width / thumbnailSize, height
                    / thumbnailSize), 1);
            Bitmap thumbnail = Bitmap.createScaledBitmap(image, width / thumbnailScale, height / thumbnailScale, false);
            final Bitmap result;
            if (thumbnail.getWidth() >= thumbnail.getHeight()) {
                result = Bitmap.createBitmap(thumbnail, thumbnail.getWidth() / 2 - thumbnail.getHeight() / 2, 0,
                        thumbnail.getHeight(), thumbnail.getHeight());
            } else {
                result = Bitmap.createBitmap(thumbnail, 0, thumbnail.getHeight() / 2 - thumbnail.getWidth() / 2,
                        thumbnail.getWidth(), thumbnail.getWidth());
            }
            return result;
        }


        protected Bitmap loadThumbnail(Void... params) {
            // Does no work if the view was already collected before the task started.
            if (imageView.get() == null) return null;
            Bitmap thumbnail = null;
            try {
                String path = item.dataPath;
                // Cached thumbnails are keyed by item.path, so rows for the same file share one
                // bitmap.
                thumbnail = (Bitmap)cache.get(item.path);
                if (thumbnail != null) return thumbnail;
                try {
                    if (path != null) {
                        // MINI_KIND asks the platform for a reduced-size frame, which is then
                        // squared to about thumbnailSize.
                        Bitmap source = ThumbnailUtils.createVideoThumbnail(item.path,
                                MediaStore.Video.Thumbnails.MINI_KIND);
                        thumbnail = createSquareThumbnail(thumbnailSize, source);
                    }
                    cache.put(item.path, thumbnail);
                } catch (Exception error) {}
            } catch (Exception error) {}
            return thumbnail;
        }

        protected void showThumbnail(Bitmap thumbnail) {
            ImageView imageView = this.imageView.get();
            // Skips the update if the row's view has been collected meanwhile.
            if (imageView != null) imageView.setImageBitmap(thumbnail);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadThumbnail(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showThumbnail(result);
        }
    }

    private class VideoQueryTask extends AsyncTask<Void, Integer, List<VideoItem>> {

        /**
         * Runs on the background thread; the result reaches the UI only through onPostExecute.
         */
        protected List<VideoItem> queryVideos(Void... params) {
            List<VideoItem> videos = new ArrayList<>();
            String[] projection = { MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DATA};
            // Both tables are sorted newest first, but MergeCursor just appends the external rows
            // after the internal ones, so the combined list is sorted only within each table.
            Cursor videoInternal = context.getContentResolver().query(
                    MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    MediaStore.Video.Media.DATE_MODIFIED + " DESC");
            Cursor videoExternal = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    MediaStore.Video.Media.DATE_MODIFIED + " DESC");
            Cursor cursor = new MergeCursor(new Cursor[]{videoInternal, videoExternal});
            while (cursor.moveToNext()) {
                int idIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                int titleIndex = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                int fileSizeIndex = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                int dateModifiedIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);
                int dataPathIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);

                int id = cursor.getInt(idIndex);
                String title = cursor.getString(titleIndex);
                long fileSize = cursor.getLong(fileSizeIndex);
                // The modification time is read as an int and widened to long when stored in the
                // item.
                int dateModified = cursor.getInt(dateModifiedIndex);
                String dataPath = cursor.getString(dataPathIndex);
                String path = cursor.getString(dataPathIndex);
                // The content URI is always built against the external table, whatever table the
                // row came from.
                Uri uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        id);
                VideoItem item = new VideoItem(uri, title, path, dateModified, fileSize, dataPath);
                videos.add(item);

            }
            // Closing the merged cursor and then each source cursor releases both query results.
            cursor.close();
            if (videoInternal != null) videoInternal.close();
            if (videoExternal != null) videoExternal.close();
            return videos;
        }

        protected void showVideos(List<VideoItem> videos) {
            // The whole list reference is swapped on the UI thread, so the adapter never reads a
            // half-filled list.
            VideoPage.this.videos = videos;
            setLoading(false, false);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected List<VideoItem> doInBackground(Void... params) {
            return queryVideos(params);
        }

        @Override
        protected void onPostExecute(List<VideoItem> result) {
            showVideos(result);
        }
    }

    private class VideoAdapter extends android.support.v7.widget.RecyclerView.Adapter {


        private class VideoViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
            public ImageView thumbnail;
            public CheckBox selectedBox;
            public TextView name;
            public TextView date;
            public TextView size;
            public VideoViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.thumbnail);
                selectedBox = view.findViewById(R.id.selected_box);
                name = view.findViewById(R.id.name);
                date = view.findViewById(R.id.date);
                size = view.findViewById(R.id.size);
            }

        }


        @Override
        public int getItemCount() {
            // Each item-count query also shows or hides the empty text, so the empty state follows
            // the current list.
            setEmptyVisible(videos.size() == 0);
            return videos.size();
        }

        @Override
        public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.data_picker_dialog_media_row, parent, false);
            return new VideoViewHolder(view);
        }

        private SendingDataSource getSendingDataSource(VideoItem item) {
            // A new source is created on every call; selection is matched by the URI of the file
            // at item.path, not by the media URI.
            return new FileSendingDataSource(new File(item.path));
        }

        @Override
        public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
            final VideoItem item = videos.get(position);
            final VideoViewHolder viewHolder = (VideoViewHolder) holder;
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A tap anywhere on the row goes through the checkbox, so selection changes
                    // always pass through its listener.
                    viewHolder.selectedBox.performClick();
                }
            });
            viewHolder.selectedBox.setTag(item);
            // The old listener is removed before setChecked so that restoring a recycled row's
            // state does not add or remove sources on the host.
            viewHolder.selectedBox.setOnCheckedChangeListener(null);
            viewHolder.selectedBox.setChecked(hasSource(getSendingDataSource(item).getUri()));
            viewHolder.selectedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The item comes from the tag set at bind time, i.e. the row's current item.
                    VideoItem item = (VideoItem) buttonView.getTag();
                    if (isChecked) {
                        host.addSource(getSendingDataSource(item));
                    } else {
                        host.removeSource(findSource(getSendingDataSource(item).getUri()));
                    }
                }
            });
            ThumbnailTask oldTask = (ThumbnailTask) viewHolder.thumbnail.getTag();
            // Cancelling stops the previous item's onPostExecute, so a late bitmap cannot land in
            // a recycled row.
            if (oldTask != null) oldTask.cancel(true);
            ThumbnailTask newTask = new ThumbnailTask(item, 200, viewHolder.thumbnail, thumbnailCache);
            viewHolder.thumbnail.setTag(newTask);
            // Clears the old row's image until the new task delivers or fails.
            viewHolder.thumbnail.setImageBitmap(null);
            newTask.execute();
            viewHolder.name.setText(item.displayName);
            viewHolder.size.setText(FormatUtils.formatSize(item.size));
            viewHolder.date.setText(FormatUtils.formatTimestamp(context, item.dateModified));
        }
    }

}
