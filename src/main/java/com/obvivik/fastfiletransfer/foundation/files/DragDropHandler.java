/*
 * Thin wrapper over Activity.requestDragAndDropPermissions for drops that carry content URIs.
 */
package com.obvivik.fastfiletransfer.foundation.files;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.DragEvent;

/**
 * Makes the content URIs of a drop readable by this app.
 */
public class DragDropHandler {

    /**
     * Takes the drop's read permissions for the activity; they last until the activity ends.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static void handleDrop(Activity activity, DragEvent event) {
        // TargetApi only silences lint; the method exists from API 24, so callers must check the
        // SDK level first.
        activity.requestDragAndDropPermissions(event);
    }
}
