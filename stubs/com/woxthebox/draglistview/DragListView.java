/*
 * Stand-in for DragListView of the com.woxthebox:draglistview library (Maven Central does not
 * serve it): a list whose rows the user drags to reorder the adapter's own list. The support
 * library's ItemTouchHelper does the dragging. Only the members the project calls.
 */
package com.woxthebox.draglistview;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DragListView extends FrameLayout {

    private final RecyclerView mRecyclerView;
    private final ItemTouchHelper mTouchHelper;
    private DragItemAdapter mAdapter;
    private DragListListenerAdapter mDragListListener;
    /**
     * Starts null, so in this stub the row itself moves until setCustomDragItem is given a
     * DragItem, and passing null later returns to that. The library's DragListView instead always
     * floats a DragItem: it builds a default one at the start and again whenever setCustomDragItem
     * gets null.
     */
    private DragItem mDragItem;
    private boolean mCanDragHorizontally = true;
    private int mDragStartPosition;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTouchHelper = new ItemTouchHelper(new DragCallback());
        mTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setDragListListener(DragListListenerAdapter listener) {
        mDragListListener = listener;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        mRecyclerView.setLayoutManager(layout);
    }

    public void setAdapter(DragItemAdapter adapter, boolean hasFixedItemSize) {
        mAdapter = adapter;
        mAdapter.mTouchHelper = mTouchHelper;
        mRecyclerView.setHasFixedSize(hasFixedItemSize);
        mRecyclerView.setAdapter(adapter);
    }

    public void setCanDragHorizontally(boolean canDragHorizontally) {
        mCanDragHorizontally = canDragHorizontally;
    }

    /** The view that floats under the finger while a row is dragged; null lets the row itself move. */
    public void setCustomDragItem(DragItem dragItem) {
        if (mDragItem != null) {
            removeView(mDragItem.mDragView);
        }
        mDragItem = dragItem;
        if (dragItem != null) {
            dragItem.mDragView.setVisibility(View.GONE);
            addView(dragItem.mDragView);
        }
    }

    public static class DragListListenerAdapter {
        public void onItemDragStarted(int position) {
        }

        public void onItemDragEnded(int fromPosition, int toPosition) {
        }
    }

    private class DragCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int directions = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            if (mCanDragHorizontally) {
                directions |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
            return makeMovementFlags(directions, 0);
        }

        // Drags start from each row's grab handle (DragItemAdapter.ViewHolder).
        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder dragged, RecyclerView.ViewHolder target) {
            mAdapter.changeItemPosition(dragged.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                mDragStartPosition = viewHolder.getAdapterPosition();
                if (mDragItem != null) {
                    mDragItem.start(viewHolder.itemView);
                }
                if (mDragListListener != null) {
                    mDragListListener.onItemDragStarted(mDragStartPosition);
                }
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (mDragItem != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                mDragItem.move(mRecyclerView.getLeft() + viewHolder.itemView.getLeft() + dX, mRecyclerView.getTop() + viewHolder.itemView.getTop() + dY);
            } else {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (mDragItem != null) {
                mDragItem.end(viewHolder.itemView);
            }
            if (mDragListListener != null) {
                mDragListListener.onItemDragEnded(mDragStartPosition, viewHolder.getAdapterPosition());
            }
        }
    }
}
