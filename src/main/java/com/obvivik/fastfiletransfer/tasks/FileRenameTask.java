/*
 * Background task that renames one document to newName; the task's success is the boolean that
 * renameTo returns.
 */
package com.obvivik.fastfiletransfer.tasks;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import com.obvivik.fastfiletransfer.R;

/**
 * Renames one document to newName and reports the result of renameTo(newName) as success.
 */
public class FileRenameTask extends FileTask
{
    private Context context;
    private DocumentFile file;
    private String newName;

    public FileRenameTask(Context context, DocumentFile file, String newName)
    {
        this.context = context;
        this.file = file;
        this.newName = newName;
    }

    protected Boolean renameFile (Void... params) {

        // Renaming reports no real progress, so the listener only gets the indeterminate marker.
        publishProgress(new Float[]{INDETERMINATE});

        return file.renameTo(newName);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.files_task_rename_title);
    }

    @Override
    public String getMessage() {
        // The message is formatted with the current name first and the new name second.
        return String.format(context.getString(R.string.files_task_rename_message), file.getName(), newName);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The task arguments are ignored; everything comes from the constructor.
        return renameFile();
    }
}
