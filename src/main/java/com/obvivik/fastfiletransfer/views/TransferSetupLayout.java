/*
 * Builds a scrollable screen in three rows. The main section holds a header, a change-files row
 * for senders only and two QR instruction views showing a placeholder bitmap. A spacer follows.
 * The progress section holds a header, an indeterminate progress bar, and clients, ETA and speed
 * rows with placeholder values. Most rows are public fields, so the owner updates their text and
 * listeners directly. setFFTReceiveMode hides the main section, the spacer and the clients row,
 * leaving the rest of the progress section visible.
 */
package com.obvivik.fastfiletransfer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fft2design.Views.HeaderRow;
import com.obvivik.fft2design.Views.KeyValueRow;
import com.obvivik.fft2design.Views.ProgressRow;
import com.obvivik.fft2design.Views.QRInstructionView;
import com.obvivik.fft2design.Views.RowGroupLayout;
import com.obvivik.fft2design.Views.ScrollableRowGroup;
import com.obvivik.fft2design.Views.SpacerView;
import com.obvivik.fft2design.Views.TextRow;

public class TransferSetupLayout extends ScrollableRowGroup {

    public final HeaderRow headerView;
    public final QRInstructionView instructionOne;
    public final QRInstructionView instructionTwo;
    /**
     * Not final because it is assigned only when sender is true.
     */
    public TextRow changeFilesButton;
    private SpacerView spacer;
    public final HeaderRow progressHeader;
    public final ProgressRow progressBar;
    public final KeyValueRow clientsValue;
    public final KeyValueRow etaValue;
    public final KeyValueRow speedValue;

    /**
     * Kept as a field so setFFTReceiveMode can hide the whole group.
     */
    private RowGroupLayout mainSection;

    /**
     * needBackground goes only to the superclass; sender decides whether the change-files row exists
     * and is passed to the second instruction. changeFilesButton stays null when sender is false.
     */
    public TransferSetupLayout(Context context, boolean needBackground, boolean sender) {
        super(context, needBackground);

        this.mainSection = new RowGroupLayout(context, true);

        String headerText = context.getString(R.string.transfer_setup_header);
        this.headerView = new HeaderRow(context, true, headerText);
        this.mainSection.addView(this.headerView);

        Bitmap senderbm = BitmapFactory.decodeResource(this.getResources(), R.drawable.qr_placeholder);
        String senderInstructionStr = context.getString(R.string.transfer_row_instruction_1);
        this.instructionOne = new QRInstructionView(context, true, senderbm, senderInstructionStr, false);

        Bitmap receiverbm = BitmapFactory.decodeResource(this.getResources(), R.drawable.qr_placeholder);
        String receiverInstructionString = context.getString(R.string.transfer_row_instruction_2);
        // Unlike the first instruction, which always passes true, this one passes the sender flag
        // as its second constructor argument.
        this.instructionTwo = new QRInstructionView(context, sender, receiverbm, receiverInstructionString, false);

        // Added before both instructions, so the row appears directly under the header.
        if(sender){
            String changeFilesString = context.getString(R.string.transfer_change_files);
            this.changeFilesButton = new TextRow(context, true, changeFilesString);
            this.mainSection.addView(this.changeFilesButton);
        }

        this.mainSection.addView(this.instructionOne);

        this.mainSection.addView(this.instructionTwo);

        this.addRow(this.mainSection);

        this.spacer = new SpacerView(context);

        this.addRow(this.spacer);

        RowGroupLayout progressSection = new RowGroupLayout(context, true);

        String progTitle = context.getString(R.string.transfer_progress_title);
        this.progressHeader = new HeaderRow(context, true, progTitle);
        progressSection.addView(this.progressHeader);

        this.progressBar = new ProgressRow(context, true);
        // Starts indeterminate. The owner replaces the placeholders and the indeterminate state
        // once progress data exists.
        this.progressBar.setIndeterminate(true);
        progressSection.addView(this.progressBar);

        String clientsTitle = context.getString(R.string.transfer_clients);
        this.clientsValue = new KeyValueRow(context, true, clientsTitle, "0");
        progressSection.addView(this.clientsValue);

        String etaTitle = context.getString(R.string.transfer_eta);
        this.etaValue = new KeyValueRow(context, true, etaTitle, "00:00:00");
        progressSection.addView(this.etaValue);

        String speedTitle = context.getString(R.string.transfer_speed);
        this.speedValue = new KeyValueRow(context, true, speedTitle, "00 Mbit/s");
        progressSection.addView(this.speedValue);

        this.addRow(progressSection);
    }

    /**
     * The listener is attached to the action of the progress header, not to the whole progress
     * section.
     */
    public void setProgressClickListener(View.OnClickListener clickListener){
        this.progressHeader.setActionClickListener(clickListener);
    }
    /** Scrolls down to the progress section once the transfer is set up. */
    public void showDone() {
        scrollToBottom();
    }

    /**
     * Passing false restores all three views, so the mode can be toggled repeatedly. The progress
     * header, bar, ETA and speed rows stay visible either way.
     */
    public void setFFTReceiveMode(boolean fftReceiveMode){
        if(fftReceiveMode){
            this.mainSection.setVisibility(View.GONE);
            this.spacer.setVisibility(View.GONE);
            this.clientsValue.setVisibility(View.GONE);
        } else {
            this.mainSection.setVisibility(View.VISIBLE);
            this.spacer.setVisibility(View.VISIBLE);
            this.clientsValue.setVisibility(View.VISIBLE);
        }
    }
}
