package com.obvivik.fastfiletransfer.engine;

import android.support.v7.widget.RecyclerView;

/**
 * Forwards list gestures to ItemTouchActions. Reordering is always allowed, and swiping depends on
 * the actions object.
 */
public class ItemTouchCallback extends android.support.v7.widget.a.a_2.a_3 {
    private final ItemTouchActions actions;

    /**
     * Implemented by the list owner, which changes its own data for each gesture.
     */
    public interface ItemTouchActions {
        void removeItem(int position);

        void moveItem(int item1, int item2);

        boolean isSwipeEnabled();
    }

    public ItemTouchCallback(ItemTouchActions actions) {
        this.actions = actions;
    }

    // Drag up and down (3), swipe toward the end (32)
    @Override
    public int a(RecyclerView recyclerView, RecyclerView.v viewHolder) {
        return b(3, 32);
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.v source, RecyclerView.v target) {
        // Both positions come from the view holders at the moment of the move, so moveItem sees
        // the current adapter positions.
        actions.moveItem(source.e(), target.e());
        return true;
    }

    @Override
    public void a(RecyclerView.v viewHolder, int direction) {
        // Only direction 32 removes an item, and every other swipe direction is ignored.
        if (direction == 32) {
            actions.removeItem(viewHolder.e());
        }
    }

    /**
     * Defines whether drag-n-drop reordering is enabled
     *
     * @return true, if a long press should start the drag action
     */
    @Override
    public boolean a() {
        return true;
    }

    /**
     * Defines whether swiping items horizontally to delete is enabled
     *
     * @return true, if the user is allowed to delete items
     */
    @Override
    public boolean b() {
        // Read from actions on every call rather than fixed here, so swipe can be switched on or
        // off at runtime.
        return actions.isSwipeEnabled();
    }
}
