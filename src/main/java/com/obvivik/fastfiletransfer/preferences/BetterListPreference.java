/*
 * A ListPreference that shows the label of the chosen entry as its summary.
 */
package com.obvivik.fastfiletransfer.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class BetterListPreference extends ListPreference {

    public BetterListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BetterListPreference(Context context) {
        super(context);
    }

    /**
     * getEntry maps the value to its label; a value not among the entry values gives null and so
     * no summary.
     */
    @Override
    public void setValue(String value) {
        super.setValue(value);
        setSummary(getEntry());
    }
}
