/*
 * Shows the app name, build type, version name and version code as the summary, and hides an icon
 * chooser behind taps. Three taps, each within the double-tap timeout of the one before, open a
 * dialog whose chosen index goes to IconHelper.setIcon. The tap count and its reset Runnable share
 * one Handler.
 */
package com.obvivik.fastfiletransfer.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.engine.AppInfo;
import com.obvivik.fastfiletransfer.engine.IconHelper;

public class VersionPreference extends Preference {

    /**
     * Counts taps in the current burst; resetClickCount sets it back to 0.
     */
    private int clickCount = 0;
    private Handler handler = new Handler();
    private Runnable resetClickCount = new Runnable() {
        @Override
        public void run() {
            clickCount = 0;
        }
    };

    public VersionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        int activeVersionCode = AppInfo.getVersionCode(context);
        String activeVersionName = AppInfo.getVersionName(context);
        // Produces "<app name>-<build type>-<version name>-(<code>)", for example version name 2.1
        // with code 31 ends in "-2.1-(31)".
        setSummary(context.getString(R.string.app_name) + "-" + AppInfo.getBuildType(context) + "-" + activeVersionName + "-(" + activeVersionCode + ")");
    }

    private void showIconDialog() {
        // The position chosen, 0 to 3, is passed to IconHelper.setIcon as the icon index.
        final CharSequence items[] = new CharSequence[]{"Original", "Icon 1", "Icon 2", "Icon 3"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Happy easter! Choose an icon:");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IconHelper.setIcon(getContext(), which);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // Three quick taps open the icon chooser
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount++;
                // Only the third tap opens the dialog; a fourth or fifth tap in the same burst
                // does not reopen it until the count resets.
                if (clickCount == 3) {
                    showIconDialog();
                }
                // Each tap cancels the pending reset and schedules a new one, so the timeout runs
                // from the last tap. With a 300 ms timeout, taps at 0, 200 and 400 ms reach 3,
                // while a gap over 300 ms starts over.
                handler.removeCallbacks(resetClickCount);
                handler.postDelayed(resetClickCount, ViewConfiguration.getDoubleTapTimeout());
            }
        });
        return view;
    }
}
