/*
 * Shows NFC scan status in a titleless dialog with a title, logo, progress bar and message. The
 * title, message and stealth setters store their value in a field. They update the views only once
 * the views exist, so they can be called before the dialog is shown, and initViews applies the
 * stored values after inflation. When the host passes a detected tag's Ndef to onNfcDetected, the
 * first record's payload replaces the message. Detaching the fragment notifies the handler given
 * to newInstance.
 */
package com.elrilix.evidianauthenticator.nfc;

import android.content.Context;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrilix.evidianauthenticator.R;

import java.io.IOException;

public class NFCFragment extends DialogFragment {

    private TextView nfc_title = null;
    private ImageView nfc_logo = null;
    private ProgressBar nfc_progress = null;
    private TextView nfc_message = null;

    private Handler handler = null;

    public static final String TAG = NFCFragment.class.getSimpleName();

    /**
     * The handler is held only in a field, not in the fragment's arguments.
     */
    public static NFCFragment newInstance(Handler mhandler) {

        NFCFragment fragment = new NFCFragment();
        fragment.setHandler(mhandler);
        return fragment;
    }

    private void setHandler(Handler mhandler) {
        handler = mhandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         *  style the dialog box
         */

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_AlertDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.fragment_nfc, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        nfc_title = (TextView) rootView.findViewById(R.id.nfc_title);
        nfc_logo = (ImageView) rootView.findViewById(R.id.nfc_logo);
        nfc_progress = (ProgressBar) rootView.findViewById(R.id.nfc_progress);
        nfc_message = (TextView) rootView.findViewById(R.id.nfc_message);

        nfc_message.setText(""); //reset possible previous message

        // Reapplies values given to the setters before the view was inflated; a null field leaves
        // the layout's title, or the cleared message, in place.
        if (msg!=null) nfc_message.setText(msg);
        if (title!=null) nfc_title.setText(title);

        setStealthMode(isstealth);
    }

    String title=null;
    public void setNfc_title(String t) {
        title=t;
        if (nfc_title!=null) nfc_title.setText(t);
    }

    String msg=null;
    public void setNfc_message(String m) {
        msg=m;
        if (nfc_message!=null) nfc_message.setText(m);
    }

    boolean isstealth=false;
    public void setStealthMode(boolean stealth) {
        isstealth=stealth;
        // Before inflation only the flag is stored, and initViews calls back here to apply it. The
        // progress bar stays visible in both modes.
        if (nfc_message==null) return;
        if (stealth) {
            nfc_message.setVisibility(View.GONE);
            nfc_logo.setVisibility(View.GONE);
            nfc_title.setVisibility(View.GONE);
        } else {
            nfc_message.setVisibility(View.VISIBLE);
            nfc_logo.setVisibility(View.VISIBLE);
            nfc_title.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Code 45 goes out as an empty message whenever the dialog detaches, for any reason,
        // provided a handler was supplied.
        if (handler!=null)  {
            handler.sendEmptyMessage(45);
        }
    }

    /**
     * Must be called after onCreateView, because the read writes straight to nfc_message.
     */
    public void onNfcDetected(Ndef ndef) {
        readFromNFC(ndef);
    }

    private void readFromNFC(Ndef ndef) {
        // A null Ndef shows "unsupported" and a failed read the I/O error. Otherwise only the first
        // record's payload is shown, decoded with the platform default charset.
        if (ndef==null) { nfc_message.setText("unsupported"); return;}

        try {
            // The finally block closes the tag whether the read succeeded or threw, which releases
            // the connection for the next scan.
            ndef.connect();
            NdefMessage ndefMessage = ndef.getNdefMessage();

            // A tag that holds no NDEF message leaves the current message unchanged.
            if (ndefMessage!=null) {

                String message = new String(ndefMessage.getRecords()[0].getPayload());
                Log.d("AUTHENTICATOR", "readFromNFC: "+message);
                nfc_message.setText(message);
            }
        } catch (IOException | FormatException e) {
            e.printStackTrace();
            nfc_message.setText(R.string.error_io);
        } finally {
            try {
                ndef.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
