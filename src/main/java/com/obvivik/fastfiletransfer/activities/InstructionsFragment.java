/*
 * Builds a static instructions screen by inflating a layout and filling its content container with
 * two row groups, one for sending and one for receiving, separated by a spacer. Only the sending
 * group responds to taps, opening a message dialog with a longer explanation. All text comes from
 * string resources, and the fragment keeps no state beyond the views each onCreateView call
 * builds.
 */
package com.obvivik.fastfiletransfer.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.dialogs.MessageDialog;
import com.obvivik.fft2design.Views.HeaderRow;
import com.obvivik.fft2design.Views.RowGroupLayout;
import com.obvivik.fft2design.Views.SpacerView;
import com.obvivik.fft2design.Views.TitleRow;

public class InstructionsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; passing container only lets the layout root's params be resolved.
        ViewGroup resultView = (ViewGroup) inflater.inflate(R.layout.instructions_fragment, container, false);

        // Both ids must be LinearLayouts in the layout file, or a ClassCastException is thrown.
        LinearLayout rowGroupContent = resultView.findViewById(R.id.container);

        LinearLayout root = resultView.findViewById(R.id.root_container);

        // The rowGroup variable is reassigned to a new group further down, so the click listener
        // set here belongs to the sending group alone and the receiving group gets none.
        RowGroupLayout rowGroup = new RowGroupLayout(getActivity(), true);
        rowGroup.addView(new HeaderRow(getActivity(), true, getString(R.string.instructions_sending_title)));
        rowGroup.addView(new TitleRow(getActivity(), true, getString(R.string.instructions_sending_line1)));
        rowGroup.addView(new TitleRow(getActivity(), true, getString(R.string.instructions_sending_line2)));
        rowGroup.addView(new TitleRow(getActivity(), true, getString(R.string.instructions_sending_line3)));
        // Tapping the sending instructions opens a dialog with more details
        rowGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog dlg = MessageDialog.newInstance(getString(R.string.instructions_sending_title), getString(R.string.instructions_sending_dialog_message));
                // Each tap creates a fresh dialog instance and shows it through the fragment
                // manager under a fixed tag.
                dlg.show(getFragmentManager(), "Instruction");
            }
        });
        rowGroupContent.addView(rowGroup);
        // The order of these addView calls sets the on-screen order: sending group, spacer, then
        // receiving group.
        rowGroupContent.addView(new SpacerView(getActivity()));
        rowGroup = new RowGroupLayout(getActivity(), true);
        rowGroup.addView(new HeaderRow(getActivity(), true, getString(R.string.instructions_receiving_title)));
        rowGroup.addView(new TitleRow(getActivity(), true, getString(R.string.instructions_receiving_line1)));
        rowGroup.addView(new TitleRow(getActivity(), true, getString(R.string.instructions_receiving_line2)));
        rowGroup.addView(new TitleRow(getActivity(), false, getString(R.string.instructions_receiving_line3)));
        rowGroupContent.addView(rowGroup);

        // This layout goes into the outer root rather than the content container, spans the full
        // width and wraps its height to its children, of which none are added here.
        LinearLayout spacer = new LinearLayout(getActivity());
        spacer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        root.addView(spacer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return resultView;
    }

}
