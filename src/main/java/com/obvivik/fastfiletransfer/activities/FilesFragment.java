/*
 * Lists the contents of a directory tree that starts at the receiving directory set in
 * preferences. The user can open folders, go back up through a "..." row, open files, and delete,
 * rename or send an entry from a long-press menu. After onCreate picks the starting directory,
 * EntryAdapter.setDirectory is where currentDirectory changes: it refills the shared entries list
 * in the preferred sort order and applies a selection queued in scrollPositions under the
 * directory's URI, where -1 means leave the list where it is. Delete and rename run as FileTask
 * instances behind a progress dialog and end with refreshList.
 */
package com.obvivik.fastfiletransfer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.provider.DocumentFile;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.DocumentFileSendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSourceList;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.FolderSendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSource;
import com.obvivik.fastfiletransfer.foundation.files.FileUtils;
import com.obvivik.fastfiletransfer.foundation.files.FormatUtils;
import com.obvivik.fastfiletransfer.engine.DocumentFiles;
import com.obvivik.fastfiletransfer.preferences.AppPreferences;
import com.obvivik.fastfiletransfer.tasks.FileDeleteTask;
import com.obvivik.fastfiletransfer.tasks.FileRenameTask;
import com.obvivik.fastfiletransfer.tasks.FileTask;
import com.obvivik.fastfiletransfer.tasks.ProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Allows user to browse, open, send, delete and rename files.
 */
@SuppressLint("ValidFragment")
public class FilesFragment extends ListFragment {
  /**
   * Rows to select the next time a directory is shown, keyed by its URI; setDirectory removes each
   * entry when it uses it, and -1 means do not move the selection.
   */
  private final HashMap<Uri, Integer> scrollPositions = new HashMap<>();
  /**
   * Backs the adapter and onListItemClick alike; index 0 holds the parent directory whenever a
   * "..." row is shown.
   */
  private final ArrayList<DocumentFile> entries = new ArrayList<>();
  private EntryAdapter adapter;
  private DocumentFile currentDirectory;
  /**
   * The configured starting directory; setDirectory adds no parent row while showing it.
   */
  private DocumentFile rootDirectory;
  /**
   * Shared by the listener callbacks; starting another task replaces it with a new dialog.
   */
  private ProgressDialog progressDialog;

  public FilesFragment() {
    super();
  }

  /**
   * Sends the given entry.
   */
  private void sendEntry(DocumentFile entry) {
    // A folder is sent as one FolderSendingDataSource that holds the documents collected beneath
    // it and is named with a trailing slash, e.g. "Photos/"; a file becomes a single
    // DocumentFileSendingDataSource.
    List sources = new ArrayList<>();
    if (entry.isDirectory()) {
      ArrayList<SendingDataSource> documents = SendingDataSourceList.collectDocuments(entry, entry);
      sources.add(new FolderSendingDataSource(entry.getUri(), entry.getName() + "/", documents));
    } else {
      sources.add(new DocumentFileSendingDataSource(entry));
    }

    ((MainActivity) getActivity()).sendFiles(sources);
  }

  private void executeTask(FileTask task) {
    // The dialog starts determinate on a 0 to 100 scale, and the listener below maps task progress
    // fractions onto it.
    progressDialog = new ProgressDialog(getActivity());
    progressDialog.setMessage(task.getMessage());
    progressDialog.setCancelable(false);
    progressDialog.setTitle(task.getTitle());
    progressDialog.setIndeterminate(false);
    progressDialog.setMax(100);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

    task.setListener(new ProgressListener() {
      @Override
      public void onStart() {
        progressDialog.show();
      }

      @Override
      public void onProgress(float progress) {
        // Once the task reports INDETERMINATE, the dialog switches to a spinner for the rest of
        // the run.
        if (progress == FileTask.INDETERMINATE) {
          progressDialog.setIndeterminate(true);
          progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else
          progressDialog.setProgress((int) (progress * 100));
      }

      @Override
      public void onFinished(boolean success) {
        progressDialog.dismiss();

        if (!success)
          Toast.makeText(getActivity(), getString(R.string.general_error_message), Toast.LENGTH_LONG).show();

        // The list is reloaded whether or not the task succeeded; refreshList queues -1, so the
        // scroll position stays put.
        refreshList();
      }
    });

    task.execute();

  }

  /**
   * Asks for a confirmation before deleting files.
   */
  private void confirmDelete(final DocumentFile entry) {
    // The entry name is appended to the prompt with a question mark; only the positive button
    // starts a FileDeleteTask, and the negative one just closes the dialog.
    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
        .setTitle(getActivity().getString(R.string.files_delete_dialog_title))
        .setMessage(getActivity().getString(R.string.files_delete_dialog_message) + " " + entry.getName() + "?")
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            FileTask task = new FileDeleteTask(getActivity(), entry);
            executeTask(task);
          }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        }).create();

    alertDialog.show();
  }

  /**
   * Assigns the internal ids (0x00ff0001 to 0x00ff0003) that the v4 ListFragment looks up.
   */
  public static void setListIds(View rootView) {
    // The layout's own ids are overwritten, so after this call these views can be found only by
    // the new ids.
    rootView.findViewById(R.id.empty_id).setId(16711681);

    rootView.findViewById(R.id.progress_container_id).setId(16711682);

    rootView.findViewById(R.id.list_container_id).setId(16711683);
  }

  /**
   * Renames a file or directory by showing a dialog and calling the Rename task accordingly.
   */
  private void showRenameDialog(final DocumentFile entry) {
    final EditText input = new EditText(getActivity());
    input.setText(entry.getName());
    int length = input.getText().length();
    // Puts the cursor after the last character of the prefilled name, with nothing selected.
    input.setSelection(length, length);

    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
        .setTitle(getActivity().getString(R.string.files_rename_dialog_title))
        .setMessage(null)
        .setView(input)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // The text is read when OK is pressed and passed as typed, so empty or unchanged input
            // goes to FileRenameTask as it is.
            FileTask task = new FileRenameTask(getActivity(), entry, input.getText().toString());
            executeTask(task);
          }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        }).create();

    alertDialog.show();
  }

  /**
   * Inflates the layout and assigns the list ids.
   */
  @Override
  @SuppressLint("NewApi")
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.files_fragment, container, false);

    // The ids have to be in place before getListView and setEmptyText look these views up in
    // onViewCreated.
    setListIds(rootView);

    return rootView;
  }

  /**
   * Sets up starting paths.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AppPreferences prefs = new AppPreferences(getActivity());

    String receivingPath = prefs.getString(R.string.pref_key_receiving_directory);

    // A stored value beginning with "content" is treated as a tree URI; anything else is treated
    // as a plain file path.
    if (receivingPath.startsWith("content")) {
      currentDirectory = DocumentFile.fromTreeUri(getActivity(), Uri.parse(receivingPath));
    } else {
      currentDirectory = DocumentFile.fromFile(new File(receivingPath));
    }

    // The root is fixed to the configured directory before any restore, so a deeper restored path
    // still ends its "..." chain here.
    rootDirectory = currentDirectory;

    if (savedInstanceState != null) {
      String lastPath = savedInstanceState.getString("data_last_path");

      // The saved URI string is resolved relative to the root.
      currentDirectory = DocumentFiles.fromUriRelative(getActivity(), lastPath, rootDirectory);

      // Queued so the adapter's first setDirectory selects this row; if no position was saved
      // because the view was gone, Bundle.getInt yields 0 and the top row is selected.
      scrollPositions.put(currentDirectory.getUri(), savedInstanceState.getInt("scroll_position"));
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Tells the adapter's first setDirectory not to move the selection, unless a restored position
    // waits for it.
    if (!scrollPositions.containsKey(currentDirectory.getUri()))
      scrollPositions.put(currentDirectory.getUri(), -1);

    getListView().setFastScrollEnabled(true);

    // Constructing the adapter loads currentDirectory at once and uses up the entry queued above.
    adapter = new EntryAdapter(getActivity());
    setListAdapter(adapter);

    registerForContextMenu(getListView());

    setEmptyText(getActivity().getString(R.string.files_empty_message));
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // The "..." row is a directory like any other, so tapping it takes the directory branch and
    // goes up.
    DocumentFile entry = entries.get(position);

    if (entry.isDirectory()) {
      // Remembers the clicked row for the directory being left, so coming back through "..."
      // selects the folder that was opened.
      scrollPositions.put(currentDirectory.getUri(), position);

      adapter.setDirectory(entry);
    } else {
      FileUtils.openFile(getActivity(), entry);
    }
  }

  public void refreshList() {
    if (adapter != null) {
      // -1 keeps the current scroll position while rows are reloaded; before onViewCreated or
      // after onDestroyView the adapter is null and nothing happens.
      scrollPositions.put(currentDirectory.getUri(), -1);
      adapter.setDirectory(currentDirectory);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    // Context menu positions index the same entries list the adapter serves.
    DocumentFile entry = (DocumentFile) getListView().getItemAtPosition(info.position);

    int itemId = item.getItemId();
    if (itemId == R.id.delete) {
      confirmDelete(entry);
    } else if (itemId == R.id.rename) {
      showRenameDialog(entry);
    } else if (itemId == R.id.send) {
      sendEntry(entry);
    }
    // Returns true for every item, so the selection is consumed even when no id matches.
    return true;
  }

  public void scrollToTop() {
    if (adapter != null) {
      getListView().setSelection(0);
    }
  }

  /**
   * Stores current path and list position.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    if (adapter != null) {
      // The list view is only read while a view exists, which a non-null adapter indicates.
      outState.putInt("scroll_position", getListView().getFirstVisiblePosition());
    }

    // The full URI is saved, and onCreate resolves it against the root again.
    outState.putString("data_last_path", currentDirectory.getUri().toString());
  }

  /**
   * Refreshes the list when the fragment becomes visible while attached to an activity.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    // Reloading each time the page is shown picks up changes made to the directory while it was
    // hidden.
    if (isVisibleToUser && getActivity() != null) {
      refreshList();
    }
  }

  @Override
  public void onDestroyView() {
    // A null adapter marks the view as gone; refreshList, scrollToTop and onSaveInstanceState
    // check it before they touch the list view.
    adapter = null;

    super.onDestroyView();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    if (v.equals(getListView())) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

      DocumentFile entry = (DocumentFile) ((ListView) v).getItemAtPosition(info.position);
      // The "..." row only navigates: the folder above gets no menu to delete, rename or send it.
      if (DocumentFiles.isSameFile(entry, currentDirectory.getParentFile()))
        return;

      menu.setHeaderTitle(entry.getName());
      MenuInflater inflater = getActivity().getMenuInflater();
      inflater.inflate(R.menu.files_context_menu, menu);
    }
  }

  private class NameComparator implements Comparator<DocumentFile> {
    public int compareByName(DocumentFile entry1, DocumentFile entry2) {
      // Folders sort before files, and names within each group compare without regard to case,
      // e.g. folder "Zed" before file "a.txt", and "b.txt" before "C.txt".
      if (entry1.isDirectory() == entry2.isDirectory()) {
        return entry1.getName().compareToIgnoreCase(
            entry2.getName()
        );
      } else return entry1.isDirectory() ? -1 : 1;
    }

    @Override
    public int compare(DocumentFile entry1, DocumentFile entry2) {
      return compareByName(entry1, entry2);
    }
  }

  private class DateComparator implements Comparator<DocumentFile> {
    public int compareByDate(DocumentFile entry1, DocumentFile entry2) {
      // Newest first: a larger lastModified comes first, e.g. 2000 before 1000; equal times return
      // 0, and the stable Arrays.sort keeps their listing order; folders and files are mixed.
      if (entry1.lastModified() == entry2.lastModified()) {
        return 0;
      } else return entry1.lastModified() < entry2.lastModified() ? 1 : -1;
    }

    @Override
    public int compare(DocumentFile entry1, DocumentFile entry2) {
      return compareByDate(entry1, entry2);
    }
  }

  /**
   * Displays list of DocumentFiles of current directories.
   */
  public class EntryAdapter extends BaseAdapter {
    private final Context context;

    public EntryAdapter(Context context) {
      this.context = context;
      // Loads the first directory right away, so currentDirectory and rootDirectory must be set
      // before construction.
      setDirectory(currentDirectory);
    }

    public void setDirectory(DocumentFile dir) {
      if (dir != null) {
        entries.clear();

        // Falls back to the top row when no position was queued for this directory.
        int scrollPosition = 0;

        if (scrollPositions.containsKey(dir.getUri())) {
          scrollPosition = scrollPositions.get(dir.getUri());

          // Removed so a queued position applies only once.
          scrollPositions.remove(dir.getUri());
        }

        currentDirectory = dir;

        // The parent row is added at index 0 unless this is the root or the document reports no
        // parent.
        if (!DocumentFiles.isSameFile(dir, rootDirectory) && dir.getParentFile() != null)
          entries.add(dir.getParentFile());

        DocumentFile[] files = dir.listFiles();

        // When the listing yields null, only the parent row, if there is one, remains.
        if (files != null) {
          AppPreferences appPreferences = new AppPreferences(getActivity());

          Comparator<DocumentFile> comparator;

          // Any preference value other than "name" selects date order.
          if (appPreferences.getString(R.string.pref_key_sort_order).equals("name"))
            comparator = new NameComparator();
          else
            comparator = new DateComparator();

          Arrays.sort(files, comparator);

          entries.addAll(Arrays.asList(files));
        }

        notifyDataSetChanged();

        // -1 leaves the selection untouched; any other value selects that row, e.g. the folder
        // entered earlier.
        if (getListView() != null && scrollPosition != -1) {
          getListView().requestFocusFromTouch();
          getListView().setSelection(scrollPosition);
        }
      }
    }

    @Override
    public int getCount() {
      return entries.size();
    }

    @Override
    public Object getItem(int i) {
      return entries.get(i);
    }

    @Override
    public long getItemId(int i) {
      // Every row reports id 0, so rows are told apart by position only.
      return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
      ViewHolder viewHolder;

      // New row views get a ViewHolder in their tag so recycled views skip the findViewById
      // lookups.
      if (convertView == null) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        convertView = inflater.inflate(R.layout.files_fragment_row, parent, false);

        viewHolder = new ViewHolder();

        viewHolder.nameView = convertView.findViewById(R.id.item_name);
        viewHolder.dateView = convertView.findViewById(R.id.item_date);
        viewHolder.sizeView = convertView.findViewById(R.id.item_size);
        viewHolder.iconView = convertView.findViewById(R.id.icon);

        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }

      DocumentFile entry = entries.get(i);

      viewHolder.nameView.setText(entry.getName());

      Drawable icon = FileUtils.getIconForItem(context, entry);

      // The parent row is recognized by comparing against the current directory's parent, not by
      // index.
      if (!DocumentFiles.isSameFile(entry, currentDirectory.getParentFile())) {
        if (!entry.isDirectory()) {
          viewHolder.sizeView.setVisibility(View.VISIBLE);
          viewHolder.sizeView.setText(FormatUtils.formatSize(entry.length()));
        } else {
          viewHolder.sizeView.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) viewHolder.nameView.getLayoutParams();
        // Recycled views may last have shown the "..." row, so both branches reset the centering
        // rule, icon and visibility of every field.
        param.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        viewHolder.nameView.setLayoutParams(param);

        viewHolder.iconView.setImageDrawable(icon);
        viewHolder.iconView.setVisibility(View.VISIBLE);

        // Formats the modification time with the device's locale date format.
        String date = DateFormat.getDateFormat(getActivity()).format(entry.lastModified());
        viewHolder.dateView.setText(date);
        viewHolder.dateView.setVisibility(View.VISIBLE);
      } else {
        viewHolder.iconView.setImageDrawable(icon);

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) viewHolder.nameView.getLayoutParams();
        // Centers the name vertically in the row, because date and size are hidden.
        param.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        viewHolder.nameView.setLayoutParams(param);

        // The parent's real name is replaced by "..." so the row reads as a step up.
        viewHolder.nameView.setText("...");
        viewHolder.sizeView.setVisibility(View.INVISIBLE);
        // INVISIBLE rather than GONE keeps the space of these views, so the row keeps its height.
        viewHolder.dateView.setVisibility(View.INVISIBLE);
      }

      return convertView;
    }

    class ViewHolder {
      public TextView nameView;
      public TextView dateView;
      public TextView sizeView;
      public ImageView iconView;
    }
  }
}
