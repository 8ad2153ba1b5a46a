package com.elrilix.evidianauthenticator.flexibleadapter.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elrilix.evidianauthenticator.flexibleadapter.FlexibleAdapter;
import com.elrilix.evidianauthenticator.flexibleadapter.Utils;
import com.elrilix.evidianauthenticator.flexibleadapter.items.IHeader;

/**
 * Draws a divider drawable under every row of a FlexibleAdapter list, and leaves a gap above each
 * header but the first.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;
    private final int mSectionOffset;

    /**
     * @param resId           the divider drawable; it needs an intrinsic height
     * @param sectionOffsetDp the gap above a header, in dp
     */
    public DividerItemDecoration(Context context, int resId, int sectionOffsetDp) {
        mDivider = ContextCompat.getDrawable(context, resId);
        mSectionOffset = Math.round(Utils.dpToPx(context, sectionOffsetDp));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        boolean sectionStart = position > 0 && ((FlexibleAdapter) parent.getAdapter()).getItem(position) instanceof IHeader;
        outRect.set(0, sectionStart ? mSectionOffset : 0, 0, mDivider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom() + Math.round(child.getTranslationY());
            mDivider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
                    top + mDivider.getIntrinsicHeight());
            mDivider.draw(c);
        }
    }

}
