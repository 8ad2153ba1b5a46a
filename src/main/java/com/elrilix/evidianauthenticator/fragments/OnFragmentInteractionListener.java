/*
 * Callback a host implements so fragments can hand over their refresh layout, list and screen
 * number and have it set up the search view on a menu.
 */
package com.elrilix.evidianauthenticator.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public interface OnFragmentInteractionListener {
    void onFragmentChange(SwipeRefreshLayout mSwipeRefreshLayout, RecyclerView mRecyclerView , int screen);
    void initSearchView(Menu Menu);
}
