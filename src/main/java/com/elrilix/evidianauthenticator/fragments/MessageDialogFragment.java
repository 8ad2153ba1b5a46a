/*
 * Shows a dialog the user cannot cancel, with an HTML first message, a plain second message, an OK
 * button and an optional Cancel button, and reports the pressed button to a Handler as a Message
 * whose what is the action code given at creation. newInstance stores icon, title, messages and
 * both codes in the arguments Bundle and keeps the Handler in a field. onCreateDialog reads them
 * back to build the views and buttons. For OK codes 19 and 14 the Message also carries the first
 * message string in obj; otherwise an empty message is sent.
 */
package com.elrilix.evidianauthenticator.fragments;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elrilix.evidianauthenticator.R;

public class MessageDialogFragment extends DialogFragment {

    public final static String TAG = MessageDialogFragment.class.getSimpleName();

    /**
     * Keys of the arguments Bundle, written by newInstance and read back in onCreateDialog.
     */
    public static final String ARG_MESSAGE = "message";
    public static final String ARG_MESSAGE2 = "message2";
    public static final String ARG_TITLE = "title";
    public static final String ARG_ICON = "icon";
    public static final String ARG_ACTIONOK = "actionok";
    public static final String ARG_ACTIONCANCEL = "actioncancel";
    /**
     * Receives the button result; when it is null a press only logs and dismisses.
     */
    private Handler       handler = null;

    public MessageDialogFragment() { }

    /**
     * Same as the full factory with no target fragment.
     */
    public static MessageDialogFragment newInstance(Handler handler, int icon, String title, String message,String message2, int actioncancel, int actionok) {
       return newInstance(handler, icon ,   title,  message, message2,  null,  actioncancel,  actionok) ;
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public MessageDialogFragment setHandler( Handler handler) {
        this.handler = handler;
        return this;
    }
    /**
     * actionok is sent on OK; a cancel code of zero or less hides the Cancel button; a non-null
     * target is set with request code 0.
     */
    public static MessageDialogFragment newInstance(Handler handler, int icon, String title, String message,String message2,  Fragment target, int actioncancel, int actionok) {
        MessageDialogFragment frag = new MessageDialogFragment();
        frag.handler = handler;

        Bundle args = new Bundle();
        args.putInt   ( ARG_ICON , icon );
        args.putString( ARG_TITLE, title);
        args.putString( ARG_MESSAGE, message ) ;
        args.putString( ARG_MESSAGE2, message2) ;
        args.putInt(ARG_ACTIONOK, actionok);
        args.putInt(ARG_ACTIONCANCEL, actioncancel) ;
        frag.setArguments(args);

        if (target != null) frag.setTargetFragment(target, 0);
        // Back presses and outside touches do not close it, so it ends only through a button.
        frag.setCancelable(false);

        return frag;

    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(R.layout.dialog_message, null);
        TextView message = (TextView) view.findViewById(R.id.message);
        TextView message2 = (TextView) view.findViewById(R.id.message2);

        // Lets links in the HTML-rendered message be tapped.
        message.setMovementMethod(LinkMovementMethod.getInstance());

        String mm = getArguments().getString(ARG_MESSAGE);

        // A null or empty message hides the view so it takes no space, e.g. a null message2 leaves
        // only the first line shown.
        if ((mm != null) && (!mm.equals("")) ) {
            message.setText(Html.fromHtml( getArguments().getString(ARG_MESSAGE)));
            message.setVisibility(View.VISIBLE);
        } else {
            message.setVisibility(View.GONE);
            message.setText("");
        }

        mm = getArguments().getString(ARG_MESSAGE2);

        if ((mm != null) && (!mm.equals("")) ) {
            message2.setVisibility(View.VISIBLE);
            // Unlike the first message, this one is shown as plain text with no HTML parsing.
            message2.setText(mm);
        } else {
            message2.setVisibility(View.GONE);
            message2.setText("");
        }

        // getInt gives 0 for a missing key, so a missing cancel code means no Cancel button.
        final int  actionok = getArguments().getInt(ARG_ACTIONOK);
        final int  actioncancel = getArguments().getInt(ARG_ACTIONCANCEL);

        Log.d("ELRILIX","actionok=" + actionok);
        Log.d("ELRILIX","actioncancel=" + actioncancel);

        // For actions 19 and 14 the first message is passed back to the handler as the user id
        String user = "";
        boolean sendemptymsg = true;
        if ( (actionok == 19) || (actionok == 14) ) {
            // The raw argument string goes into obj, not the HTML-rendered text.
            user = getArguments().getString(ARG_MESSAGE);
            sendemptymsg = false;
            Log.d(TAG, "MessageDialogFragment user=" + user);
        }

        //Create our alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AppTheme_AlertDialog);

        // Final copies so the anonymous click listeners can capture them.
        final boolean fsendemptymsg = sendemptymsg;
        final String fuserid = user;

        builder
            .setTitle(getArguments().getString(ARG_TITLE))
            .setIcon(getArguments().getInt(ARG_ICON))
            .setView( view )
            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (handler != null) {
                        if (fsendemptymsg)
                            handler.sendEmptyMessage(actionok);
                        else {
                            // Takes a Message bound to this handler and fills in the code and the
                            // user string.
                            Message completeMessage = handler.obtainMessage();
                            completeMessage.what = actionok;
                            completeMessage.obj = fuserid;
                            handler.sendMessage(completeMessage);
                        }
                    } else {
                        Log.d("ELRILIX","Handler is null , it is bad : no one to get the message");
                    }
                    dialog.dismiss();
                }
         });

        // For example actioncancel 0 gives a dialog with only the OK button.
        if (actioncancel>0)
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (handler != null) {
                        // Follows the same rule as OK, so with OK code 19 or 14 the user string
                        // goes along with the cancel code too.
                        if (fsendemptymsg)
                            handler.sendEmptyMessage(actioncancel);
                        else {
                            Message completeMessage = handler.obtainMessage();
                            completeMessage.what = actioncancel;
                            completeMessage.obj = fuserid;
                            handler.sendMessage(completeMessage);
                        }
                    } else {
                        Log.d("ELRILIX","Handler is null , it is bad : no one to get the message");
                    }
                    dialog.dismiss();
                }
        });

        // Return the dialog
        return builder.create();
    }

}
