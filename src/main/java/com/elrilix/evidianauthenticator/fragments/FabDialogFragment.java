/*
 * Bottom sheet that offers two ways to add an entry: scanning, or entering a key by hand. Each
 * action is wired to three views in the layout. onClick calls the matching method on the host
 * AuthenticatorActivity and then dismisses the sheet.
 */
package com.elrilix.evidianauthenticator.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.elrilix.evidianauthenticator.AuthenticatorActivity;
import com.elrilix.evidianauthenticator.R;

public class FabDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    public static final String TAG = FabDialogFragment.class.getSimpleName();
    /**
     * Argument key for the layout of the dialog
     */
    public static final String ARG_LAYOUT = "layout";

    private BottomSheetDialog mBottomSheetDialog;


    /**
     * @param layoutResId not used
     * @return the instance of the Dialog
     */
    public static FabDialogFragment newInstance(int layoutResId) {
        return newInstance((Fragment) null);
    }

    /**
     * @param targetFragment : the fragment that will be the target of the dialog
     * @return the instance of the Dialog
     */
    public static FabDialogFragment newInstance(Fragment targetFragment) {
        // The arguments Bundle stays empty. A target fragment, when given, is stored with request
        // code 0.
        FabDialogFragment frag = new FabDialogFragment();
        // Supply input arguments
        Bundle args = new Bundle();
        frag.setArguments(args);
        if (targetFragment != null)
            frag.setTargetFragment(targetFragment, 0);
        return frag;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mBottomSheetDialog = new BottomSheetDialog(getActivity(), R.style.AppTheme_BottomSheetDialog);

        // The layout must contain all six ids below. findViewById returns null for a missing id,
        // and calling setOnClickListener on that null would throw.
        mBottomSheetDialog.setContentView(R.layout.bottom_dialog_fab);
        // Set fab actions
        mBottomSheetDialog.findViewById(R.id.fab_enter_key_action).setOnClickListener(this);
        mBottomSheetDialog.findViewById(R.id.fab_scan_action).setOnClickListener(this);
        mBottomSheetDialog.findViewById(R.id.btn_scan).setOnClickListener(this);
        mBottomSheetDialog.findViewById(R.id.btn_enter_key).setOnClickListener(this);
        mBottomSheetDialog.findViewById(R.id.btn_scan_txt).setOnClickListener(this);
        mBottomSheetDialog.findViewById(R.id.btn_enter_key_txt).setOnClickListener(this);

        // Returning the BottomSheetDialog makes this fragment show it as a sliding bottom sheet
        // rather than a plain dialog.
        return mBottomSheetDialog;
    }

    @Override
    public void onClick(View v) {

        // The host activity must be an AuthenticatorActivity, or the cast throws
        // ClassCastException. A click from a view with any other id matches neither branch and
        // leaves the sheet open.
        if (v.getId() == R.id.fab_scan_action || v.getId() == R.id.btn_scan || v.getId() == R.id.btn_scan_txt) {


            ((AuthenticatorActivity) getActivity()).scan();
            dismiss();
        } else if (v.getId() == R.id.fab_enter_key_action || v.getId() == R.id.btn_enter_key || v.getId() == R.id.btn_enter_key_txt) {
            ((AuthenticatorActivity) getActivity()).startOTPKeyActivity("", -1L);
            dismiss();

        }

    }
}
