package com.obvivik.fastfiletransfer.engine;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Forwards list gestures to ItemTouchActions. Reordering is always allowed, and swiping depends on
 * the actions object.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {
    private final ItemTouchActions actions;

    /**
     * Implemented by the list owner, which changes its own data for each gesture.
     */
    public interface ItemTouchActions {
        void removeItem(int position);

        void moveItem(int fromPosition, int toPosition);

        boolean isSwipeEnabled();
    }

    public ItemTouchCallback(ItemTouchActions actions) {
        this.actions = actions;
    }

    // Drag up and down, swipe toward the end
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Both positions come from the view holders at the moment of the move, so moveItem sees
        // the current adapter positions.
        actions.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Only END removes an item, and every other swipe direction is ignored.
        if (direction == ItemTouchHelper.END) {
            actions.removeItem(viewHolder.getAdapterPosition());
        }
    }

    /**
     * Defines whether drag-n-drop reordering is enabled
     *
     * @return true, if a long press should start the drag action
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    /**
     * Defines whether swiping items horizontally to delete is enabled
     *
     * @return true, if the user is allowed to delete items
     */
    @Override
    public boolean isItemViewSwipeEnabled() {
        // Read from actions on every call rather than fixed here, so swipe can be switched on or
        // off at runtime.
        return actions.isSwipeEnabled();
    }
}
