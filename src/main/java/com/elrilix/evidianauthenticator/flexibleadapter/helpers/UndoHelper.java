package com.elrilix.evidianauthenticator.flexibleadapter.helpers;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.elrilix.evidianauthenticator.flexibleadapter.FlexibleAdapter;

import java.util.List;

/**
 * Removes rows into the adapter's bin and shows a Snackbar with an undo action. Undo restores the
 * rows; when the Snackbar goes away otherwise (timeout, swipe), the removal is confirmed and the
 * bin emptied.
 */
public class UndoHelper {

    private final FlexibleAdapter mAdapter;
    private final OnUndoListener mUndoListener;
    private Object mPayload;
    private int mAction;
    private OnActionListener mActionListener;

    public UndoHelper(FlexibleAdapter adapter, OnUndoListener undoListener) {
        mAdapter = adapter;
        mUndoListener = undoListener;
    }

    /**
     * @param payload handed to the adapter to re-bind the parents of the removed rows
     */
    public UndoHelper withPayload(Object payload) {
        mPayload = payload;
        return this;
    }

    /**
     * @param action   the code handed back to the OnUndoListener (0 for a removal)
     * @param listener called before and after the removal
     */
    public UndoHelper withAction(int action, OnActionListener listener) {
        mAction = action;
        mActionListener = listener;
        return this;
    }

    /**
     * @param undoTime how long the Snackbar stays, in ms
     */
    @SuppressWarnings("unchecked")
    public void remove(List<Integer> positions, View mainView, CharSequence message,
                       CharSequence actionText, int undoTime) {
        if (mActionListener != null && mActionListener.onPreAction()) {
            // Cancelled: bring the swiped rows back into view
            for (int position : positions) mAdapter.notifyItemChanged(position);
            return;
        }
        mAdapter.removeItems(positions, mPayload);
        if (mActionListener != null) mActionListener.onPostAction();

        Snackbar.make(mainView, message, undoTime)
                .setAction(actionText, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mUndoListener.onUndoConfirmed(mAction);
                    }
                })
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // After undo there is nothing to confirm. A newer Snackbar replacing this
                        // one confirms the whole bin, these rows included, when it goes.
                        if (event == DISMISS_EVENT_ACTION || event == DISMISS_EVENT_CONSECUTIVE) return;
                        mUndoListener.onDeleteConfirmed(mAction);
                        mAdapter.emptyBin();
                    }
                })
                .show();
    }

    public interface OnUndoListener {
        void onUndoConfirmed(int action);

        void onDeleteConfirmed(int action);
    }

    public interface OnActionListener {
        /**
         * @return true to cancel the action
         */
        boolean onPreAction();

        void onPostAction();
    }

}
