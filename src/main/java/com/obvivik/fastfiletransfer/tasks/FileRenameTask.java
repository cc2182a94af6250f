package com.obvivik.fastfiletransfer.tasks;

import android.content.Context;
import android.support.v4.e.a_2;

import com.obvivik.fastfiletransfer.R;

/**
 * Renames one document to newName and reports the result of c(newName) as success.
 */
public class FileRenameTask extends FileTask
{
    private Context context;
    private a_2 file;
    private String newName;

    public FileRenameTask(Context context, a_2 file, String newName)
    {
        this.context = context;
        this.file = file;
        this.newName = newName;
    }

    /**
     * The rename gives no partial progress, so only the INDETERMINATE marker is published.
     */
    protected Boolean renameFile (Void... params) {

        publishProgress(new Float[]{INDETERMINATE});

        return file.c(newName);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.files_task_rename_title);
    }

    @Override
    public String getMessage() {
        return String.format(context.getString(R.string.files_task_rename_message), file.b(), newName);
    }

    /**
     * execute() must be given a Void[] array, or this cast throws ClassCastException.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return renameFile((Void[]) params);
    }
}
