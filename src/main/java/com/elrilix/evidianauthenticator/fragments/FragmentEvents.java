/*
 * Shows a list of events in a RecyclerView set up like the accounts list, with a scan button and
 * an endless-scroll footer. onActivityCreated sets up the adapter and views, then 80 ms later asks
 * DatabaseService to build the event sections and passes the resulting list to the adapter. When
 * the user scrolls near the end, the adapter calls onLoadMore. That method waits 500 ms, loads
 * another section from DatabaseService and hands it to the adapter, then shows a toast telling how
 * many events came back or that none remain. The active filter is shared between the section build
 * and the options menu.
 */
package com.elrilix.evidianauthenticator.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.elrilix.evidianauthenticator.AuthenticatorActivity;
import com.elrilix.evidianauthenticator.AuthenticatorAdapter;
import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.flexibleadapter.FlexibleAdapter;
import com.elrilix.evidianauthenticator.flexibleadapter.common.DividerItemDecoration;
import com.elrilix.evidianauthenticator.flexibleadapter.common.SmoothScrollGridLayoutManager;
import com.elrilix.evidianauthenticator.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import com.elrilix.evidianauthenticator.flexibleadapter.items.AbstractFlexibleItem;
import com.elrilix.evidianauthenticator.models.DatabaseService;
import com.elrilix.evidianauthenticator.models.ProgressItem;
import com.elrilix.evidianauthenticator.ui.ProgressBar;

import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class FragmentEvents extends AbstractFragment implements
        FlexibleAdapter.EndlessScrollListener {

    public static final String TAG = "FragmentEvents";

    private AuthenticatorAdapter mAdapter;

    /**
     * Filter value passed to the event section build and used to pick the checked menu item; it
     * starts at 0.
     */
    private int activeFilter = 0;

    /**
     * Stores the column count in the arguments under "column_count" and sets the fragment name to
     * "events".
     */
    public static FragmentEvents newInstance(int columnCount) {
        FragmentEvents fragment = new FragmentEvents();
        Bundle args = new Bundle();
        args.putInt("column_count", columnCount);
        fragment.setArguments(args);
        fragment.setFragmentName("events");
        Log.d("ELRILIX", "New Fragment:" + fragment.getFragmentName());
        return fragment;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /** Initialize callback and Adapter */
        mAdapter = new AuthenticatorAdapter(getActivity());

        /** Initialize RecyclerView */
        initializeRecyclerView(savedInstanceState);

        // Load the events shortly after the view is ready
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The dirty flag and filter feed the section build, and the flag is cleared right
                // after, so the next build sees false unless it is set again.
                DatabaseService.getInstance().createEventSectionsDatabase(FragmentEvents.this, getResources(), isDirty(), getActiveFilter());
                setDirty(false);
                // The adapter receives DatabaseService's event list after the build, and only then
                // does the list replace the progress bar.
                mAdapter.updateDataSet(DatabaseService.getInstance().getDatabaseListEvents());

                // Hide progress bar
                if (mProgressBar !=null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                mRecyclerView.setVisibility(View.VISIBLE);

            }
        }, 80);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events_view, container, false);

        return view;
    }

    /**
     * Sets up the adapter, the RecyclerView, the scan button and the endless scroll.
     *
     * @param savedInstanceState the Bundle savedInstanceState
     */
    @SuppressWarnings("unchecked")
    private void initializeRecyclerView(Bundle savedInstanceState) {

        /** Initialize Adapter */
        mAdapter = new AuthenticatorAdapter(getActivity());
        mAdapter.setAnimationOnScrolling(false);
        mAdapter.setRemoveOrphanHeaders(false);
        mAdapter.expandItemsAtStartUp()
                .setAutoCollapseOnExpand(false)
                .setAutoScrollOnExpand(true)
                .setAnimateToLimit(Integer.MAX_VALUE)
                .setNotifyMoveOfFilteredItems(false)
                .setNotifyChangeOfUnfilteredItems(true)
                .setAnimationOnReverseScrolling(false);

        // These lookups use getView(), so this method must run after onCreateView has returned the
        // layout.
        btn_scan        = (ImageView) getView().findViewById(R.id.btn_scan);
        mRecyclerView   = (RecyclerView) getView().findViewById(R.id.recycler_view);
        mProgressBar    = (ProgressBar) getView().findViewById(R.id.progress_bar);

        // -------------------------------
        // Set to initial visible state
        mProgressBar.setVisibility(View.VISIBLE);


        /** Vertical, non-reversed smooth scrolling layout */
        mRecyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        mRecyclerView.setAdapter(mAdapter);

        /** Initialize mAdapter things */

        mAdapter.setLongPressDragEnabled(false)
                .setHandleDragEnabled(false)
                .setSwipeEnabled(true)
                .setUnlinkAllItemsOnRemoveHeaders(true)
                .setDisplayHeadersAtStartUp(true)
                .showAllHeaders();

        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        });

        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider, 0));

        // The scan button is wired only when the layout contains it.
        if(btn_scan != null)
            btn_scan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callScanner();
                }
            });

        mAdapter.setLongPressDragEnabled(false);
        // Passes true only on a fresh start, not when restoring from saved state.
        mAdapter.addUserLearnedSelection(savedInstanceState == null);

        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
        mListener.onFragmentChange(swipeLayout, mRecyclerView, 0);

        /** Endless scroll with a progress item as footer */
        mAdapter.setEndlessScrollListener(this, new ProgressItem());
        // With this fragment registered as the listener, the adapter's load requests arrive in
        // onLoadMore below.
        mAdapter.setEndlessScrollThreshold(1);

    }

    private void callScanner(){
        AuthenticatorActivity.getInstance().scan();
    }

    public void setActiveFilter(int newFilterValue){
        activeFilter = newFilterValue;
    }

    public int getActiveFilter(){
        return activeFilter;
    }

    @Override
    protected GridLayoutManager createNewGridLayoutManager() {
        GridLayoutManager gridLayoutManager = new SmoothScrollGridLayoutManager(
                getActivity(), mColumnCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows span all columns and other rows take one; with 2 columns a header
                // spans 2.
                return mAdapter.getItemViewType(position) != R.layout.recycler_account_header_item ?
                        1 : mColumnCount;
            }
        });
        return gridLayoutManager;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        super.onCreateOptionsMenu(menu, menuInflater);

        Log.v("ELRILIX", "onCreateOptionsMenu called!");

        menuInflater.inflate(R.menu.menu_events_fragment, menu);
        // The filter is offset by one, so filter 0 checks the menu's second item.
        menu.getItem(getActiveFilter() + 1).setChecked(true);

        mListener.initSearchView(menu);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Nothing is done when the adapter reports there is no more to load.
     */
    @Override
    public void noMoreLoad(int newItemsSize) {
    }

    @Override
    public void onLoadMore(int lastPosition, int currentPage) {

        // The load runs 500 ms later through a Handler bound to the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                List<AbstractFlexibleItem> newItems = null;
                try {
                    // If loading throws, newItems stays null. Then neither the adapter nor
                    // the user is notified, and the footer is not completed.
                    newItems = DatabaseService.getInstance().loadEventSectionDatabase(FragmentEvents.this, getResources());
                } catch (Exception e){
                }
                if(newItems != null) {
                    // Notify adapter of new items after endless loading within the UI thread
                    mAdapter.onLoadMoreComplete(newItems);
                    // The toast text depends on the count: 5 new events gives the event_retreived
                    // string formatted with 5, and an empty list gives event_no_more.
                    String toastText = "";
                    if (newItems.size() != 0){
                        toastText = getResources().getString(R.string.event_retreived, newItems.size());
                    } else {
                        // Nothing more to load
                        toastText = getResources().getString(R.string.event_no_more);
                    }

                    // The toast appears only when loading returned a list, empty or not.
                    Toast.makeText(getContext(), toastText, Toast.LENGTH_SHORT).show();
                }

            }
        }, 500);

    }
}
