/*
 * A preference that shows the cookie notice text as its summary, set once when it is built.
 */
package com.obvivik.fastfiletransfer.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.obvivik.fastfiletransfer.R;

public class CookieNoticePreference extends Preference {
    public CookieNoticePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setSummary(context.getString(R.string.cookie_notice));
    }
}
