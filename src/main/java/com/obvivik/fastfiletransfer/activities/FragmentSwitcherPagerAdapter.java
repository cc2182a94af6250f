package com.obvivik.fastfiletransfer.activities;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/** A {@link PagerAdapter} whose pages are fragments kept in the fragment manager.
 *  Each fragment is found again by a tag built from the container id and the item id. 
 *  No state is saved or restored by this adapter.
 */
public abstract class FragmentSwitcherPagerAdapter extends PagerAdapter
{
	/**
	 * One transaction is reused across add, attach and remove calls until finishUpdate(ViewGroup)
	 * commits it and clears it.
	 */
	private final FragmentManager fragmentManager;
	private FragmentTransaction transaction = null;
	private Fragment currentFragment = null;
	
	/** Return the Fragment associated with a specified position. */
	public abstract Fragment getItem(int position);
	
	/**
	 * Remembered from instantiateItem. getExistingFragment returns null until the first page is
	 * instantiated.
	 */
	private ViewGroup container;

	public FragmentSwitcherPagerAdapter(FragmentManager fm)
	{
		this.fragmentManager = fm;
	}

	/** Return a unique identifier for the item at the given position.
	 * The default implementation returns the given position.
	 * Subclasses should override this method if the positions of items can change. */
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public void startUpdate(ViewGroup container)
	{
	}
	
	public Fragment getExistingFragment(int position)
	{
		if(container == null) return null;
		
		long itemId = getItemId(position);
		String name = makeFragmentName(container.getId(), itemId);
		return fragmentManager.findFragmentByTag(name);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		this.container = container;
		
		if (this.transaction == null)
		{
			this.transaction = this.fragmentManager.beginTransaction();
		}

		// Do we already have this fragment?
		long itemId = this.getItemId(position);
		String name = makeFragmentName(container.getId(), itemId);
		Fragment fragment = this.fragmentManager.findFragmentByTag(name);

		// A fragment already registered under this tag is reused. Otherwise a new one is built and
		// added under the same tag.
		if (fragment != null)
		{
			this.transaction.attach(fragment);
		}
		else
		{
			fragment = getItem(position);
			transaction.add(container.getId(), fragment, makeFragmentName(container.getId(), itemId));
		}

		// Non-primary pages start with both flags false. Only the primary-item override sets them
		// true.
		if (fragment != this.currentFragment)
		{
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
		}

		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		if (this.transaction == null)
		{
			this.transaction = this.fragmentManager.beginTransaction();
		}
		
		transaction.detach((Fragment)object);
	}

	@Override
	public void finishUpdate(ViewGroup container)
	{
		if (this.transaction != null)
		{
			this.transaction.commitAllowingStateLoss();
			this.transaction = null;
			this.fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return ((Fragment)object).getView() == view;
	}

	@Override
	public Parcelable saveState()
	{
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader)
	{
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		Fragment fragment = (Fragment)object;

		if (fragment != this.currentFragment)
		{
			if (this.currentFragment != null)
			{
				this.currentFragment.setMenuVisibility(false);
				this.currentFragment.setUserVisibleHint(false);
			}

			if (fragment != null)
			{
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}

			this.currentFragment = fragment;
		}
	}

	/**
	 * For example, container id 7 and item id 102 give "android:switcher:7:102".
	 */
	private static String makeFragmentName(int viewId, long id)
	{
		return "android:switcher:" + viewId + ":" + id;
	}
}
