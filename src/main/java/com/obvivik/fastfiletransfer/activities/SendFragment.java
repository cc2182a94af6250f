/*
 * The fragment is the sending side of a transfer screen. It keeps the current list of sources to
 * send and fills it from the launching intent, from a picker dialog, from later intents or lists,
 * or from a drag-and-drop on Android N and later. Every new list goes through setDataSource. That
 * method stores the list and passes it straight to the service only while connected. When the
 * fragment is not connected, the callers start a transfer instead, and onConnected copies the
 * stored list to the service. The pickerOpen flag is shared by the button listener and the picker
 * callback so that only one picker is shown at a time.
 */
package com.obvivik.fastfiletransfer.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.engine.Tutorial;
import com.obvivik.fastfiletransfer.foundation.files.DragDropHandler;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSourceList;
import com.obvivik.fastfiletransfer.picker.PickerDialog;
import com.obvivik.fastfiletransfer.service.FFTService;
import com.obvivik.fastfiletransfer.service.ServiceBoundActivity;
import com.obvivik.fastfiletransfer.views.TransferSetupLayout;
import com.obvivik.fft2design.Views.HeaderRow;
import com.obvivik.fft2design.Views.RowGroupLayout;
import com.obvivik.fft2design.Views.TextButtonRow;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment takes care of sending files and drag & drop (Android N).
 */
public class SendFragment extends TransferFragment {

    /**
     * Can be null: the list from the launching intent may be null, and no pick, drop or intent has
     * replaced it yet. A drop only starts a transfer while this is null.
     */
    private SendingDataSourceList dataSource;        // current data source
    private String storagePath;

    /**
     * Created in getContentView, so it is null before the content view is built; showDropHighlight
     * and setUserVisibleHint check for that.
     */
    private TextButtonRow setupButton;

    /**
     * Set to true when the picker dialog is shown and cleared only by pickerListener, so further
     * taps are ignored until the dialog reports back.
     */
    private boolean pickerOpen = false;
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (pickerOpen) return; // don't start picker twice

            // From API 23 on, reading storage needs a runtime grant. If it is missing, this
            // listener only requests it and does not open the picker, so the user has to tap
            // again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // no permission => ask for it
                getActivity().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            } else {
                // show picker
                PickerDialog dialog;
                // The dialog receives the current list, which may be null.
                dialog = new PickerDialog(dataSource);
                dialog.setCallback(pickerListener);
                dialog.show(getFragmentManager(), "data_picker");
                pickerOpen = true;
            }

        }
    };

    /**
     * Stored in a field so that onCreateView can attach the same callback again to a dialog the
     * FragmentManager restored after recreation.
     */
    private PickerDialog.SelectionCallback pickerListener = new PickerDialog.SelectionCallback() {
        @Override
        public void onSelectionChanged(List<SendingDataSource> selectedSources) {
            // The flag is cleared before the empty check, so a cancelled or empty selection still
            // lets the picker open again.
            pickerOpen = false;
            if (selectedSources == null || selectedSources.size() == 0) return;

            onSourcesPicked(selectedSources);

        }
    };

    /**
     * Use the picked data sources, and start a transfer if not connected.
     *
     * @param newSources The new sources
     */
    private void onSourcesPicked(List<SendingDataSource> newSources) {
        // setDataSource forwards the list to the service only when already connected. When not
        // connected, it stays in dataSource until onConnected copies it.
        setDataSource(new SendingDataSourceList(newSources));
        final ServiceBoundActivity activity = (ServiceBoundActivity) getActivity();
        if (!isConnected()) {
            // show progress and start the transfer
            showProgressPage();
            activity.startTransfer();
            Tutorial.showThirdStep(getActivity());
        }
    }

    /**
     * The layout is built once and then reused. Tapping its progress view stops and unbinds the
     * service.
     */
    @Override
    TransferSetupLayout getTransferViews() {
        if (transferViews == null) {
            transferViews = new TransferSetupLayout(getActivity(), false, true);
            transferViews.setProgressClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ServiceBoundActivity) getActivity()).stopAndUnbindService();
                }
            });

        }

        return transferViews;
    }

    @Override
    protected RowGroupLayout getContentView() {
        // Built only on the first call; later calls return the same rows, with setupButton still
        // wired to buttonClickListener.
        if (contentView == null) {
            contentView = new RowGroupLayout(getActivity(), true);

            contentView.addView(new HeaderRow(getActivity(), true, getString(R.string.transfer_setup_header)));
            setupButton = new TextButtonRow(getActivity(), false, "", getString(R.string.transfer_choose_items));
            setupButton.setClickListener(buttonClickListener);
            contentView.addView(setupButton);

            // add margins
            int top = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            int sides = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            // Applies the vertical margin to top and bottom and the horizontal margin to left and
            // right.
            params.setMargins(sides, top, sides, top);
            contentView.setLayoutParams(params);
        }

        // A view can have only one parent, and adding one that is still attached elsewhere throws
        // IllegalStateException.
        if (contentView.getParent() != null) { // temporarily detach view from view hierarchy
            ((ViewGroup) contentView.getParent()).removeView(contentView); // always do this if we (re)attach the view
        }

        return contentView;
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();
        MainActivity activity = (MainActivity) getActivity();
        // The flag is cleared before the transfer starts, so a later layout pass does not start a
        // second transfer for the same launch.
        if (activity.launchedWithFiles) {
            activity.launchedWithFiles = false;
            activity.startTransfer();
        }
    }

    @Override
    protected void onServiceUnbound() {
        // copy over sources
        ServiceBoundActivity activity = (ServiceBoundActivity) getActivity();
        // Copies the stored sources to the service, if there are any.
        if (dataSource != null) {
            activity.getService().setDataSource(dataSource);
        }

        // re-add listener
        getTransferViews().changeFilesButton.setClickListener(buttonClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Each time the view is created, the list is read again from the activity's current
        // intent, replacing the previous dataSource.
        final ServiceBoundActivity activity = (ServiceBoundActivity) getActivity();

        // get from intent
        dataSource = SendingDataSourceList.fromIntent(activity, activity.getIntent());
        storagePath = Environment.getExternalStorageDirectory().getPath();

        // restore file picker listener
        if (savedInstanceState != null) {
            // Uses the same "data_picker" tag as show(), so a dialog restored after rotation
            // reports to this fragment instance again.
            PickerDialog picker = (PickerDialog) getFragmentManager().findFragmentByTag("data_picker");
            if (picker != null) {
                picker.setCallback(pickerListener);
            }
        }

        // The drag listener below is attached to the view built by the superclass.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // set a drag listener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The listener returns true for every action. Returning true for ACTION_DRAG_STARTED
            // is what lets the view receive the later enter, exit and drop events.
            view.setOnDragListener(new View.OnDragListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            break;
                        case DragEvent.ACTION_DRAG_ENTERED:
                            // Entering and leaving the view toggle the highlight.
                            showDropHighlight(true);
                            break;
                        case DragEvent.ACTION_DRAG_LOCATION:
                            break;

                        case DragEvent.ACTION_DRAG_EXITED:
                            showDropHighlight(false);
                            break;
                        case DragEvent.ACTION_DROP:
                            showDropHighlight(false);

                            DragDropHandler.handleDrop(getActivity(), event);

                            // get URIs of file
                            List<Uri> uris = new ArrayList<>();
                            // Keeps only items that have a URI. For example, a drop of three items
                            // where one is plain text gives two URIs. An empty list skips the
                            // rest.
                            for (int i = 0; i < event.getClipData().getItemCount(); i++) {
                                ClipData.Item item = event.getClipData().getItemAt(i);
                                if (item != null && item.getUri() != null) {
                                    uris.add(item.getUri());
                                }
                            }

                            // set data source, start service
                            if (uris.size() > 0) {
                                // May return null, in which case the current source is kept.
                                SendingDataSourceList dropDataSource = SendingDataSourceList.fromUris(getActivity(), uris);

                                if (dropDataSource != null) {
                                    // With no source yet, the drop acts like a picker selection
                                    // and can start a transfer; the break leaves the switch. With
                                    // an existing source, the list is only replaced and no
                                    // transfer is started.
                                    if (dataSource == null) {
                                        onSourcesPicked(dropDataSource.getSources());
                                        break;
                                    } else {
                                        setDataSource(dropDataSource);
                                    }
                                }
                            }

                            break;
                        // Clears the highlight also when the drag ends without a drop on this
                        // view.
                        case DragEvent.ACTION_DRAG_ENDED:
                            showDropHighlight(false);
                            break;

                        default:
                            break;
                    }
                    return true;
                }
            });
        }

        return view;
    }

    /**
     * Tells the shared transfer code that this fragment runs the service in send mode.
     */
    @Override
    protected FFTService.ServiceState getServiceMode() {
        return FFTService.ServiceState.Send;
    }

    /**
     * Set up data source.
     *
     * @param newSources The sending data source
     */
    private void setDataSource(SendingDataSourceList newSources) {
        ServiceBoundActivity activity = (ServiceBoundActivity) getActivity();

        // re-add listener for the change files button
        getTransferViews().changeFilesButton.setClickListener(buttonClickListener);
        // Stored whether or not a connection exists. It reaches the service immediately only when
        // connected and the service object is present; otherwise onConnected delivers it later.
        dataSource = newSources;

        if (isConnected()) {
            if (activity.getService() != null) {
                activity.getService().setDataSource(newSources);
            }
        }
    }

    /**
     * Highlight the drop target while dragging.
     *
     * @param visible Whether it should be highlighted
     */
    private void showDropHighlight(boolean visible) {
        // While dragging, the setup button shows the drop hint and the container uses the
        // highlight colour. Otherwise the normal title and background come back.
        if (visible) {
            // highlight
            if (setupButton != null) {
                setupButton.setButtonTitle(getString(com.obvivik.fastfiletransfer.R.string.drop_hint));
            }
            container.setBackgroundColor(getResources().getColor(R.color.background_highlight));
        } else {
            if (setupButton != null) {
                // remove highlight
                setupButton.setButtonTitle(getString(com.obvivik.fastfiletransfer.R.string.transfer_choose_items));
            }
            container.setBackgroundColor(getResources().getColor(R.color.background_color));
        }
    }

    /**
     * Set the data source on a running activity.
     *
     * @param list The sending data sources.
     */
    public void setSources(List<SendingDataSource> list) {
        ServiceBoundActivity activity = (ServiceBoundActivity) getActivity();
        // Wraps the caller's list so it can be compared with the stored one.
        SendingDataSourceList newSource = new SendingDataSourceList(list);

        // set source
        if (!newSource.equals(dataSource)) { // only reset source if it is different
            setDataSource(newSource);
        }

        // start transfer if not connected
        if (!isConnected()) {
            // Starts a transfer whenever not connected, even when the list was unchanged and
            // therefore not set again.
            activity.startTransfer();
        }
    }

    @Override
    protected void onConnected() {
        // Runs the superclass handling first, then hands over any stored sources to the service.
        super.onConnected();

        // copy over sources
        ServiceBoundActivity activity = (ServiceBoundActivity) getActivity();
        if (dataSource != null) {
            activity.getService().setDataSource(dataSource);
        }
    }

    /**
     * Set the data source from an intent on a running activity, and start a transfer if not connected.
     *
     * @param intent The intent to be handled
     */
    public void handleIntent(Intent intent) {
        ServiceBoundActivity activity = (ServiceBoundActivity) getActivity();
        SendingDataSourceList newSource = SendingDataSourceList.fromIntent(activity, intent);
        // An intent that yields no sources is ignored: the current list stays and no transfer
        // starts.
        if (newSource == null) return;

        // set source
        if (!newSource.equals(dataSource)) { // only reset source if it is different
            setDataSource(newSource);
        }

        // start transfer if not connected
        if (!isConnected()) {
            // The same rule as setSources: start a transfer whenever not connected.
            activity.startTransfer();
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // The second tutorial step needs an attached activity and a built setup button to point
        // at, so it is skipped before the content view exists.
        if (visible && getActivity() != null && setupButton != null) {
            Tutorial.showSecondStep(getActivity(), setupButton.getButton());
        }
    }
}
