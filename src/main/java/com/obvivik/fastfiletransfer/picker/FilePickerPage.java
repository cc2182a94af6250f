/*
 * Browses storage as DocumentFile rows in a RecyclerView and lets the user tick files or folders,
 * which become sending sources on the host dialog. onCreate resolves the start folder, restores
 * any saved path and scroll position, then calls navigateTo, which clears the list and starts
 * LoadEntriesTask; its result is used only if that folder is still currentDirectory. Each bound
 * row sends clicks to navigation or file opening, and sends checkbox changes to host.addSource or
 * host.removeSource. Ticking a non-empty folder runs LoadSourceTask, which reports through
 * loadListener. scrollPositions is written before navigation and on restore, and is read back
 * after a load.
 */
package com.obvivik.fastfiletransfer.picker;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.activities.MainActivity;
import com.obvivik.fastfiletransfer.engine.DocumentFiles;
import com.obvivik.fastfiletransfer.foundation.files.FileUtils;
import com.obvivik.fastfiletransfer.foundation.files.FormatUtils;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.DocumentFileSendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.FolderSendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSourceList;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FilePickerPage extends PickerPage {
	/**
	 * Scroll positions keyed by the directory's getUri() value. An entry is consumed once, when that
	 * directory's entries finish loading.
	 */
	private final HashMap<Uri, Integer> scrollPositions = new HashMap<>();
	private FileListAdapter adapter;
	/**
	 * Set by navigateTo. onEntriesLoaded compares against it to drop stale results,
	 * onSaveInstanceState saves it, and onBindViewHolder finds the "..." row through
	 * getParentFor(currentDirectory).
	 */
	private DocumentFile currentDirectory;
	private LinearLayoutManager layoutManager;
	/**
	 * Cleared by navigateTo and replaced by onEntriesLoaded. Outside storageRoot, index 0 is the
	 * parent entry and the sorted children follow.
	 */
	private List<DocumentFile> entries = new ArrayList<>();
	private String startPath;

	/**
	 * The listener is held through a WeakReference, so if it has been collected by the time
	 * onPostExecute runs, deliverResult drops the result.
	 */
	private static class LoadSourceTask extends AsyncTask<DocumentFile, Void, SendingDataSource> {
		private WeakReference<SourceListener> listenerRef;

		public LoadSourceTask(SourceListener listener) {
			listenerRef = new WeakReference<SourceListener>(listener);
		}

		@Override
		protected SendingDataSource doInBackground(DocumentFile... files) {
			// Collecting the folder's documents runs here, on the background thread, not while the
			// checkbox handler runs.
			return createSource(files);
		}

		@Override
		protected void onPostExecute(SendingDataSource result) {
			deliverResult(result);
		}

		/**
		 * Only files[0] is used; any further arguments are ignored, and an empty array throws. The
		 * second argument is files[0].getName() with "/" appended.
		 */
		protected SendingDataSource createSource(DocumentFile... files)	{
			return new FolderSendingDataSource(files[0].getUri(), files[0].getName() + "/",
					SendingDataSourceList.collectDocuments(files[0], files[0]));
		}

		protected void deliverResult(SendingDataSource result) {
			SourceListener listener = listenerRef.get();
			if (listener != null) {
				listener.onSourceLoaded(result);
			}
		}

		interface SourceListener {
			void onSourceLoaded(SendingDataSource source);
		}
	}

    private LoadSourceTask.SourceListener loadListener = new LoadSourceTask.SourceListener() {
		@Override
		public void onSourceLoaded(SendingDataSource source) {
			if (host != null) {
				host.addSource(source);
			}
			setLoading(false, false);
		}
	};

	// access to storage and mounted storage parent folders
	private final static DocumentFile storageRoot =
			DocumentFile.fromFile(new File("storages"));
	/**
	 * Used as a marker row rather than a browsed folder. A row matching it shows the add icon,
	 * hides the checkbox, and on a click that is not handled as a directory calls
	 * onAddMountClicked.
	 */
	private final static DocumentFile addMountRoot =
			DocumentFile.fromFile(new File("addmount"));

	/**
	 * startPath is read only in onCreate, where it is resolved against the root directories.
	 */
	public FilePickerPage(PickerDialog host, String startPath) {
		super(host);
		this.startPath = startPath;
	}

	@Override
	public String getTitle() {
		return context.getString(R.string.data_picker_page_files);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		adapter = new FileListAdapter();
		setAdapter(adapter);

		layoutManager = new LinearLayoutManager(context);
		setLayoutManager(layoutManager);

		setEmptyText(R.string.data_picker_page_generic_empty);

		// If state was saved, this value is overwritten by the saved path below.
		currentDirectory = DocumentFiles.fromUriInList(context, startPath, adapter.getRootDirectories());

		// restore state
		if (savedInstanceState != null) {
			currentDirectory = DocumentFiles.fromUriInList(context,
					savedInstanceState.getString("files_path"), adapter.getRootDirectories());
			// getInt gives 0 when the key is missing, and 0 is not stored because the top of the
			// list is where a fresh load already starts.
			int scrollPosition = savedInstanceState.getInt("files_scroll_position");
			if (scrollPosition != 0) {
				// The list is empty until the async load finishes, so the position is parked here
				// for onEntriesLoaded to apply.
				scrollPositions.put(currentDirectory.getUri(), scrollPosition);
			}
		}

		adapter.navigateTo(currentDirectory);
	}

	@Override
	public void refresh() {
		if (adapter != null) {
			// Rebinding reruns hasSource for every visible row, so the checkboxes follow sources
			// added or removed elsewhere.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved before the RecyclerView exists.
		if (getRecyclerView() != null) {
			outState.putString("files_path", DocumentFiles.getUriString(currentDirectory));

			if (getRecyclerView() != null
					&& getRecyclerView().getLayoutManager() != null) {
				// Saves the index of the first visible row; onCreate reads it back under
				// "files_scroll_position".
				outState.putInt("files_scroll_position", ((LinearLayoutManager)
						getRecyclerView().getLayoutManager()).findFirstVisibleItemPosition());
			}
		}
	}

	/**
	 * Caches the views of one data_picker_dialog_file_row so binding does not repeat findViewById.
	 */
	private class FileRowHolder extends RecyclerView.ViewHolder {
		public TextView nameView;
		public CheckBox checkBox;
		public ImageView iconView;
		public TextView sizeView;
		public TextView dateView;
		public LinearLayout detailsContainer;

		public FileRowHolder(View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.item_name);
			checkBox = itemView.findViewById(R.id.selected_box);
			iconView = itemView.findViewById(R.id.icon);
			sizeView = itemView.findViewById(R.id.size);
			dateView = itemView.findViewById(R.id.date);
			detailsContainer = itemView.findViewById(R.id.details_container);
		}
	}

	private class FileListAdapter extends RecyclerView.Adapter {
		/**
		 * Rebuilds the root list on every call, so the answer follows current storage availability
		 * and mounts.
		 */
		private boolean isRootDirectory(DocumentFile file) {
			for (DocumentFile root : getRootDirectories()) {
				if (DocumentFiles.isSameFile(root, file)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * The external storage path is tested before the primary external storage directory; a
		 * root matching neither, and not addMountRoot, keeps its own name.
		 */
		private String getLabel(DocumentFile file) {
			if (FileUtils.isExternalStorageAvailable()
					&& DocumentFiles.isSameFile(file,
					DocumentFile.fromFile(new File(FileUtils.getExternalStoragePath())))) {
				return context.getString(R.string.data_picker_page_files_ext_storage);
			} else if (DocumentFiles.isSameFile(file,
					DocumentFile.fromFile(Environment.getExternalStorageDirectory()))) {
				return context.getString(R.string.data_picker_page_files_int_storage);
			}  else if (DocumentFiles.isSameFile(addMountRoot, file)) {
				return context.getString(R.string.data_picker_page_files_add_mount);
			}
			return file.getName();
		}

		/**
		 * Roots step up to storageRoot, storageRoot has no parent (null), and anything else uses
		 * getParentFile().
		 */
		private DocumentFile getParentFor(DocumentFile file) {
			if (isRootDirectory(file)) {
				return storageRoot;
			} else if (DocumentFiles.isSameFile(file, storageRoot)) {
				return null;
			} else {
				return file.getParentFile();
			}
		}

		/**
		 * Internal storage always comes first. External storage is added only when available.
		 * Mounts and then addMountRoot are added only when StorageMounts is supported, so
		 * addMountRoot is the last row when it appears.
		 */
		private List<DocumentFile> getRootDirectories() {
			List<DocumentFile> directories = new ArrayList<>();

			directories.add(DocumentFile.fromFile(new File(Environment.getExternalStorageDirectory().getPath())));
			if (FileUtils.isExternalStorageAvailable()) {
				directories.add(DocumentFile.fromFile(new File(FileUtils.getExternalStoragePath())));
			}
			if (StorageMounts.isSupported()) {
				directories.addAll(StorageMounts.getMounts(context));
				directories.add(addMountRoot);
			}

			return directories;
		}

		private void onAddMountClicked() {
			((MainActivity) context).openDocumentTree();
		}

		@Override
		public int getItemCount() {
			// RecyclerView calls this on each layout, so it also keeps the empty view in step with
			// entries.
			setEmptyVisible(entries.size() == 0);
			return entries.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.data_picker_dialog_file_row,
					parent, false);
			return new FileRowHolder(view);
		}

		/**
		 * entries is emptied before the task runs. The background task fills a list of its own, and
		 * onPostExecute puts it in place of entries and refreshes the view.
		 */
		public void navigateTo(DocumentFile folder) {
			// clear content and load new one
			entries.clear();
			currentDirectory = folder;
			// Loading stays on until onEntriesLoaded accepts a result for this folder.
			setLoading(true, false);
			new LoadEntriesTask().execute(currentDirectory);
		}

		// loads the entries of the current folder in the background
		private class LoadEntriesTask extends AsyncTask<DocumentFile, Void, List<DocumentFile>> {
			/**
			 * Written in loadEntries on the background thread, and read in onEntriesLoaded only
			 * after doInBackground has returned.
			 */
			private DocumentFile folder;

	        @Override
	        protected List<DocumentFile> doInBackground(DocumentFile... files) {
				return loadEntries(files);
	        }

	        @Override
	        protected void onPostExecute(List<DocumentFile> result) {
	        	onEntriesLoaded(result);
	        }

			protected List<DocumentFile> loadEntries(DocumentFile... files) {
				folder = files[0];
				List<DocumentFile> entries = new ArrayList<>();
				// At storageRoot the root directories are listed with no parent row. Elsewhere the
				// parent comes first; for a root directory such as internal storage that parent is
				// storageRoot.
				if (!DocumentFiles.isSameFile(files[0], storageRoot)) {
					entries.add(getParentFor(files[0]));

					// Arrays.asList wraps the array in a fixed-size list, which Collections.sort
					// can reorder in place.
					List<DocumentFile> loadedEntries = Arrays.asList(files[0].listFiles());
					Collections.sort(loadedEntries, new Comparator() {
						@Override
						public int compare(Object o1, Object o2) {
							return compareEntries((DocumentFile)o1, (DocumentFile)o2);
						}

						// Entries where isDirectory() is true sort before the rest, then by name ignoring
						// case. For example, "b.txt" and "A.txt" become "A.txt", "b.txt".
						public int compareEntries(DocumentFile a, DocumentFile b) {
							if (a.isDirectory() && !b.isDirectory()) {
								return -1;
							} else if (!a.isDirectory() && b.isDirectory()) {
								return 1;
							}
							return a.getName().compareToIgnoreCase(b.getName());
						}
					});
					// Children are appended after the parent entry, so the parent row stays at
					// index 0.
					entries.addAll(loadedEntries);
				} else {
					entries.addAll(getRootDirectories());
				}

				return entries;
			}

			protected void onEntriesLoaded(List<DocumentFile> result) {
				// The load of a folder left before it ended is dropped; the folder navigated to
				// has a load of its own.
				if (folder != currentDirectory)
					return;
				// The background list is adopted by reference, and the adapter reads entries
				// directly.
				entries = result;
				setLoading(false, false);
				FileListAdapter.this.notifyDataSetChanged(); // refresh the list

				// restore scroll position if necessary
				if (scrollPositions.containsKey(currentDirectory.getUri())) {
					// The entry is removed after use, so later reloads of this folder start at the
					// top. Example: leave /Download at row 12, open a subfolder, tap "..." and
					// /Download reopens at row 12.
					int loadPosition = scrollPositions.get(currentDirectory.getUri());
					layoutManager.scrollToPositionWithOffset(loadPosition, 0);
					scrollPositions.remove(currentDirectory.getUri());
				}
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
			final DocumentFile entry = entries.get(position);

			FileRowHolder holder = (FileRowHolder)baseHolder;
			// A new listener is attached on each bind so it captures this row's entry, not the one
			// a recycled holder showed before.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)	{
					// storageRoot is tested separately, so the parent row of a root directory
					// navigates even when isDirectory() is false for it. The current position is
					// stored under the folder being left.
					if (entry.isDirectory()
							|| DocumentFiles.isSameFile(entry, storageRoot)) {
						// store scroll position before navigating
						scrollPositions.put(currentDirectory.getUri(), layoutManager.findFirstVisibleItemPosition());
						// navigate
						navigateTo(entry);
					} else {
						// A non-directory row is either the add-mount marker or a file handed to
						// FileUtils.openFile.
						if (DocumentFiles.isSameFile(entry, addMountRoot)) {
							onAddMountClicked();
						} else {
							FileUtils.openFile(context, entry);
						}
					}
				}
			});

			// The tag carries the entry so the listener reads the file from the button itself.
			holder.checkBox.setTag(entry);
			// The old listener is removed before setChecked. Otherwise restoring the state of a
			// recycled row would fire it and add or remove a source for the wrong entry.
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(hasSource(entry.getUri()));
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
					DocumentFile file = ((DocumentFile)compoundButton.getTag());
					if (check) {
						if (file.isDirectory()) {
							// An empty folder only shows a toast and adds no source.
							if (file.listFiles().length == 0) {
								// empty folder
								Toast.makeText(context, context.getString(R.string.data_picker_dialog_empty),
										Toast.LENGTH_LONG).show();
							} else {
								// A non-empty folder is gathered in the background; loadListener
								// adds it to the host and clears loading.
								new LoadSourceTask(loadListener).execute(file);
								setLoading(true, false);
							}
						} else {
							// A single file is added at once, with no background step.
							host.addSource(new DocumentFileSendingDataSource(file));
						}
					} else {
						// Unchecking looks the source up by getUri(), the same key used for the checked
						// state in hasSource.
						host.removeSource(findSource(file.getUri()));
					}
				}
			});
			// Uses the same emptiness test as the checked handler, so an empty folder can never
			// reach LoadSourceTask through the checkbox.
			if (entry.isDirectory()
					&& entry.listFiles().length == 0) {
				// empty folders cannot be selected
				holder.checkBox.setEnabled(false);
			} else {
				holder.checkBox.setEnabled(true);
			}

			String title;
			boolean parent;
			// The parent row is found by comparing with getParentFor(currentDirectory), not by its
			// position.
			if (DocumentFiles.isSameFile(entry, getParentFor(currentDirectory))) {
				title = "...";
				parent = true;
			} else if (isRootDirectory(entry)) {
				title = getLabel(entry);
				parent = false;
			} else {
				title = entry.getName();
				parent = false;
			}
			holder.nameView.setText(title);

			// Every branch sets icon, checkbox, gravity and details visibility, because recycled
			// holders keep whatever the previous row set.
			if (DocumentFiles.isSameFile(addMountRoot, entry)) {
				// add mount icon
				Drawable icon = context.getResources()
						.getDrawable(R.drawable.add);
				holder.iconView.setImageDrawable(icon);
				holder.iconView.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.INVISIBLE);
				holder.nameView.setGravity(Gravity.LEFT);
				holder.detailsContainer.setVisibility(View.GONE);
			} else if (!parent) {
				// a regular item
				Drawable icon = FileUtils.getIconForItem(context, entry);
				holder.iconView.setImageDrawable(icon);
				holder.iconView.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.nameView.setGravity(Gravity.LEFT);

				// Size and date are shown only for files; folders hide the details container.
				if (!entry.isDirectory()) {
					holder.sizeView.setText(FormatUtils.formatSize(entry.length()));
					holder.dateView.setText(FormatUtils.formatDate(context, entry.lastModified()));
					holder.detailsContainer.setVisibility(View.VISIBLE);
				} else {
					holder.detailsContainer.setVisibility(View.GONE);
				}
			} else {
				// parent folder is indicated by "..." and center alignment
				holder.nameView.setGravity(Gravity.CENTER_HORIZONTAL);
				holder.iconView.setVisibility(View.GONE);
				// The drawable is cleared so a hidden icon does not keep a previous row's image.
				holder.iconView.setImageDrawable(null);
				holder.checkBox.setVisibility(View.GONE);
				holder.detailsContainer.setVisibility(View.GONE);
			}
		}
	}
}
