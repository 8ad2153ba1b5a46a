/*
 * Shared list-row state that Event inherits: deleted and read flags, a display item type
 * defaulting to notification, a title and a colour value.
 */
package com.elrilix.evidianauthenticator.models.db;

public class ListItem {
    public boolean isdeleted=false;
    public boolean isread=false;
	public int itemtype = ITEM_TYPE_NOTIF;
	public static final int ITEM_TYPE_AUTH = 1;
	public static final int ITEM_TYPE_NOTIF = 2;
    public static final int ITEM_TYPE_ENROL = 3;
    public static final int ITEM_TYPE_SEPARATOR = 4;
    public String title="LI";
    public long codecolor_res=-1;
}
