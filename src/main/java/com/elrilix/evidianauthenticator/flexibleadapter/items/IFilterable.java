package com.elrilix.evidianauthenticator.flexibleadapter.items;

/**
 * Returning true keeps the item when a search query is applied.
 */
public interface IFilterable {

    /**
     * Returning {@code true} means we keep the item, {@code false} we don't display it.
     * @param query the search String
     * @return If the item is filtered or not
     */
    boolean filter(String query);

}
