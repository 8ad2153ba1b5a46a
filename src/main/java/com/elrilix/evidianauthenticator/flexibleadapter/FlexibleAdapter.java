package com.elrilix.evidianauthenticator.flexibleadapter;

import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrilix.evidianauthenticator.flexibleadapter.items.IExpandable;
import com.elrilix.evidianauthenticator.flexibleadapter.items.IFilterable;
import com.elrilix.evidianauthenticator.flexibleadapter.items.IFlexible;
import com.elrilix.evidianauthenticator.flexibleadapter.items.IHeader;
import com.elrilix.evidianauthenticator.flexibleadapter.items.ISectionable;
import com.elrilix.evidianauthenticator.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for lists of {@link IFlexible} items. Each item names its layout, which is also its view
 * type, and creates and binds its own holder. An expanded {@link IExpandable} is followed by its
 * sub-items. On top of that: swipe through an ItemTouchHelper, a bin that keeps removed rows until
 * they are restored or confirmed, filtering by search text through {@link IFilterable}, and
 * endless loading with a progress footer.
 * <p>
 * Items are looked up by identity, not equals(): list items may compare equal by id alone.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String STATE_SEARCH_TEXT = "FlexibleAdapter.searchText";

    public static boolean DEBUG = false;

    public OnItemClickListener mItemClickListener;
    public OnItemLongClickListener mItemLongClickListener;
    private OnItemSwipeListener mItemSwipeListener;
    private OnUpdateListener mUpdateListener;

    /** The rows shown, headers followed by the sub-items of the expanded ones. */
    private List<T> mItems = new ArrayList<>();
    /** For each view type (a layout), an item of that type, to create its holders. */
    private final SparseArray<T> mTypeItems = new SparseArray<>();
    /** Removed rows waiting for undo or confirmation, in the order they were removed. */
    private final List<Removed> mBin = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mFilterTask;
    private RecyclerView mRecyclerView;
    private ItemTouchHelper mItemTouchHelper;

    private String mSearchText = "";
    private boolean mSwipeEnabled = false;
    private int mSwipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
    private boolean mRestoreSelection = false;

    private EndlessScrollListener mEndlessListener;
    private T mProgressItem;
    private int mEndlessThreshold = 1;
    private int mEndlessPage = 0;
    private boolean mLoading = false;
    private boolean mNoMoreLoad = false;

    /**
     * @param listener an object implementing any of the listener interfaces below; it is
     *                 registered for each one it implements
     */
    public FlexibleAdapter(Object listener) {
        if (listener instanceof OnItemClickListener)
            mItemClickListener = (OnItemClickListener) listener;
        if (listener instanceof OnItemLongClickListener)
            mItemLongClickListener = (OnItemLongClickListener) listener;
        if (listener instanceof OnItemSwipeListener)
            mItemSwipeListener = (OnItemSwipeListener) listener;
        if (listener instanceof OnUpdateListener)
            mUpdateListener = (OnUpdateListener) listener;
    }

    public static void enableLogs(boolean enable) {
        DEBUG = enable;
    }

    /* Options of features this adapter does not have: item animations, sticky headers, dragging,
     * and header behaviours around expanding, filtering and removal. The lists turn most of them
     * off. The rest ask for what this adapter always does (expanded items are shown expanded, a
     * filter re-binds every row it keeps) or can't apply: nothing expands a header by touch, no
     * header is removed, and the activity turns sticky headers off again. */

    public FlexibleAdapter<T> setAnimationOnScrolling(boolean enabled) {
        return this;
    }

    public FlexibleAdapter<T> setAnimationOnReverseScrolling(boolean enabled) {
        return this;
    }

    public FlexibleAdapter<T> setAnimateToLimit(int limit) {
        return this;
    }

    public FlexibleAdapter<T> setStickyHeaders(boolean sticky) {
        return this;
    }

    public FlexibleAdapter<T> setLongPressDragEnabled(boolean enabled) {
        return this;
    }

    public FlexibleAdapter<T> setHandleDragEnabled(boolean enabled) {
        return this;
    }

    public FlexibleAdapter<T> expandItemsAtStartUp() {
        return this;
    }

    public FlexibleAdapter<T> setAutoCollapseOnExpand(boolean collapse) {
        return this;
    }

    public FlexibleAdapter<T> setAutoScrollOnExpand(boolean scroll) {
        return this;
    }

    public FlexibleAdapter<T> setRemoveOrphanHeaders(boolean remove) {
        return this;
    }

    public FlexibleAdapter<T> setUnlinkAllItemsOnRemoveHeaders(boolean unlink) {
        return this;
    }

    public FlexibleAdapter<T> setNotifyMoveOfFilteredItems(boolean notify) {
        return this;
    }

    public FlexibleAdapter<T> setNotifyChangeOfUnfilteredItems(boolean notify) {
        return this;
    }

    /**
     * Headers are shown when the data is set; true also re-shows any missing one.
     */
    public FlexibleAdapter<T> setDisplayHeadersAtStartUp(boolean display) {
        return display ? showAllHeaders() : this;
    }

    public FlexibleAdapter<T> setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
        return this;
    }

    /**
     * @param flags ItemTouchHelper directions a swipeable row can be swiped to
     */
    public FlexibleAdapter<T> setSwipeFlags(int flags) {
        mSwipeFlags = flags;
        return this;
    }

    public void setRestoreSelectionOnUndo(boolean restore) {
        mRestoreSelection = restore;
    }

    public boolean isRestoreWithSelection() {
        return mRestoreSelection;
    }

    /* Selection: nothing puts this adapter into selection mode, so no row is ever selected. */

    public int getMode() {
        return 0;
    }

    public boolean isSelected(int position) {
        return false;
    }

    public int getSelectedItemCount() {
        return 0;
    }

    /* Data */

    public void updateDataSet(List<T> items) {
        updateDataSet(items, false);
    }

    /**
     * Shows the items, each expanded one followed by its sub-items, keeping only the rows that
     * match the search text if there is one.
     *
     * @param animate unused: the whole list is re-bound
     */
    public void updateDataSet(List<T> items, boolean animate) {
        mItems = new ArrayList<>();
        for (T item : items) {
            List<T> subItems = visibleSubItems(item);
            if (!subItems.isEmpty() || matches(item)) {
                mItems.add(item);
                mItems.addAll(subItems);
            }
        }
        mLoading = false;
        mNoMoreLoad = false;
        mEndlessPage = 0;
        notifyDataSetChanged();
        notifyUpdate();
    }

    /**
     * Expands every collapsed expandable row.
     *
     * @return the number of rows expanded
     */
    public int expandAll() {
        int expanded = 0;
        for (int position = mItems.size() - 1; position >= 0; position--) {
            T item = mItems.get(position);
            if (item instanceof IExpandable && !((IExpandable) item).isExpanded()) {
                ((IExpandable) item).setExpanded(true);
                List<T> subItems = visibleSubItems(item);
                mItems.addAll(position + 1, subItems);
                notifyItemRangeInserted(position + 1, subItems.size());
                expanded++;
            }
        }
        if (expanded > 0) notifyUpdate();
        return expanded;
    }

    /**
     * Puts back, before its first row, the header of any sectionable row whose header is missing.
     */
    public FlexibleAdapter<T> showAllHeaders() {
        for (int position = 0; position < mItems.size(); position++) {
            IFlexible item = mItems.get(position);
            IHeader header = item instanceof ISectionable ? ((ISectionable) item).getHeader() : null;
            if (header != null && indexOf(mItems, header) < 0) {
                mItems.add(position, (T) header);
                notifyItemInserted(position);
                position++;
            }
        }
        return this;
    }

    /**
     * @return the headers shown without any of their rows
     */
    public List<IHeader> getOrphanHeaders() {
        List<IHeader> orphans = new ArrayList<>();
        for (T item : mItems) {
            if (item instanceof IHeader) orphans.add((IHeader) item);
        }
        for (T item : mItems) {
            if (item instanceof ISectionable) orphans.remove(((ISectionable) item).getHeader());
        }
        return orphans;
    }

    public T getItem(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    public boolean isEnabled(int position) {
        T item = getItem(position);
        return item != null && item.isEnabled();
    }

    public void updateItem(int position, T item, Object payload) {
        mItems.set(position, item);
        notifyItemChanged(position, payload);
    }

    /**
     * @return the expandable row holding the child, or null
     */
    public IExpandable getExpandableOf(T child) {
        for (T item : mItems) {
            if (item instanceof IExpandable && indexOf(((IExpandable) item).getSubItems(), child) >= 0)
                return (IExpandable) item;
        }
        return null;
    }

    /* Bin of removed rows */

    /**
     * Moves the rows at these positions into the bin. The parent of each is re-bound with the
     * payload.
     */
    public void removeItems(List<Integer> positions, Object payload) {
        List<Integer> descending = new ArrayList<>(positions);
        Collections.sort(descending, Collections.reverseOrder());
        for (int position : descending) {
            T item = getItem(position);
            if (item == null) continue;
            IExpandable parent = getExpandableOf(item);
            mBin.add(new Removed(item, position, parent));
            mItems.remove(position);
            notifyItemRemoved(position);
            int parentPosition = indexOf(mItems, parent);
            if (parentPosition >= 0) notifyItemChanged(parentPosition, payload);
        }
        notifyUpdate();
    }

    /**
     * Puts the rows of the bin back where they were, and empties it.
     */
    public void restoreDeletedItems() {
        for (int i = mBin.size() - 1; i >= 0; i--) {
            Removed removed = mBin.get(i);
            int position = Math.min(removed.position, mItems.size());
            mItems.add(position, removed.item);
            notifyItemInserted(position);
        }
        mBin.clear();
        notifyUpdate();
    }

    public List<T> getDeletedItems() {
        List<T> deleted = new ArrayList<>();
        for (Removed removed : mBin) {
            deleted.add(removed.item);
        }
        return deleted;
    }

    /**
     * @return the row that held the removed child
     * @throws IllegalStateException if the child is not in the bin or had no parent
     */
    public IExpandable getExpandableOfDeletedChild(T child) {
        for (Removed removed : mBin) {
            if (removed.item == child && removed.parent != null) return removed.parent;
        }
        throw new IllegalStateException("No parent found for the removed item " + child);
    }

    public void emptyBin() {
        mBin.clear();
    }

    /* Search */

    public boolean hasSearchText() {
        return mSearchText.length() > 0;
    }

    /**
     * @return the search text, trimmed and in lower case
     */
    public String getSearchText() {
        return mSearchText;
    }

    public boolean hasNewSearchText(String newText) {
        return !mSearchText.equals(normalize(newText));
    }

    public void setSearchText(String searchText) {
        mSearchText = normalize(searchText);
    }

    /**
     * After the delay, shows the items that match the search text (see updateDataSet). A newer call
     * cancels a pending one.
     */
    public void filterItems(final List<T> items, long delay) {
        if (mFilterTask != null) mHandler.removeCallbacks(mFilterTask);
        mFilterTask = new Runnable() {
            @Override
            public void run() {
                updateDataSet(items);
            }
        };
        mHandler.postDelayed(mFilterTask, delay);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_SEARCH_TEXT, mSearchText);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mSearchText = savedInstanceState.getString(STATE_SEARCH_TEXT, "");
    }

    /* Endless scroll */

    /**
     * When a row within the threshold of the end is bound, the progress item is appended and the
     * listener asked to load more; the load ends with onLoadMoreComplete. Not while filtering.
     */
    public void setEndlessScrollListener(EndlessScrollListener listener, T progressItem) {
        mEndlessListener = listener;
        mProgressItem = progressItem;
    }

    public void setEndlessScrollThreshold(int threshold) {
        mEndlessThreshold = threshold;
    }

    /**
     * Replaces the progress item with the loaded rows. An empty load tells the listener that there
     * is nothing more, and stops loading until the data is set again.
     */
    public void onLoadMoreComplete(List<T> newItems) {
        int progress = indexOf(mItems, mProgressItem);
        if (progress >= 0) {
            mItems.remove(progress);
            notifyItemRemoved(progress);
        }
        mLoading = false;
        if (newItems.isEmpty()) {
            mNoMoreLoad = true;
            mEndlessListener.noMoreLoad(0);
        } else {
            mEndlessPage++;
            int start = mItems.size();
            mItems.addAll(newItems);
            notifyItemRangeInserted(start, newItems.size());
        }
        notifyUpdate();
    }

    private void loadMoreIfNeeded(int position) {
        if (mEndlessListener == null || mLoading || mNoMoreLoad || hasSearchText()
                || position < mItems.size() - mEndlessThreshold) return;
        mLoading = true;
        // The list can't change while RecyclerView is binding
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int lastPosition = mItems.size() - 1;
                mItems.add(mProgressItem);
                notifyItemInserted(mItems.size() - 1);
                mEndlessListener.onLoadMore(lastPosition, mEndlessPage);
            }
        });
    }

    /* RecyclerView */

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        if (mItemTouchHelper == null) mItemTouchHelper = new ItemTouchHelper(new SwipeCallback());
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        T item = mItems.get(position);
        mTypeItems.put(item.getLayoutRes(), item);
        return item.getLayoutRes();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mTypeItems.get(viewType).createViewHolder(this, LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        mItems.get(position).bindViewHolder(this, holder, position, payloads);
        loadMoreIfNeeded(position);
    }

    /* Helpers */

    private boolean matches(IFlexible item) {
        return !hasSearchText() || item instanceof IFilterable && ((IFilterable) item).filter(mSearchText);
    }

    private List<T> visibleSubItems(T item) {
        List<T> subItems = new ArrayList<>();
        if (item instanceof IExpandable && ((IExpandable) item).isExpanded()) {
            for (Object subItem : ((IExpandable) item).getSubItems()) {
                if (matches((IFlexible) subItem)) subItems.add((T) subItem);
            }
        }
        return subItems;
    }

    private void notifyUpdate() {
        if (mUpdateListener != null) mUpdateListener.onUpdateEmptyView(getMainItemCount());
    }

    /**
     * @return the rows shown, without the progress footer
     */
    private int getMainItemCount() {
        return mItems.size() - (indexOf(mItems, mProgressItem) >= 0 ? 1 : 0);
    }

    private static int indexOf(List<?> list, Object item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == item) return i;
        }
        return -1;
    }

    private static String normalize(String text) {
        return text == null ? "" : text.trim().toLowerCase(Locale.getDefault());
    }

    private class Removed {
        final T item;
        final int position;
        final IExpandable parent;

        Removed(T item, int position, IExpandable parent) {
            this.item = item;
            this.position = position;
            this.parent = parent;
        }
    }

    /**
     * Swipes the front view of swipeable rows over their rear views, and reports the swipe.
     */
    private class SwipeCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            T item = getItem(viewHolder.getAdapterPosition());
            return makeMovementFlags(0, item != null && item.isSwipeable() ? mSwipeFlags : 0);
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return mSwipeEnabled;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            if (mItemSwipeListener != null)
                mItemSwipeListener.onItemSwipe(viewHolder.getAdapterPosition(), direction);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            if (viewHolder instanceof FlexibleViewHolder)
                ((FlexibleViewHolder) viewHolder).mActionState = actionState;
            if (mItemSwipeListener != null)
                mItemSwipeListener.onActionStateChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof FlexibleViewHolder) {
                ((FlexibleViewHolder) viewHolder).mActionState = ItemTouchHelper.ACTION_STATE_IDLE;
                getDefaultUIUtil().clearView(((FlexibleViewHolder) viewHolder).getFrontView());
            } else {
                super.clearView(recyclerView, viewHolder);
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (!(viewHolder instanceof FlexibleViewHolder)) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                return;
            }
            FlexibleViewHolder holder = (FlexibleViewHolder) viewHolder;
            // The rear view on the side the row moves away from shows
            setVisible(holder.getRearLeftView(), dX > 0);
            setVisible(holder.getRearRightView(), dX < 0);
            getDefaultUIUtil().onDraw(c, recyclerView, holder.getFrontView(), dX, dY, actionState, isCurrentlyActive);
        }

        private void setVisible(View view, boolean visible) {
            if (view != null) view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /* Listeners */

    public interface OnUpdateListener {
        /**
         * @param size the number of rows shown, without the progress footer
         */
        void onUpdateEmptyView(int size);
    }

    public interface OnItemClickListener {
        /**
         * @return true if the click changed the selection of the row
         */
        boolean onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    public interface OnActionStateListener {
        /**
         * @param actionState an ItemTouchHelper action state
         */
        void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState);
    }

    public interface OnItemMoveListener extends OnActionStateListener {
        boolean shouldMoveItem(int fromPosition, int toPosition);

        void onItemMove(int fromPosition, int toPosition);
    }

    public interface OnItemSwipeListener extends OnActionStateListener {
        /**
         * @param direction ItemTouchHelper.LEFT or RIGHT
         */
        void onItemSwipe(int position, int direction);
    }

    public interface EndlessScrollListener {
        /**
         * A load brought nothing more.
         */
        void noMoreLoad(int newItemsSize);

        /**
         * @param lastPosition the position of the last row before the progress footer
         * @param currentPage  the number of pages loaded since the data was set
         */
        void onLoadMore(int lastPosition, int currentPage);
    }

}
