/*
 * Shows a dialog the user cannot cancel, listing the usernames from
 * ModelManager.getAllUsernamePush in a RecyclerView. Tapping a row sends the Handler a Message
 * with what set to the OK action code and obj set to that username, then dismisses the dialog.
 * There is no OK button; the optional Cancel button sends an empty message with the cancel code.
 * onCreateDialog keeps the OK code and the created dialog in fields that the row click listener
 * inside the view holders reads. It gets its context from AuthenticatorActivity.getInstance().
 */
package com.elrilix.evidianauthenticator.fragments;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrilix.evidianauthenticator.AuthenticatorActivity;
import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.ui.TypefacedTextView;

import java.util.ArrayList;

public class SelectUsernameDialogFragment extends DialogFragment {

    public final static String TAG = SelectUsernameDialogFragment.class.getSimpleName();

    public static final String ARG_MESSAGE = "message";
    public static final String ARG_TITLE = "title";
    public static final String ARG_ICON = "icon";
    public static final String ARG_ACTIONOK = "actionok";
    public static final String ARG_ACTIONCANCEL = "actioncancel";

    /**
     * Receives the chosen username or the cancel code; with null, row taps do nothing and Cancel
     * only logs.
     */
    private Handler handler = null;
    private RecyclerView recyclerView = null;
    private UsernameAdapter usernameAdapter;
    private LinearLayoutManager layoutManager = null;

    /**
     * Stays -1 until onCreateDialog reads the argument; row clicks send this value.
     */
    int actionok = -1;
    /**
     * Set at the end of onCreateDialog; row clicks dismiss through it.
     */
    AlertDialog myDialog = null;

    public SelectUsernameDialogFragment() {
    }

    public static SelectUsernameDialogFragment newInstance(Handler handler, int icon, String title, String message, int actioncancel, int actionok) {
        return newInstance(handler, icon, title, message, null, actioncancel, actionok);
    }

    public SelectUsernameDialogFragment setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }

    public static SelectUsernameDialogFragment newInstance(Handler handler, int icon, String title, String message, Fragment target, int actioncancel, int actionok) {
        SelectUsernameDialogFragment frag = new SelectUsernameDialogFragment();
        frag.handler = handler;

        Bundle args = new Bundle();
        args.putInt(ARG_ICON, icon);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_ACTIONCANCEL, actioncancel);
        args.putInt(ARG_ACTIONOK, actionok);
        frag.setArguments(args);

        if (target != null) frag.setTargetFragment(target, 0);
        // Back presses and outside touches do not close it; only a row tap or Cancel does.
        frag.setCancelable(false);

        return frag;

    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(R.layout.dialog_select_username, null);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_username);

        TextView message = (TextView) view.findViewById(R.id.message);

        message.setMovementMethod(LinkMovementMethod.getInstance());

        // Uses the activity instance's base context rather than getActivity().
        layoutManager = new LinearLayoutManager(AuthenticatorActivity.getInstance().getBaseContext());

        recyclerView.setLayoutManager(layoutManager);

        // Reattaches an adapter from an earlier call; updateField below replaces it with a freshly
        // loaded list.
        if ( usernameAdapter != null)
            recyclerView.setAdapter(usernameAdapter);

        String mm = getArguments().getString(ARG_MESSAGE);

        if ((mm != null) && (!mm.equals(""))) {
            message.setText(Html.fromHtml(getArguments().getString(ARG_MESSAGE)));
            message.setVisibility(View.VISIBLE);
        } else {
            message.setVisibility(View.GONE);
            message.setText("");
        }

        // Kept in a field, not a local, because the holder click listener reads it later.
        actionok = getArguments().getInt(ARG_ACTIONOK);
        final int actioncancel = getArguments().getInt(ARG_ACTIONCANCEL);

        Log.d("ELRILIX", "actionok=" + actionok);
        Log.d("ELRILIX", "actioncancel=" + actioncancel);

        //Create our alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);

        builder
                .setTitle(getArguments().getString(ARG_TITLE))
                .setIcon(getArguments().getInt(ARG_ICON))
                .setView(view);

        // A cancel code of zero or less means no Cancel button.
        if (actioncancel > 0)
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (handler != null) {
                        boolean sendemptymsg = true;
                        // Cancel sends only the cancel code, with no username.
                        if (sendemptymsg)
                            handler.sendEmptyMessage(actioncancel);
                        else {
                            Message completeMessage = handler.obtainMessage();
                            completeMessage.what = actioncancel;
                            completeMessage.obj = "";
                            handler.sendMessage(completeMessage);
                        }
                    } else {
                        Log.d("ELRILIX", "Handler is null , it is bad : no one to get the message");
                    }
                    dialog.dismiss();
                }
            });

        // Loads the list before the dialog is created so it shows on first display.
        updateField();

        // Return the dialog
        myDialog = builder.create();
        return myDialog;
    }

    /**
     * Does nothing before onCreateDialog has set recyclerView; each call reloads the usernames and
     * keeps the new adapter in usernameAdapter.
     */
    private void updateField()
    {
        if (recyclerView != null) {

            ModelManager modelManager = new ModelManager(AuthenticatorActivity.getInstance().getBaseContext());
            UsernameAdapter  adapter = new UsernameAdapter(modelManager.getAllUsernamePush());
            usernameAdapter = adapter;
            if (recyclerView != null)
                recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Binds each username string to a card row; as an inner class its holders can reach handler,
     * actionok and myDialog.
     */
    private class UsernameAdapter extends RecyclerView.Adapter<UsernameAdapter.MyViewHolder> {

        ArrayList<String> items = null;

        public UsernameAdapter(ArrayList<String> usernamesList) {
            this.items = usernamesList;
            // Calls size(), so the list passed in must not be null here.
            Log.d("ELRILIX","UsernameAdapter init number=" + usernamesList.size());
        }

        @Override
        public UsernameAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_username_item, parent, false);
            return new MyViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(UsernameAdapter.MyViewHolder holder, int position) {
            holder.username.setText( items.get(position) ) ;
            // The tag holds the bound username so a recycled card reports its current row, not the
            // one it was created for.
            holder.username_container.setTag(items.get(position));
            Log.d("ELRILIX","Username Select onClick " + " position=" + position);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // A null list shows no rows.
            if(items == null) {
                return 0;
            } else {
                return items.size();
            }
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public TypefacedTextView username = null;
            public CardView username_container = null;
            public MyViewHolder(View v) {
                super(v);

                username = (TypefacedTextView) v.findViewById(R.id.username);
                username_container = (CardView) v.findViewById(R.id.username_container);

                // Set once per holder when it is created; the username is read from the tag at
                // click time.
                username_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        final String loginHint = (String) view.getTag();

                        // A card not yet bound has no tag and sends nothing; with a null handler
                        // the dialog also stays open.
                        if (loginHint != null) {

                            if (handler != null) {
                                Message completeMessage = handler.obtainMessage();
                                completeMessage.what = actionok;
                                completeMessage.obj = loginHint;
                                handler.sendMessage(completeMessage);
                                if ( myDialog != null)
                                    myDialog.dismiss();
                            }
                        }
                    }
                });

            }
        }

    }
}
