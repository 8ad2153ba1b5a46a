/*
 * Base list item for the flexible adapter that holds an id, a title, a subtitle, an integer code
 * with its display color, and a flag telling whether the item opens its section. Equality and
 * hashing use the id alone, so two items with the same id count as the same entry however their
 * other fields differ. The class is Serializable, so subclasses carry these fields when saved.
 */
package com.elrilix.evidianauthenticator.models;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;

import com.elrilix.evidianauthenticator.flexibleadapter.items.AbstractFlexibleItem;

public abstract class AbstractModelItem<VH extends RecyclerView.ViewHolder> extends AbstractFlexibleItem<VH> implements java.io.Serializable {
    private static final long serialVersionUID = -6882745111884490060L;


    /**
     * Defaults: the code is 0 and is shown in white until a setter changes them.
     */
    private int codevalue = 0;
    private int codecolor = Color.WHITE;
    /**
     * Protected so subclasses can read it while binding, for example to hide the separator of a
     * section's first row.
     */
    protected boolean isfirstinsection = false;

    private String id;
    private String title;
    private String subtitle;

    public AbstractModelItem(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object inObject) {
        // Any AbstractModelItem subclass matches, so items of different kinds that share an id
        // compare equal; hashCode must stay on the same id.
        if (inObject instanceof AbstractModelItem) {
            AbstractModelItem key = (AbstractModelItem) inObject;
            return this.id.equals(key.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public void setIsfirstinsection(boolean isfirstinsection) {
        this.isfirstinsection = isfirstinsection;
    }

    public boolean isIsfirstinsection() {
        return isfirstinsection;
    }

    public String getId() {
        return id;
    }

    /**
     * Changing the id changes equals and hashCode, so do it only while the item is not held in a
     * hash-based collection.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }


    public int getCodevalue() {
        return codevalue;
    }

    public void setCodevalue(int codevalue) {
        this.codevalue = codevalue;
    }

    public void setCodecolor(int codecolor) {
        this.codecolor = codecolor;
    }

    public int getCodecolor() {
        return codecolor;
    }

    @Override
    public String toString() {
        return "id=" + id +
                ", title=" + title;
    }

}
