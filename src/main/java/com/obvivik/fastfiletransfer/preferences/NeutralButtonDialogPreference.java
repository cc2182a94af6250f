/*
 * An abstract dialog preference that can add a neutral button whose taps go to
 * onNeutralButtonClick. setNeutralButtonText has to be called before the dialog is built, because
 * the button is added in onPrepareDialogBuilder and its listener is replaced in showDialog.
 */
package com.obvivik.fastfiletransfer.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public abstract class NeutralButtonDialogPreference extends DialogPreference {

    /**
     * Null means no neutral button is added.
     */
    private String neutralButtonText = null;

    public NeutralButtonDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNeutralButtonText(String text) {
        this.neutralButtonText = text;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Neutral button, if required
        if (neutralButtonText != null)
            builder.setNeutralButton(neutralButtonText, null);
    }

    /**
     * Setting the Button's own listener after show replaces AlertDialog's internal handler, so a
     * neutral tap runs onNeutralButtonClick without dismissing the dialog.
     */
    @Override
    protected void showDialog(Bundle state) {

        super.showDialog(state);

        // The dialog's buttons are only available once it is shown

        // Get the neutral button from the dialog
        Button myNeutralButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL);

        // Override the onClickListener
        myNeutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNeutralButtonClick();
            }
        });
    }

    /**
     * A no-op by default; subclasses override it to act on the neutral tap.
     */
    protected void onNeutralButtonClick() {
        // Override to do something
    }
}
