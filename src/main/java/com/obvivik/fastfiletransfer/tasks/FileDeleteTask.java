package com.obvivik.fastfiletransfer.tasks;

import android.content.Context;
import android.support.v4.e.a_2;

import com.obvivik.fastfiletransfer.R;

/**
 * Deletes one document; entries for which e() is true are emptied recursively before j() is called
 * on the top-level document.
 */
public class FileDeleteTask extends FileTask {

    private Context context;
    private a_2 file;

    public FileDeleteTask(Context context, a_2 file) {
        this.context = context;
        this.file = file;
    }

    private void deleteRecursive(a_2 folder) {
        for (a_2 aFile : folder.l()) {
            if (aFile.e()) {
                deleteRecursive(aFile);
            } else {
                aFile.j();
            }
        }
    }

    /**
     * Runs on the background thread; the result is the value of j() on the top-level document.
     */
    protected Boolean deleteFiles(Void... params) {

        // No measurable progress exists here, so only the INDETERMINATE marker is published.
        publishProgress(new Float[]{INDETERMINATE});

        if (file.e()) {
            deleteRecursive(file);
        }
        return file.j();
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.files_task_delete_title);
    }

    @Override
    public String getMessage() {
        return String.format(context.getString(R.string.files_task_delete_message), file.a());
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return deleteFiles((Void[]) params);
    }
}
