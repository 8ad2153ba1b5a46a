/*
 * Base for the app's list fragments. onCreate reads the column count from the arguments and turns
 * on the options menu, onCreateView inflates the shared accounts layout, and onAttach requires the
 * host activity to implement OnFragmentInteractionListener, keeping it until onDetach clears it.
 * Subclasses supply the grid layout manager. addItem opens the FabDialogFragment bottom sheet with
 * this fragment as its target, and keeps the sheet so that removeItem can dismiss it.
 */
package com.elrilix.evidianauthenticator.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrilix.evidianauthenticator.R;
import com.elrilix.evidianauthenticator.ui.ProgressBar;

public abstract class AbstractFragment extends Fragment {

    public static final String TAG = "AbstractFragment";


    protected static final String ARG_COLUMN_COUNT = "column_count";
    protected int mColumnCount = 1;
    protected RecyclerView mRecyclerView = null;
    protected OnFragmentInteractionListener mListener;
    protected String shared_text = null;
    protected ProgressBar mProgressBar = null;
    protected ImageView btn_scan = null;
     protected String fragmentName = "";
    /**
     * Starts true, so a new fragment counts as dirty until setDirty(false) is called.
     */
    protected boolean isDirty = true;
      FabDialogFragment fabDialogFragment = null;

       /**
     * Mandatory constructor for instantiating the Fragment
     */
    public AbstractFragment()
    {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the key is absent. Arguments without a column count
            // therefore set mColumnCount to 0; the default of 1 holds only when there are no
            // arguments at all.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        // Without this call, the options menu callbacks such as onOptionsItemSelected are not
        // delivered to this fragment.
        setHasOptionsMenu(true);
    }

    protected abstract GridLayoutManager createNewGridLayoutManager();


    public boolean isDirty() {
        return isDirty;
    }

    public void setDirty(boolean dirty) {
        isDirty = dirty;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accounts_view, container, false);
        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            // Fails as soon as the fragment is attached, rather than later when mListener is first
            // used.
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

  @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

     public void addItem() {
        fabDialogFragment = FabDialogFragment.newInstance(this);
        // The fragment must be attached to a FragmentActivity, since getActivity() supplies the
        // support fragment manager.
        fabDialogFragment.show(getActivity().getSupportFragmentManager(), FabDialogFragment.TAG);

    }

    public void removeItem() {
        // Does nothing unless addItem has run at least once.
        if (fabDialogFragment != null)
            fabDialogFragment.dismiss();
    }

  public void setShared_text(String shared_text) {
        this.shared_text = shared_text;
    }

     public void setFragmentName(String fragmentName) {
        this.fragmentName = fragmentName;
    }

    public String getFragmentName() {
        return fragmentName;
    }


}
