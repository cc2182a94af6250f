package com.obvivik.fastfiletransfer.views;

import android.content.Context;
import android.widget.ScrollView;

public class CompatScrollView extends ScrollView{
    public CompatScrollView(Context context) {
        super(context);
    }

    /**
     * Below API 14, canScrollVertically() is not available, so the vertical
     * scroll offset, range and extent are used instead.
     *
     *
     * @param direction negative checks scrolling up, otherwise scrolling down is checked
     * @return true or false, whether scrolling view in a specified direction is possible
     */
    public boolean canScrollInDirection(int direction){
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            return this.canScrollVertically(direction);
        }
        else{
            int scrollY = this.computeVerticalScrollOffset();
            // Range is content height minus visible height, e.g. 1500 - 500 = 1000, so offsets run
            // 0..1000; a range of 0 means neither direction can scroll.
            int scrollYRange = this.computeVerticalScrollRange() - this.computeVerticalScrollExtent();
            boolean result = false;
            if(scrollYRange!=0){
                if(direction<0 && scrollY>0) result = true;
                // Down counts only until one pixel before the end, e.g. with range 1000 an offset
                // of 999 returns false.
                if(direction>=0 && scrollY<scrollYRange-1) result = true;
            }
            return result;
        }

    }
}
