/*
 * Starts outside activities for the about page: a mail composer for the contact address, and the
 * store listing, whose URL is built from this app's own package name.
 */
package com.obvivik.fastfiletransfer.engine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Links the about page opens.
 */
public class Links {

    public static void openContact(Context context) {
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:developer@mail.example")));
    }

    /**
     * This app's page in the store.
     */
    public static void openRate(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
    }
}
