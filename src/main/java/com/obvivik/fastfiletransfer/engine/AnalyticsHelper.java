package com.obvivik.fastfiletransfer.engine;

import android.app.Activity;

import com.obvivik.fastfiletransfer.FFTApplication;
import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.ProgressInfo;
import com.obvivik.fastfiletransfer.foundation.files.Logger;
import com.obvivik.fastfiletransfer.preferences.AppPreferences;
import com.obvivik.fastfiletransfer.service.FFTService;
import com.google.android.gms.analytics.h;
import com.google.android.gms.analytics.k;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Static entry points for tracker hits. The enabled flag gates every method except
 * disableAnalytics.
 */
public class AnalyticsHelper {

    private static boolean enabled = true;

    /**
     * Sends its hit without checking enabled, so the disable event itself is still recorded.
     */
    public static void disableAnalytics (Activity activity) {

        k tracker = ((FFTApplication)activity.getApplication()).getTracker();

        tracker.a(
                new h.b()
                        .a("Preferences")
                        .b("Disabled Analytics")
                        .a());

        Logger.logTagged("FFTAnalytics", "Disabled analytics");
    }

    public static void trackPurchase (Activity activity, SkuDetails sku, Purchase purchase) {

        if (enabled && sku != null && activity != null) {

            k tracker = ((FFTApplication) activity.getApplication()).getTracker();

            // The price string is parsed with the default locale's currency format. If parsing
            // fails, no hit is sent at all.
            String price = sku.getPrice();
            Number number;
            try {
                number = NumberFormat.getCurrencyInstance(Locale.getDefault()).parse(price);
            } catch (ParseException e) {
                return;
            }

            // The current time in milliseconds serves as the shared id tying the two following
            // hits together.
            String id = String.valueOf(System.currentTimeMillis());
            // c() receives 30 percent of the parsed price, for example 2.99 gives about 0.897.
            tracker.a(
                    new h.f()
                            .a(id)
                            .b("Google Play")
                            .a(number.floatValue())
                            .b(0.0)
                            .c(number.floatValue() * 0.3F)
                            .a());

            tracker.a(
                    new h.e()
                            .a(id)
                            .b("Full Version")
                            .c("full_version")
                            .a(number.floatValue())
                            .a(1L)
                            .a());
        }
    }

    /**
     * Skips silently on a missing application or tracker, and logs any exception instead of
     * throwing.
     */
    public static void trackTransfer (FFTService service, ProgressInfo progress) {

        if (enabled && progress != null) {

            FFTApplication context = (FFTApplication) service.getApplication();
            if (context != null) {

                k tracker = context.getTracker();
                if (tracker != null) {

                    try {
                        String action = "Receiving";
                        if (service.getState() == FFTService.ServiceState.Send) {
                            action = "Sending";
                        }

                        // elapsedTime is divided by 1000 using integer division, for example 2500
                        // gives 2.
                        tracker.a(
                                new h.b()
                                        .a("Transfer")
                                        .b(action)
                                        .a(0L)
                                        .a(1, progress.size)
                                        .a(2, progress.elapsedTime / 1000L)
                                        .a(3, progress.singleTransfers)
                                        .a());

                        Logger.logTagged("FFTAnalytics",
                                "Transfer:" + action + "; size: " + progress.size + "; elapsedTime: " + progress.elapsedTime + "; singleTransfers: " + progress.singleTransfers);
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

        if (enabled) {

            FFTApplication context = (FFTApplication) service.getApplication();
            if (context != null) {

                k tracker = context.getTracker();
                if (tracker != null) {

                    try {
                        String action = "Receiving";
                        if (service.getState() == FFTService.ServiceState.Send) {
                            action = "Sending";
                        }

                        // It stays -1 when receiving, and getDataSource is only queried in the
                        // Send state.
                        int sourceFileCount = -1;
                        if (service.getState() == FFTService.ServiceState.Send)
                            sourceFileCount = service.getDataSource().getFileCount();

                        tracker.a(
                                new h.b()
                                        .a("TransferSession")
                                        .b(action)
                                        .c("Clients")
                                        .a(clients)
                                        .a(3, sourceFileCount)
                                        .a());

                        Logger.logTagged("FFTAnalytics",
                                "TransferSession:" + action + "; files: " + sourceFileCount + "; clients: " + clients);
                    } catch (Exception e) {
                        Logger.logException(service, "AnalyticsHelper Tracking TT", e);
                    }
                }
            }
        }
    }

    /**
     * The session count is read from preferences here. This method does not increment it.
     */
    public static void trackSession (FFTService service, String connModeString) {

        if (enabled) {

            AppPreferences prefs = new AppPreferences(service);
            int sessionCount = prefs.getInt2(R.string.pref_key_session_count);
            String version;
            if (Edition.isPro())
                version = "Pro";
            else
                version = "Free";

            k tracker = ((FFTApplication) service.getApplication()).getTracker();
            tracker.a("Main");
            tracker.a(
                    new h.a_2()
                            .b()
                            .a(4, sessionCount)
                            .a(1, connModeString)
                            .a(2, version)
                            .a());

            Logger.logTagged("FFTAnalytics", "New session: count: " + sessionCount + "; connectivitymode: " + connModeString + "; version: " + version);
        }
    }

    /**
     * Process-wide and static, so the setting persists until changed again or the process
     * restarts.
     */
    public static void setEnabled (boolean enable) {

        enabled = enable;
    }
}
