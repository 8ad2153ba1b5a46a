package com.elrilix.evidianauthenticator;

import android.app.Activity;

import com.elrilix.evidianauthenticator.flexibleadapter.FlexibleAdapter;
import com.elrilix.evidianauthenticator.flexibleadapter.items.AbstractFlexibleItem;

/**
 * Adapter of the accounts and events lists. It starts empty; the fragments set the data. The
 * activity handles the lists' clicks, swipes and empty view, so it is registered as the listener.
 */
public class AuthenticatorAdapter extends FlexibleAdapter<AbstractFlexibleItem> {

    public AuthenticatorAdapter(Activity activity) {
        super(activity);
    }

    /**
     * The lists have no selection mode to teach, and their rows must stay header first then items
     * (the account detail is looked up at position - 1), so no hint row is added.
     *
     * @param firstCreation true when the fragment has no saved state
     */
    public void addUserLearnedSelection(boolean firstCreation) {
    }

}
