package com.elrilix.evidianauthenticator.flexibleadapter.helpers;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;

/**
 * Contextual action mode of a list, started by a long press. The activity, as ActionMode.Callback,
 * fills and handles it.
 */
public class ActionModeHelper {

    private ActionMode mActionMode;

    public ActionMode onLongClick(AppCompatActivity activity, int position) {
        if (mActionMode == null && activity instanceof ActionMode.Callback)
            mActionMode = activity.startSupportActionMode((ActionMode.Callback) activity);
        return mActionMode;
    }

    /**
     * @return true if the click is taken by the action mode
     */
    public boolean onClick(int position) {
        return mActionMode != null;
    }

    public void updateContextTitle(int count) {
        if (mActionMode != null) mActionMode.setTitle(String.valueOf(count));
    }

    /**
     * @return true if an action mode was open and is now closed
     */
    public boolean destroyActionModeIfCan() {
        if (mActionMode == null) return false;
        mActionMode.finish();
        mActionMode = null;
        return true;
    }

    /**
     * The adapter keeps no selection, so there is none to bring back.
     */
    public void restoreSelection(AppCompatActivity activity) {
    }

}
