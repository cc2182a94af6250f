/*
 * Base for fragments that must supply an FFTService listener.
 */
package com.obvivik.fastfiletransfer.service;

import android.support.v4.app.Fragment;

public abstract class ServiceFragment extends Fragment {
    public abstract FFTService.ServiceListener getServiceListener();
}
