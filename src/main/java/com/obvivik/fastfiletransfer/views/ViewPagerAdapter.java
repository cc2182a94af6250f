/*
 * Abstract adapter that supplies pages to a pager view. Subclasses must implement getCount and
 * isViewFromObject, and must override instantiateItem and destroyItem, whose defaults throw
 * UnsupportedOperationException. Each ViewGroup-typed "InGroup" method forwards to its View-typed
 * counterpart, so overriding the View variants covers both; finishItemInGroup forwards to
 * setPrimaryItem. Observer registration is package-private and delegates to a DataSetObservable.
 */
package com.obvivik.fastfiletransfer.views;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base adapter supplying the pages of a pager view.
 * Observers can be registered for changes of the data set.
 */

public abstract class ViewPagerAdapter {
    private final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    /**
     * Returns -1 for every object unless overridden.
     */
    public int getItemPosition(Object object){
        return -1;
    }
    public Object instantiateItem(View container, int position){
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }
    public void startUpdate(View container){

    }
    public void finishUpdate(View container){

    }
    public void setPrimaryItem(View container, int position, Object object){

    }
    public Object instantiateItemInGroup(ViewGroup container, int position){
        return this.instantiateItem(container,position);
    }
    public void startUpdateGroup(ViewGroup container){
        this.startUpdate(container);
    }
    public void finishUpdateGroup(ViewGroup container){
        this.finishUpdate(container);
    }
    /**
     * This forwards to setPrimaryItem, not to finishUpdate, so the item hooks go through
     * setPrimaryItem.
     */
    public void finishItemInGroup(ViewGroup container, int position, Object object){
        this.setPrimaryItem(container,position,object);
    }

    public abstract boolean isViewFromObject(View view, Object object);

    public void destroyItem(View container, int position, Object object){
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }
    public void destroyItemInGroup(ViewGroup container, int position, Object object){
        this.destroyItem(container,position,object);
    }
    /**
     * Package-private, so only classes in this package can register observers.
     */
    void registerDataSetObserver(DataSetObserver observer){
        this.observable.registerObserver(observer);
    }
    void unregisterDataSetObserver(DataSetObserver observer){
        this.observable.unregisterObserver(observer);
    }
    /**
     * Every page defaults to a weight and width of 1.
     */
    public float getPageWeight(int position){
        return 1.f;
    }
    public float getPageWidth(int position){
        return 1.f;
    }
    /**
     * By default there is no state to save, and restoreState ignores whatever it is given.
     */
    public Parcelable saveState(){
        return null;
    }
    public void restoreState(Parcelable state, ClassLoader loader){

    }
}
