package com.elrilix.evidianauthenticator.ui;

/**
 * Renaming of a list item. Only its listener is part of the app so far.
 */
public class EditItemDialog {

    public interface OnEditItemListener {
        void onTitleModified(int position, String title);
    }

}
