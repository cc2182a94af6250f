/*
 * Sends Google Analytics hits for a purchase, a single transfer, a transfer session, a new app
 * session and the analytics opt-out itself. Every method is static and gets its tracker from the
 * application object, reached through an Activity or the service. The static enabled flag, set
 * through setEnabled, gates each track method, but disableAnalytics never reads it, so the opt-out
 * event is sent whatever the flag holds. The two transfer methods catch and log any exception
 * raised while building or sending their hits.
 */
package com.obvivik.fastfiletransfer.engine;

import android.app.Activity;

import com.obvivik.fastfiletransfer.FFTApplication;
import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.ProgressInfo;
import com.obvivik.fastfiletransfer.foundation.files.Logger;
import com.obvivik.fastfiletransfer.preferences.AppPreferences;
import com.obvivik.fastfiletransfer.service.FFTService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class AnalyticsHelper {

    /**
     * Static, so one flag is shared by all callers; it starts true, so tracking is on until
     * setEnabled(false) is called.
     */
    private static boolean enabled = true;

    /**
     * Sends a Preferences / "Disabled Analytics" event and logs it; the enabled flag is left
     * unchanged, so turning tracking off takes a separate setEnabled(false) call.
     */
    public static void disableAnalytics (Activity activity) {

        Tracker tracker = ((FFTApplication)activity.getApplication()).getTracker();

        tracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory("Preferences")
                        .setAction("Disabled Analytics")
                        .build());

        Logger.logTagged("FFTAnalytics", "Disabled analytics");
    }

    public static void trackPurchase (Activity activity, SkuDetails sku, Purchase purchase) {

        // Disabled tracking, a null sku or a null activity sends nothing.
        if (enabled && sku != null && activity != null) {

            Tracker tracker = ((FFTApplication) activity.getApplication()).getTracker();

            String price = sku.getPrice();
            Number number;
            try {
                // The price string is parsed with the currency format of the device's default
                // locale, so a price written for another locale fails to parse and the method
                // returns before either hit is sent.
                number = NumberFormat.getCurrencyInstance(Locale.getDefault()).parse(price);
            } catch (ParseException e) {
                return;
            }

            // The millisecond timestamp is the transaction id and is reused in the item hit below,
            // which ties that item to this transaction.
            String id = String.valueOf(System.currentTimeMillis());
            // setShipping() receives 30 percent of the parsed price, for example 2.99 gives about 0.897.
            tracker.send(
                    new HitBuilders.TransactionBuilder()
                            .setTransactionId(id)
                            .setAffiliation("Google Play")
                            .setRevenue(number.floatValue())
                            .setTax(0.0)
                            .setShipping(number.floatValue() * 0.3F)
                            .build());

            // One item with quantity 1, priced at the same parsed value as the transaction
            // revenue.
            tracker.send(
                    new HitBuilders.ItemBuilder()
                            .setTransactionId(id)
                            .setName("Full Version")
                            .setSku("full_version")
                            .setPrice(number.floatValue())
                            .setQuantity(1L)
                            .build());
        }
    }

    public static void trackTransfer (FFTService service, ProgressInfo progress) {

        // Only a null progress is rejected here; the application and the tracker are null-checked
        // below.
        if (enabled && progress != null) {

            FFTApplication context = (FFTApplication) service.getApplication();
            if (context != null) {

                Tracker tracker = context.getTracker();
                if (tracker != null) {

                    try {
                        String action = "Receiving";
                        // Every state other than Send is reported as "Receiving", not just a
                        // receive state.
                        if (service.getState() == FFTService.ServiceState.Send) {
                            action = "Sending";
                        }

                        // Custom metric 1 carries totalBytes, metric 2 elapsedTime divided by
                        // 1000, and metric 3 the file count; the event value is fixed at 0.
                        tracker.send(
                                new HitBuilders.EventBuilder()
                                        .setCategory("Transfer")
                                        .setAction(action)
                                        .setValue(0L)
                                        .setCustomMetric(1, progress.totalBytes)
                                        .setCustomMetric(2, progress.elapsedTime / 1000L)
                                        .setCustomMetric(3, progress.fileCount)
                                        .build());

                        Logger.logTagged("FFTAnalytics",
                                "Transfer:" + action + "; size: " + progress.totalBytes + "; elapsedTime: " + progress.elapsedTime + "; singleTransfers: " + progress.fileCount);
                    }
                    catch (Exception e)
                    {
                        Logger.logException(service, "AnalyticsHelper Tracking SDT", e);
                    }
                }
            }
        }
    }

    public static void trackTransferSession (FFTService service, ProgressInfo progress, int clients) {

        // Only the enabled flag is checked before the application and tracker null checks.
        if (enabled) {

            FFTApplication context = (FFTApplication) service.getApplication();
            if (context != null) {

                Tracker tracker = context.getTracker();
                if (tracker != null) {

                    try {
                        String action = "Receiving";
                        if (service.getState() == FFTService.ServiceState.Send) {
                            action = "Sending";
                        }

                        // Stays -1 unless the service is sending, so metric 3 reads -1 for a
                        // receiving session; when sending, it is the data source's count.
                        int sourceFileCount = -1;
                        if (service.getState() == FFTService.ServiceState.Send)
                            sourceFileCount = service.getDataSource().getCount();

                        // The client count goes into the event value under the label "Clients";
                        // metric 3 uses the same index as the file count in the per-transfer hit.
                        tracker.send(
                                new HitBuilders.EventBuilder()
                                        .setCategory("TransferSession")
                                        .setAction(action)
                                        .setLabel("Clients")
                                        .setValue(clients)
                                        .setCustomMetric(3, sourceFileCount)
                                        .build());

                        Logger.logTagged("FFTAnalytics",
                                "TransferSession:" + action + "; files: " + sourceFileCount + "; clients: " + clients);
                    } catch (Exception e) {
                        Logger.logException(service, "AnalyticsHelper Tracking TT", e);
                    }
                }
            }
        }
    }

    public static void trackSession (FFTService service, String connModeString) {

        if (enabled) {

            // The session count is only read from preferences here, not incremented.
            AppPreferences prefs = new AppPreferences(service);
            int sessionCount = prefs.getInt(R.string.pref_key_session_count);
            String version;
            if (Edition.isFullVersion())
                version = "Pro";
            else
                version = "Free";

            // Unlike the transfer methods, neither the application nor the tracker is null-checked
            // here.
            Tracker tracker = ((FFTApplication) service.getApplication()).getTracker();
            // The screen name is stored on the tracker, so it also applies to later hits sent
            // through it, not only to this screen view.
            tracker.setScreenName("Main");
            // setNewSession makes this hit start a new Analytics session; metric 4 holds the
            // session count, dimension 1 the connection mode string and dimension 2 "Pro" or
            // "Free".
            tracker.send(
                    new HitBuilders.ScreenViewBuilder()
                            .setNewSession()
                            .setCustomMetric(4, sessionCount)
                            .setCustomDimension(1, connModeString)
                            .setCustomDimension(2, version)
                            .build());

            Logger.logTagged("FFTAnalytics", "New session: count: " + sessionCount + "; connectivitymode: " + connModeString + "; version: " + version);
        }
    }

    public static void setEnabled (boolean enable) {

        // The flag is static, so this switches tracking for every track method in the process.
        enabled = enable;
    }
}
