/*
 * Shows the images the media store reports as a four-column grid whose checkboxes add or remove
 * file sources in the host dialog. onCreate wires the adapter and grid, shows the loading state
 * and starts MediaQueryTask. That task reads the internal and external image tables off the UI
 * thread, then swaps in the list and redraws. Binding a cell cancels the cell's previous
 * ThumbnailLoader and starts a new one, which decodes a square thumbnail in the background. All
 * loaders share one size-bounded LRU cache keyed by file path.
 */
package com.obvivik.fastfiletransfer.picker;

import android.content.ContentUris;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

public class PicturesPage extends PickerPage {
    private int spanCount = 4;
    private GridLayoutManager layoutManager;
    private PicturesAdapter adapter;
    private List<MediaItem> mediaItems = new ArrayList<>();
    /**
     * Capacity is 4096 units and sizeOf reports KiB. A 200x200 ARGB_8888 bitmap takes 156 KiB, so
     * roughly 26 such thumbnails fit before the least recently used one is evicted.
     */
    private ThumbnailCache thumbnailCache = new ThumbnailCache(4*1024); // 4 MiB, counted in KiB

    /**
     * One row of the media query. Selection identity comes from path through toDataSource, not
     * from uri.
     */
    private class MediaItem {
        long size;
        long dateModified;
        String name;
        Uri uri;
        String path;
        String dataPath;

        public MediaItem(Uri uri, String name, String path, long dateModified, long size, String dataPath) {
            this.uri = uri;
            this.name = name;
            this.path = path;
            this.dateModified = dateModified;
            this.size = size;
            this.dataPath = dataPath;
        }
    }

    public PicturesPage(PickerDialog host) {
        super(host);
    }

    /**
     * Pushes the count to the layout manager only if one exists; otherwise the stored value is
     * used when the manager is built.
     */
    private void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        if (layoutManager != null)
            layoutManager.setSpanCount(spanCount);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.data_picker_page_pictures);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The adapter is attached before the query finishes, so at first it reports zero items
        // against the empty mediaItems list.
        adapter = new PicturesAdapter();
        setAdapter(adapter);
        setSpanCount(spanCount);
        layoutManager = new GridLayoutManager(context, spanCount);
        setLayoutManager(layoutManager);
        setEmptyText(R.string.data_picker_page_generic_empty);
        // Hides the grid entirely during the first load instead of overlaying it; onPostExecute
        // reverses this.
        setLoading(true, true);
        new MediaQueryTask().execute();
        // Restores the scroll state saved by onSaveInstanceState under the same key.
        if (savedInstanceState != null)
            layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable("pictures_layout_manager"));
    }

    @Override
    public void refresh() {
        // Rebinding every cell re-evaluates each checkbox against the host's current selection.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private class MediaQueryTask extends AsyncTask<Void, Void, List<MediaItem>> {
        @Override
        protected List<MediaItem> doInBackground(Void... params) {
            List<MediaItem> mediaItems = new ArrayList<>();

            String[] columns = new String[] {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DATA,
            };

            // Each cursor is sorted newest first on its own. In the merged order all internal
            // images come before all external ones, so the list is not in one global date order.
            Cursor cursor1 = PicturesPage.this.context.getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            Cursor cursor2 = PicturesPage.this.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

            MergeCursor mCursor = new MergeCursor(new Cursor[]{cursor1, cursor2});

            while (mCursor.moveToNext()) {
                int id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media._ID));
                String name = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                long size = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                // The media store keeps DATE_MODIFIED in seconds since the epoch.
                int dateModified = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                String dataPath = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));

                Uri uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id);

                MediaItem item = new MediaItem(uri, name, path, dateModified, size, dataPath);

                mediaItems.add(item);
            }

            mCursor.close();
            if (cursor1 != null)
                cursor1.close();
            if (cursor2 != null)
                cursor2.close();

            return mediaItems;
        }

        @Override
        protected void onPostExecute(List<MediaItem> mediaItems) {
            // The list is replaced on the UI thread, so adapter reads never see it half built. The
            // grid is then shown again and redrawn.
            PicturesPage.this.mediaItems = mediaItems;
            setLoading(false, false);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the layout manager only once the view exists, under the key onCreate reads back.
        if (getRecyclerView() != null) {
            outState.putParcelable("pictures_layout_manager", layoutManager.onSaveInstanceState());
        }
    }

    private class PicturesAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            // Updates the empty label every time RecyclerView asks for the count, so the label
            // follows the current list without separate bookkeeping.
            setEmptyVisible(mediaItems.size() == 0);
            return mediaItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            int layout = R.layout.data_picker_dialog_media_row;
            View v = inflater.inflate(layout, parent, false);
            PictureViewHolder vh = new PictureViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final MediaItem item = mediaItems.get(position);
            final PictureViewHolder viewHolder = (PictureViewHolder)holder;

            // A tap anywhere on the cell toggles the checkbox through performClick, so both paths
            // end in the same checked-change listener.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewHolder.selectedBox.performClick();
                }
            });

            // The listener reads the item from the tag instead of capturing it.
            viewHolder.selectedBox.setTag(item);
            // Detach the old listener before setChecked. Otherwise restoring a recycled cell's
            // checked state would fire add or remove on the host.
            viewHolder.selectedBox.setOnCheckedChangeListener(null);
            // A cell is checked when the host already holds a source with the same file URI, for
            // example after a rebind.
            viewHolder.selectedBox.setChecked(hasSource(toDataSource(item).getUri()));
            viewHolder.selectedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MediaItem item  = (MediaItem)buttonView.getTag();
                    // Unchecking passes the host's own stored instance, found by URI, instead of
                    // the fresh one from toDataSource.
                    if (isChecked)
                        host.addSource(toDataSource(item));
                    else
                        host.removeSource(findSource(toDataSource(item).getUri()));
                }
            });

            // The ImageView tag holds the loader from the cell's last bind. cancel(true) keeps
            // that loader's onPostExecute from running, so a slow load cannot paint an old image
            // into a reused cell.
            ThumbnailLoader currLoad = (ThumbnailLoader)viewHolder.thumbnail.getTag();
            if (currLoad != null) {
                currLoad.cancel(true);
            }
            // 200 px is the target edge length passed on to decodeThumbnail.
            ThumbnailLoader newLoad = new ThumbnailLoader(item, 200, viewHolder.thumbnail, thumbnailCache);
            viewHolder.thumbnail.setTag(newLoad);
            // Blanks the recycled cell until the new thumbnail arrives.
            viewHolder.thumbnail.setImageBitmap(null);
            newLoad.execute();

            viewHolder.nameView.setText(item.name);
            viewHolder.sizeView.setText(FormatUtils.formatSize(item.size));
            viewHolder.dateView.setText(FormatUtils.formatTimestamp(PicturesPage.this.context, item.dateModified));
        }

        private class PictureViewHolder extends RecyclerView.ViewHolder {
            public CheckBox selectedBox;
            public ImageView thumbnail;
            public TextView nameView;
            public TextView dateView;
            public TextView sizeView;

            public PictureViewHolder(View v) {
                super(v);
                thumbnail = v.findViewById(R.id.thumbnail);
                selectedBox = v.findViewById(R.id.selected_box);
                nameView = v.findViewById(R.id.name);
                dateView = v.findViewById(R.id.date);
                sizeView = v.findViewById(R.id.size);
            }
        }

        /**
         * Builds a new file-backed source from the item's path on every call, so comparisons
         * across calls go through getUri.
         */
        private SendingDataSource toDataSource(MediaItem item) {
            return new FileSendingDataSource(new File(item.path));
        }
    }

    /**
     * Holds the ImageView through a WeakReference so a pending task doesn't keep the view alive.
     */
    private static class ThumbnailLoader extends AsyncTask<Void,Void, Bitmap> {
        private WeakReference<ImageView> imageView;
        private final ThumbnailCache cache;
        private MediaItem item;
        private Integer size;

        public ThumbnailLoader(MediaItem item, Integer sizePx, ImageView imageView, ThumbnailCache cache) {
            this.item = item;
            this.size = sizePx;
            this.imageView = new WeakReference<>(imageView);
            this.cache = cache;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadThumbnail(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showThumbnail(bitmap);
        }

        protected Bitmap loadThumbnail(Void... params) {
            // Skips the work if the view has already been collected.
            if (imageView.get() == null)
                return null;
            try {
                // Prefers dataPath and falls back to path when it is null. The chosen string is
                // also the cache key.
                String path = item.dataPath != null ? item.dataPath : item.path;
                Bitmap bitmap = cache.get(path);
                if (bitmap == null) {
                    bitmap = decodeThumbnail(this.size, path);
                    cache.put(path, bitmap);
                }
                return bitmap;
            } catch (Exception e) {
                return null;
            }
        }

        protected void showThumbnail(Bitmap bitmap) {
            ImageView imageView = this.imageView.get();
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }

        private Bitmap decodeThumbnail(int sizeReq, String path) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int height = options.outHeight;
            int width = options.outWidth;
            // Integer ratio of the larger side to the target. A 4000x3000 photo with sizeReq 200
            // gives max(20, 15) = 20, which the decoder rounds down to the power of two 16,
            // producing about 250x187. An image under 200 px gives 0, which the decoder treats as
            // 1.
            int inSampleSize = Math.max(width / sizeReq, height / sizeReq);

            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            // The crop below keeps the shorter side as the square's edge. For a 250x187 result the
            // landscape branch takes 187x187 starting at x = 125 - 93 = 32.
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);

            // Crop the decoded image to a centered square
            if (bitmap.getWidth() >= bitmap.getHeight())
                return Bitmap.createBitmap(
                        bitmap,
                        bitmap.getWidth()/2 - bitmap.getHeight()/2,
                        0,
                        bitmap.getHeight(),
                        bitmap.getHeight()
                );
            else
                return Bitmap.createBitmap(
                        bitmap,
                        0,
                        bitmap.getHeight()/2 - bitmap.getWidth()/2,
                        bitmap.getWidth(),
                        bitmap.getWidth()
                );
        }
    }

    /**
     * sizeOf counts whole KiB by integer division, so a bitmap under 1024 bytes adds 0 toward the
     * 4096 limit.
     */
    private class ThumbnailCache extends LruCache<String, Bitmap> {

        public ThumbnailCache(int sizeKB) {
            super(sizeKB);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return BitmapCompat.getAllocationByteCount(bitmap) / 1024;
        }
    }
}
