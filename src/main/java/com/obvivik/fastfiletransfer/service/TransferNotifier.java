/*
 * Posts transfer notifications through NotificationManager. Progress updates and plain app
 * messages share ID 1 and one reused builder, so each call replaces the previous one and
 * cancelNotification removes it. Finished-transfer notifications each get a fresh ID from a
 * counter and a new builder, so they pile up instead of replacing each other. A received-file
 * notification opens the single file directly when possible. For several files it opens
 * MainActivity with the "viewfiles" action.
 */
package com.obvivik.fastfiletransfer.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.activities.MainActivity;
import com.obvivik.fastfiletransfer.foundation.ProgressInfo;
import com.obvivik.fastfiletransfer.foundation.files.FileUtils;
import com.obvivik.fastfiletransfer.foundation.files.FormatUtils;
import com.obvivik.fastfiletransfer.foundation.http.TransferTask;

/**
 * Shows transfer notifications to the user.
 */
public class TransferNotifier {
    /**
     * The counter is pre-incremented before use, so the first finished-transfer notification gets
     * ID 3 and this class never posts ID 2.
     */
    private int notificationCounter = 2; //ID of the last finished-transfer notification; ID 1 is the progress notification
    private NotificationManager notificationManager;
    private Context context;
    /**
     * This builder is shared by updateProgress and showNotification and is created by whichever
     * runs first. A content intent is attached only when showNotification creates it, so a builder
     * first created by updateProgress has none.
     */
    private NotificationCompat.Builder builder;

    public TransferNotifier(Context context){
        this.context = context;
        this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Used when several files were received, so that tapping the notification reaches MainActivity
     * with the "viewfiles" action.
     */
    private Intent createViewFilesIntent(){
        Intent resultIntent = new Intent(this.context, MainActivity.class);
        resultIntent.setAction("viewfiles");
        return resultIntent;

    }
    /**
     * Cancels only ID 1. Notifications posted by showNotificationWithIntent stay.
     */
    public void cancelNotification(){
        this.notificationManager.cancel(1);
    }
    /**
     * Any direction other than 1 or 2 keeps the unknown-mode text. remainingTime is divided by
     * 1000 and truncated, e.g. 12345 becomes 12 before formatDuration.
     */
    public void updateProgress(ProgressInfo progressInfo){
        String text = this.context.getString(R.string.notification_unknown_mode);
        //mode 1 is sending, mode 2 is receiving
        if(progressInfo.direction == 1) {
            text = String.format(this.context.getString(R.string.notification_sending_progress_text),progressInfo.percentage, FormatUtils.formatSize(progressInfo.speed),FormatUtils.formatDuration((int)(progressInfo.remainingTime/1000.0f)));
        } else if(progressInfo.direction == 2){
            text = String.format(this.context.getString(R.string.notification_receiving_progress_text),progressInfo.percentage, FormatUtils.formatSize(progressInfo.speed),FormatUtils.formatDuration((int)(progressInfo.remainingTime/1000.0f)));
        }
        if(this.builder == null) {
            this.builder = new NotificationCompat.Builder(this.context)
                    .setSmallIcon(R.drawable.logo);
        }
        this.builder
                .setContentTitle(this.context.getString(R.string.app_name))
                .setContentText(text)
                .setProgress(100, (int) progressInfo.percentage, false);
        this.notificationManager.notify(1, builder.build());
    }
    /**
     * Only a list of exactly one file takes the single-file branch. Any other size, including
     * zero, is reported as a count with the target path.
     */
    public void showReceivedNotification(TransferTask.TransferConfig last_transfer){
        PendingIntent pendingIntent = null;
        String title;
        String text;
        if(last_transfer.files.size()==1){
            Intent openIntent = FileUtils.createOpenIntent(last_transfer.files.get(0));
            // When createOpenIntent returns null, the pending intent stays null and
            // showNotificationWithIntent falls back to opening MainActivity.
            if(openIntent!=null){
                pendingIntent = PendingIntent.getActivity(this.context, 0, openIntent, 0);
            }
            title = this.context.getString(R.string.notification_received_file);
            text = last_transfer.files.get(0).getName();
        }
        else{
            title = this.context.getString(R.string.notification_received_files_title);
            text = String.format(this.context.getString(R.string.notification_received_files_message),last_transfer.files.size(),last_transfer.path);
            pendingIntent = PendingIntent.getActivity(this.context, 0, this.createViewFilesIntent(), 0);
        }
        this.showNotificationWithIntent(title, text, pendingIntent);
    }
    public void showAppMessage(String message){
        this.showNotification(this.context.getString(R.string.app_name), message);
    }
    /**
     * Reached from showAppMessage as well. setProgress(0, 0, false) removes any progress bar left
     * on the shared builder by updateProgress.
     */
    public void showNotification(String title, String text){
        if(this.builder == null) {
            this.builder = new NotificationCompat.Builder(this.context).setSmallIcon(R.drawable.logo);
            //set content intent (what happens if user presses the notification)
            Intent resultIntent = new Intent(this.context, MainActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this.context, 0, resultIntent, 0);
            this.builder.setContentIntent(resultPendingIntent);
        }
        this.builder
                .setContentTitle(title)
                .setContentText(text)
                .setProgress(0, 0, false);
        this.notificationManager.notify(1, builder.build());
    }
    /**
     * A fresh builder is used so the shared progress builder keeps its state. Auto-cancel
     * dismisses the notification on tap. A null intent is replaced by one that opens MainActivity.
     */
    public void showNotificationWithIntent(String title, String text, PendingIntent intent){
        //create a notification builder
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context).setSmallIcon(R.drawable.logo);
        //set title and text and make it "auto-cancel" (i.e. dismiss on press)
        mBuilder
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        if (intent != null) {
            mBuilder.setContentIntent(intent);
        } else{
            Intent resultIntent = new Intent(this.context, MainActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this.context, 0, resultIntent, 0);
            mBuilder.setContentIntent(resultPendingIntent);
        }
        //show the notification

        this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The pre-increment gives each call a new ID, so earlier finished-transfer notifications
        // are not replaced.
        this.notificationManager.notify(++this.notificationCounter, mBuilder.build());
    }
}
