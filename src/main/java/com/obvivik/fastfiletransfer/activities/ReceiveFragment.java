/*
 * Drives the receive side of a transfer screen that asks whether the sender uses the app: "No"
 * starts an HTTP receive, "Yes" swaps the content for a QR scanner. A scanned code that
 * PayloadParser turns into a FileEntry is held in pendingTransfer, the mode switches to
 * ReceiveFFT, and the bound activity starts the transfer; once onConnected fires, the entry is
 * handed to the service's startReceiving. The fields receiveFft, transferMode and pendingTransfer
 * carry this state across the inherited lifecycle callbacks, and getServiceMode reports the chosen
 * mode to the base class, falling back to the running service's state when nothing was chosen.
 * Only receiveFft is kept in saved instance state.
 */
package com.obvivik.fastfiletransfer.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.qrcode.PayloadParser;
import com.obvivik.fastfiletransfer.engine.FileEntry;
import com.obvivik.fastfiletransfer.qr.QrScannerView;
import com.obvivik.fastfiletransfer.service.FFTService;
import com.obvivik.fastfiletransfer.service.ServiceBoundActivity;
import com.obvivik.fastfiletransfer.views.TransferSetupLayout;
import com.obvivik.fft2design.Views.HeaderRow;
import com.obvivik.fft2design.Views.RowGroupLayout;
import com.obvivik.fft2design.Views.TextRow;
import com.obvivik.fft2design.Views.TwoButtonRow;
import com.google.android.gms.vision.barcode.Barcode;

public class ReceiveFragment extends TransferFragment {

    private QrScannerView scannerView;
    /**
     * True while in QR-based receive mode; it decides whether initPager shows the transfer views
     * and whether onServiceReady and onTransferError stop and unbind the service.
     */
    private boolean receiveFft = false;
    /**
     * Idle means no mode has been chosen yet, in which case getServiceMode derives one from the
     * running service.
     */
    private FFTService.ServiceState transferMode = FFTService.ServiceState.Idle;
    /**
     * Entry parsed from a QR code, waiting until onConnected can pass it to the service; cleared
     * once handed over.
     */
    private FileEntry pendingTransfer;
    private TwoButtonRow choiceButtons;

    @Override
    protected void initPager() {
        // In QR receive mode the transfer views replace the content instead of the base class's
        // default pager setup.
        if (receiveFft) showTransferViews();
        else super.initPager();
    }

    private void showTransferViews() {
        container.removeAllViews();
        container.addView(getTransferViews());
    }

    private void startFftReceive() {
        // Setting the mode first means any later getServiceMode call returns ReceiveFFT rather
        // than deriving it from the service state.
        transferMode = FFTService.ServiceState.ReceiveFFT;
        ((ServiceBoundActivity) getActivity()).startTransfer();
    }

    private void startScanner() {
        container.removeAllViews();
        scannerView = new QrScannerView(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(scannerView, lp);

        scannerView.setListener(new QrScannerView.QrScannerListener() {
            @Override
            public void onCancel() {
                stopScanner();
                showInitialPage();
            }

            @Override
            public void onBarcodeScanned(Barcode barcode) {
                // parse yields null for codes it cannot turn into a FileEntry; codes that are also
                // neither Wi-Fi nor URL payloads are ignored and the scanner keeps running.
                final FileEntry fe = PayloadParser.parse(barcode.rawValue);
                if (fe != null) {
                    // The state changes and view removal are posted to the scanner view's queue so
                    // they run on the UI thread after this callback returns.
                    scannerView.post(new Runnable() {
                        @Override
                        public void run() {
                            stopScanner();
                            // Clearing transferViews makes getTransferViews build a fresh layout
                            // for this transfer; hasTokenData is reset before the transfer starts.
                            transferViews = null;
                            pendingTransfer = fe;
                            receiveFft = true;
                            hasTokenData = false;
                            startFftReceive();
                        }
                    });
                }
                // The code is in a format this version cannot handle, so ask the user to update
                else if (PayloadParser.isWifi(barcode.rawValue) || PayloadParser.isUrl(barcode.rawValue)) {
                    scannerView.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), getString(R.string.transfer_receive_qr_update), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        scannerView.setHint(getString(R.string.transfer_receive_scan_qr_hint));
        scannerView.start();
    }

    private void stopScanner() {
        // Calls after the first do nothing because the field is nulled, which also keeps
        // setUserVisibleHint from stopping the scanner twice.
        if (scannerView != null) {
            scannerView.stop();
            scannerView = null;
            container.removeAllViews();
        }
    }

    @Override
    TransferSetupLayout getTransferViews() {
        // Built once and reused; the progress click stops and unbinds the service.
        if (transferViews == null) {
            transferViews = new TransferSetupLayout(getActivity(), false, false);
            transferViews.setProgressClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ServiceBoundActivity) getActivity()).stopAndUnbindService();
                }
            });
        }
        // Re-applied on every call so the reused layout follows the current receiveFft value.
        transferViews.setFFTReceiveMode(receiveFft);
        return transferViews;
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        // In QR receive mode, a ready service leads to clearing the pending entry and flag, then
        // stopping and unbinding the service.
        if (receiveFft) {
            pendingTransfer = null;
            receiveFft = false;
            ((ServiceBoundActivity) getActivity()).stopAndUnbindService();
        }
    }

    @Override
    protected RowGroupLayout getContentView() {
        if (contentView == null) {
            contentView = new RowGroupLayout(getActivity(), true);
            HeaderRow hr = new HeaderRow(getActivity(), true, getString(R.string.transfer_setup_header));
            contentView.addView(hr);
            TextRow tr = new TextRow(getActivity(), false);
            tr.setText(getString(R.string.transfer_receive_fft_question));
            contentView.addView(tr, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            choiceButtons = new TwoButtonRow(getActivity(), false);
            choiceButtons.setTitle1(getString(R.string.no));
            choiceButtons.setClickListener1(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On Android 6.0 and later, a missing storage permission only triggers the
                    // request; the transfer starts on a later tap once it is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        getActivity().requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                    else {
                        transferMode = FFTService.ServiceState.ReceiveHTTP;
                        ((ServiceBoundActivity) getActivity()).startTransfer();
                    }
                }
            });
            choiceButtons.setTitle2(getString(R.string.yes));
            choiceButtons.setClickListener2(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same pattern for the camera: the scanner opens only on a tap made after the
                    // permission is held.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        getActivity().requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
                    }
                    else {
                        startScanner();
                    }
                }
            });
            // Scanning a QR code needs a camera
            if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                choiceButtons.setEnabled2(false);
            }
            contentView.addView(choiceButtons);

            // getDimension returns pixels as a float and the cast truncates, so 16.5 becomes 16.
            int vm = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            int hm = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            // The group's existing layout params are cast to LinearLayout params and reused with
            // the margins set.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            lp.setMargins(hm, vm, hm, vm);
            contentView.setLayoutParams(lp);
        }
        return contentView;
    }

    @Override
    protected void onTransferError() {
        // A failed QR receive falls back to HTTP mode, so getServiceMode will report ReceiveHTTP
        // from then on.
        if (receiveFft) {
            receiveFft = false;
            transferMode = FFTService.ServiceState.ReceiveHTTP;
            ((ServiceBoundActivity) getActivity()).stopAndUnbindService();
        }
    }

    @Override
    protected FFTService.ServiceState getServiceMode() {
        // Example: the fragment is recreated while the service already runs in ReceiveFFT;
        // transferMode is Idle, so both it and receiveFft are set from the service, and later
        // calls return ReceiveFFT without asking again.
        if (transferMode == FFTService.ServiceState.Idle) {
            if (((ServiceBoundActivity) getActivity()).getService().getState() == FFTService.ServiceState.ReceiveFFT) {
                transferMode = FFTService.ServiceState.ReceiveFFT;
                receiveFft = true;
                return FFTService.ServiceState.ReceiveFFT;
            }
            else {
                transferMode = FFTService.ServiceState.ReceiveHTTP;
                return FFTService.ServiceState.ReceiveHTTP;
            }
        }
        else return transferMode;
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // The parsed entry can only be handed over once the service is connected, and it is
        // cleared so a later reconnect does not start it again.
        if (pendingTransfer != null) {
            ((ServiceBoundActivity) getActivity()).getService().startReceiving(pendingTransfer);
            pendingTransfer = null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // When this page is hidden during scanning, the camera is stopped and the initial page is
        // shown again.
        if (!visible && scannerView != null){
            stopScanner();
            showInitialPage();
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        // getBoolean yields false if the key is missing; transferMode is not restored, so it
        // starts as Idle and getServiceMode re-derives it.
        receiveFft = savedInstanceState.getBoolean("Receiving_Fragment_RECEIVE_FFT");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("Receiving_Fragment_RECEIVE_FFT", receiveFft);
    }
}
