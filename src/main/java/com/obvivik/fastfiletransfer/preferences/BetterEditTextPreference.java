/*
 * An EditTextPreference that shows its current text as the summary, so the settings list displays
 * the stored value.
 */
package com.obvivik.fastfiletransfer.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class BetterEditTextPreference  extends EditTextPreference {


    public BetterEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BetterEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * setText runs both when the stored value is loaded and when the dialog is confirmed, so the
     * summary stays in step.
     */
    @Override
    public void setText(String text) {
        super.setText(text);
        setSummary(text);
    }
}
