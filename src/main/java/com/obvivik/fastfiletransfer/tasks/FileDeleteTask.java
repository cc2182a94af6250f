package com.obvivik.fastfiletransfer.tasks;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import com.obvivik.fastfiletransfer.R;

/**
 * Deletes one document; directories are emptied recursively before delete() is called
 * on the top-level document.
 */
public class FileDeleteTask extends FileTask {

    private Context context;
    private DocumentFile file;

    public FileDeleteTask(Context context, DocumentFile file) {
        this.context = context;
        this.file = file;
    }

    private void deleteRecursive(DocumentFile folder) {
        for (DocumentFile aFile : folder.listFiles()) {
            if (aFile.isDirectory()) {
                deleteRecursive(aFile);
            } else {
                aFile.delete();
            }
        }
    }

    /**
     * Runs on the background thread; the result is the value of delete() on the top-level document.
     */
    protected Boolean deleteFiles(Void... params) {

        // No measurable progress exists here, so only the INDETERMINATE marker is published.
        publishProgress(new Float[]{INDETERMINATE});

        if (file.isDirectory()) {
            deleteRecursive(file);
        }
        return file.delete();
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.files_task_delete_title);
    }

    @Override
    public String getMessage() {
        return String.format(context.getString(R.string.files_task_delete_message), file.getUri());
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return deleteFiles();
    }
}
