/*
 * Shows the user's OTP accounts in a RecyclerView and keeps each visible row's code and countdown
 * indicator current. onActivityCreated sets up the adapter and views, then 80 ms later asks
 * DatabaseService to build the account sections and hands the resulting list to the adapter. A
 * TotpCountdownTask built from the OtpProvider's counter and clock drives two callbacks. Countdown
 * ticks set a shared phase that is pushed to each visible row's CountdownIndicator, and counter
 * changes recompute each visible row's code from the database. The task is started during view
 * setup and on every resume, stopped in onStop, and each start first stops any previous task.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrilix.evidianauthenticator.AuthenticatorActivity;
import com.elrilix.evidianauthenticator.AuthenticatorAdapter;
import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.flexibleadapter.common.DividerItemDecoration;
import com.elrilix.evidianauthenticator.flexibleadapter.common.SmoothScrollGridLayoutManager;
import com.elrilix.evidianauthenticator.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import com.elrilix.evidianauthenticator.manager.ModelManager;
import com.elrilix.evidianauthenticator.models.DatabaseService;
import com.elrilix.evidianauthenticator.models.db.Account;
import com.elrilix.evidianauthenticator.oath.CountdownIndicator;
import com.elrilix.evidianauthenticator.oath.OathUtil;
import com.elrilix.evidianauthenticator.oath.OtpProvider;
import com.elrilix.evidianauthenticator.oath.TotpClock;
import com.elrilix.evidianauthenticator.oath.TotpCountdownTask;
import com.elrilix.evidianauthenticator.oath.TotpCounter;
import com.elrilix.evidianauthenticator.ui.ProgressBar;
import com.elrilix.evidianauthenticator.utils.MainUtil;

public class FragmentAccounts extends AbstractFragment {

    public static final String TAG = "FragmentAccounts";

    private AuthenticatorAdapter mAdapter;
    private RelativeLayout empty_start_account;
    private LinearLayout btn_scan2;
    private RelativeLayout fragment_accounts_overlay;

    /**
     * Running countdown task, or null when stopped; it is replaced on each start so only one task
     * belongs to this fragment at a time.
     */
    private TotpCountdownTask mTotpCountdownTask;
    /**
     * The counter and clock are read in onCreateView and must be set before
     * updateCodesAndStartTotpCountdownTask runs, because the task is built from them.
     */
    private TotpCounter mTotpCounter;
    private TotpClock mTotpClock;
    /**
     * Fraction of the current TOTP period still left, written by setTotpCountdownPhase and read by
     * updateCountdownIndicators; 1.0 means a whole time step remains.
     */
    private double mTotpCountdownPhase;

    /**
     * Filter value passed to the section build and used to pick the checked menu item; it starts
     * at 0.
     */
    private int activeFilter = 0;

    /**
     * Stores the column count in the arguments under the key "column_count" and sets the fragment
     * name to "accounts".
     */
    public static FragmentAccounts newInstance(int columnCount) {
        FragmentAccounts fragment = new FragmentAccounts();
        Bundle args = new Bundle();
        args.putInt("column_count", columnCount);
        fragment.setArguments(args);
        fragment.setFragmentName("accounts");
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

        // Load the accounts shortly after the view is ready
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // The dirty flag and active filter go into the section build before the flag is
                // cleared, so a later rebuild sees false unless the flag is set again.
                DatabaseService.getInstance().createAccountSectionsDatabase(FragmentAccounts.this, getResources(), isDirty(), getActiveFilter());
                setDirty(false);
                // The adapter receives the list DatabaseService holds after the build; only then
                // is the progress bar hidden and the list shown.
                mAdapter.updateDataSet(DatabaseService.getInstance().getDatabaseListAccounts());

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

        // Both values come from the provider looked up by context. They are taken here, before
        // onActivityCreated, because initializeRecyclerView starts the countdown task that needs
        // them.
        mTotpCounter = OtpProvider.getOtpProvider(getContext()).getTotpCounter();
        mTotpClock = OtpProvider.getOtpProvider(getContext()).getTotpClock();

        View view = inflater.inflate(R.layout.fragment_accounts_view, container, false);

        return view;
    }

    /**
     * Sets up the adapter, the RecyclerView and the scan buttons, then starts the TOTP countdown.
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
        .setNotifyChangeOfUnfilteredItems(true).setAnimationOnReverseScrolling(false);

        // These lookups use getView(), so this method works only after onCreateView has returned
        // the inflated layout.
        empty_start_account = (RelativeLayout) getView().findViewById(R.id.empty_start_account);
        btn_scan2 = (LinearLayout) getView().findViewById(R.id.btn_scan2);

        btn_scan        = (ImageView) getView().findViewById(R.id.btn_scan);
        mRecyclerView   = (RecyclerView) getView().findViewById(R.id.recycler_view);
        mProgressBar    = (ProgressBar) getView().findViewById(R.id.progress_bar);
        fragment_accounts_overlay = (RelativeLayout) getView().findViewById(R.id.fragment_accounts_overlay);

        // Set to initial visible state
        fragment_accounts_overlay.setVisibility(View.VISIBLE);
        // The overlay starts visible and stays so until showAccounts is called; the progress bar
        // is shown until the delayed load hides it.
        if (mProgressBar !=null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        /** Vertical, non-reversed smooth scrolling layout */
        mRecyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        mRecyclerView.setAdapter(mAdapter);

        /** Initialize mAdapter things */

            mAdapter.setLongPressDragEnabled(false)
                    .setHandleDragEnabled(false)
                    .setSwipeEnabled(true)
                    .setUnlinkAllItemsOnRemoveHeaders(true)
                    .setDisplayHeadersAtStartUp(true)
                    .setStickyHeaders(true)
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

        // Both scan buttons trigger the same scanner call, and each is wired only if the layout
        // contains it.
        if(btn_scan != null)
        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callScanner();
            }
        });

        if(btn_scan2 != null)
            btn_scan2.setOnClickListener(new View.OnClickListener() {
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

        // The task starts before the delayed account load, so the refresh and indicator loops find
        // no rows until the list is populated.
        updateCodesAndStartTotpCountdownTask();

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

    /**
     * Showing the overlay covers the list; the null check covers calls made before
     * initializeRecyclerView has found the overlay.
     */
    public void hideAccounts(){
        if(fragment_accounts_overlay != null) {
            fragment_accounts_overlay.setVisibility(View.VISIBLE);
        }
    }

    public void showAccounts(){
        if(fragment_accounts_overlay != null) {
            fragment_accounts_overlay.setVisibility(View.GONE);
        }
    }

    @Override
    protected GridLayoutManager createNewGridLayoutManager() {
        GridLayoutManager gridLayoutManager = new SmoothScrollGridLayoutManager(
                getActivity(), mColumnCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows span all columns and every other row takes one; with 3 columns a
                // header gets span 3 and an account row span 1.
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

        menuInflater.inflate(R.menu.menu_accounts_fragment, menu);

        // The filter is offset by one, so filter 0 checks the menu's second item and index 0 is
        // never picked by the filter.
        menu.getItem(getActiveFilter() + 1).setChecked(true);

        mListener.initSearchView(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Stops the countdown whenever the fragment stops; onResume starts a fresh one.
        stopTotpCountdownTask();
        super.onStop();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Restarts the countdown with fresh codes each time the fragment comes back to the
        // foreground, pairing with the stop in onStop.
        updateCodesAndStartTotpCountdownTask();
    }

    private void stopTotpCountdownTask() {
        Log.d("ELRILIX", "stopTotpCountdownTask");
        if (mTotpCountdownTask != null) {
            mTotpCountdownTask.stop();
            mTotpCountdownTask = null;
        }
    }

    public void updateCodesAndStartTotpCountdownTask() {
        Log.d("ELRILIX", "updateCodesAndStartTotpCountdownTask");
        // Any running task is stopped first, so calls from initializeRecyclerView and then
        // onResume never leave two tasks updating the same rows.
        stopTotpCountdownTask();
        mTotpCountdownTask = new TotpCountdownTask(mTotpCounter, mTotpClock, 100);
        mTotpCountdownTask.setListener(new TotpCountdownTask.Listener() {

            @Override
            public void onTotpCountdown(long millisRemaining) {
                if (getActivity().isFinishing()) {
                    // No need to care about TOTP countdown any more
                    return;
                }

                // Each tick turns the remaining milliseconds into a phase for the indicators.
                setTotpCountdownPhaseFromTimeTillNextValue(millisRemaining);
            }

            @Override
            public void onTotpCounterValueChanged() {
                if (getActivity().isFinishing()) {
                    // No need to care about TOTP counter any more
                    return;
                }

                // A new counter value means a new code period, so every visible code is
                // recomputed.
                refreshVerificationCodes();
            }
        });
        mTotpCountdownTask.startAndNotifyListener();
    }

    public void refreshVerificationCodes() {

        // These guards skip the refresh before the list and adapter exist, and also when the
        // adapter holds exactly one item. An early return here also skips the phase reset at the
        // end.
        if (mRecyclerView == null) {
            return;
        }

        if (mRecyclerView.getAdapter() == null){
            return;
        }

        if (mRecyclerView.getAdapter().getItemCount() == 1){
            return;
        }

        try {
            // Only rows currently attached as children of the RecyclerView are visited.
            int childCount = mRecyclerView.getChildCount();

            for (int i = 0; i < childCount; i++) {

                final View listEntry = mRecyclerView.getChildAt(i);
                final TextView code = (TextView) listEntry.findViewById(R.id.account_oath_code);
                long accountID = -1;

                if (code == null) {
                    continue;
                }

                // The code view carries the account id as its tag
                try {
                    // The tag is unboxed to a long. A null tag or a tag of another type throws,
                    // the exception is swallowed, and accountID stays -1, so the row is skipped.
                    accountID = (long) code.getTag();
                } catch (Exception e){
                }

                if (accountID != -1) {
                    // A ModelManager is opened and closed for each row, so each account is read
                    // fresh from the database.
                    ModelManager modelManager = new ModelManager(getContext());
                    Account currentAccountItem = modelManager.getAccountByID(accountID);
                    modelManager.close();

                    if (currentAccountItem != null) {
                        // The last argument is true only when the account type is AUTHTYPE_HOTP.
                        final String pin = OathUtil.computeAndStoreAccountOTPPin(getContext(), currentAccountItem, currentAccountItem.type == Account.AUTHTYPE_HOTP);
                        // Returning here leaves the remaining rows untouched and also skips the
                        // phase reset below.
                        if (getActivity().isFinishing()) {
                            // No need to update the indicators since the activity is not visible
                            return;
                        }
                        // The text is set inside runOnUiThread; code and listEntry are final so
                        // the Runnable can capture them.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                code.setText(pin);
                                code.invalidate();
                                listEntry.invalidate();

                            }
                        });
                    }
                }
            }

        } catch (Exception e){
            // Any failure in the loop is logged, and the method still goes on to reset the phase.
            Log.w("ELRILIX", "refreshVerificationCodes exception e=" + e.getMessage() + "" );
        }

        // Reset the countdown indicator so that it counts down from full to empty during the next
        // period
        setTotpCountdownPhase(1.0d);
    }

    private void setTotpCountdownPhaseFromTimeTillNextValue(long millisRemaining) {
        // Example: a time step whose millisecond value is 30000, with 12000 ms remaining, gives a
        // phase of 0.4.
        setTotpCountdownPhase(((double) millisRemaining) / MainUtil.secondsToMillis(mTotpCounter.getTimeStep()));
    }

    private void setTotpCountdownPhase(double phase) {
        // The phase is stored before the indicators are redrawn, so updateCountdownIndicators
        // always reads the newest value.
        mTotpCountdownPhase = phase;
        updateCountdownIndicators();
    }

    private void updateCountdownIndicators() {

        if (mRecyclerView == null) {
            return;
        }

        if (mRecyclerView.getAdapter() == null){
            return;
        }

        if (mRecyclerView.getAdapter().getItemCount() == 1){
            return;
        }

        // Same guards as refreshVerificationCodes. Exceptions while walking the rows are
        // swallowed, so a failed update leaves the indicators at their previous phase.
        try {
            int childCount = mRecyclerView.getChildCount();

            for (int i = 0; i < childCount; i++) {

                View listEntry = mRecyclerView.getChildAt(i);
                CountdownIndicator countdownIndicator = (CountdownIndicator) listEntry.findViewById(R.id.account_oath_code_countdown);

                if (countdownIndicator != null) {
                    // Every visible row that has an indicator gets the same shared phase.
                    countdownIndicator.setPhase(mTotpCountdownPhase);
                }
            }
        } catch (Exception e){

        }
    }

}
