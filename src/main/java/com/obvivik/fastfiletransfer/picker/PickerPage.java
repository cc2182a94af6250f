/*
 * Base for picker tabs that can check whether a URI is already among the host dialog's selected
 * sources.
 */
package com.obvivik.fastfiletransfer.picker;

import android.net.Uri;

import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSource;

public abstract class PickerPage extends RecyclerPage {
    protected PickerDialog host;

    public PickerPage(PickerDialog host) {
        super(host.getContext());
        this.host = host;
    }

    /**
     * Scans the host's selection, comparing URIs with equals, and returns null when none matches.
     */
    protected SendingDataSource findSource(Uri uri) {
        for (SendingDataSource sds : host.getSelectedSources()) {
            if (sds.getUri().equals(uri))
                return sds;
        }
        return null;
    }

    protected boolean hasSource(Uri uri) {
        return findSource(uri) != null;
    }
}
