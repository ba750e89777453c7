/*
 * Swipe and drag handling for a RecyclerView where the first row (adapter position 0) is left
 * alone. For every other row, only the holder's foregroundLayer goes to ItemTouchHelper's default
 * UI util, so that layer slides with the finger while the rest of the row stays in place. A
 * finished swipe is passed to the SwipeListener with the holder, the direction and the adapter
 * position. Position 0 is never reported as swiped.
 */
package com.dallavan.weatherapp.callbacks;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.RelativeLayout;

import com.dallavan.weatherapp.adapter.EditLocationAdapter;
import com.dallavan.weatherapp.core.Logger;

public class SwipeTouchCallback extends ItemTouchHelper.SimpleCallback {

    private SwipeListener listener;

    public SwipeTouchCallback(int dragDirs, int swipeDirs, SwipeListener listener) {
        super(dragDirs, swipeDirs);

        this.listener = listener;

    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        Logger.debugValues("onMove1", viewHolder.getAdapterPosition());
        // Returns true for any dragged row except the first, so ItemTouchHelper treats the move as
        // done. Only the dragged holder is checked, not the target, and nothing here reorders the
        // adapter data.
        return viewHolder.getAdapterPosition() != 0;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        Logger.debugValues("actionState1", actionState == ItemTouchHelper.ACTION_STATE_DRAG);
        // ItemTouchHelper passes a null holder when the selection ends and the state returns to
        // idle, so the cast below must be skipped in that case.
        if (viewHolder != null) {
            Logger.debugValues("actionState2", actionState == ItemTouchHelper.ACTION_STATE_DRAG);
            if (viewHolder.getAdapterPosition() != 0) {
                // The cast assumes every holder in this RecyclerView is an
                // EditLocationAdapter.EditViewHolder; any other holder type throws
                // ClassCastException.
                final RelativeLayout foregroundView = ((EditLocationAdapter.EditViewHolder) viewHolder).foregroundLayer;
                getDefaultUIUtil().onSelected(foregroundView);
            }
        }
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (viewHolder.getAdapterPosition() != 0) {
            Logger.debugValues("onChildDrawOver", viewHolder.getAdapterPosition());
            final RelativeLayout foregroundView = ((EditLocationAdapter.EditViewHolder) viewHolder).foregroundLayer;
            // Translates only the foreground layer by dX and dY, so whatever lies under it in the
            // row is revealed as the user swipes.
            getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY,
                    actionState, isCurrentlyActive);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder.getAdapterPosition() != 0) {
            Logger.debugValues("clearView", viewHolder.getAdapterPosition());
            final RelativeLayout foregroundView = ((EditLocationAdapter.EditViewHolder) viewHolder).foregroundLayer;
            // Resets the translation and elevation that the draw callbacks put on the foreground
            // layer, so a recycled row starts out unshifted.
            getDefaultUIUtil().clearView(foregroundView);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (viewHolder.getAdapterPosition() != 0) {
            Logger.debugValues("onChildDraw", viewHolder.getAdapterPosition());
            final RelativeLayout foregroundView = ((EditLocationAdapter.EditViewHolder) viewHolder).foregroundLayer;
            getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY,
                    actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (viewHolder.getAdapterPosition() != 0) {
            Logger.debugValues("onSwiped", viewHolder.getAdapterPosition());
            // The position is read from the holder when the swipe completes; the listener decides
            // what to do with that row.
            listener.onItemSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
        }
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // Only delegates to the superclass, so the result is the same as without the override.
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    public interface SwipeListener {
        void onItemSwiped(RecyclerView.ViewHolder holder, int direction, int adapterPosition);
    }
}
