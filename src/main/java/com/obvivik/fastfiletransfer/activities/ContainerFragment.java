/*
 * Hosts a single child fragment in the R.id.container frame of its own layout, registered in the
 * child fragment manager under the tag "Fragment" so that onCreateView can find it again after
 * recreation. commitFragment adds or replaces that child and clears commitPending, and onAttach
 * calls it when a commit is pending. Visibility hints are passed on to the child.
 */
package com.obvivik.fastfiletransfer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obvivik.fastfiletransfer.R;

/**
 * Container for a child fragment that is looked up again by its tag after recreation.
 */
public class ContainerFragment extends Fragment {
  private Fragment fragment;
  private boolean commitPending = false;
  private FrameLayout container;

  private void commitFragment() {
    FragmentManager fragmentManager = getChildFragmentManager();

    FragmentTransaction transaction = fragmentManager.beginTransaction();

    // Replacing when a fragment already holds the tag keeps one child under "Fragment"; adding
    // again would stack a second one in the same frame.
    if (fragmentManager.findFragmentByTag("Fragment") != null)
      transaction.replace(R.id.container, fragment, "Fragment");
    else transaction.add(R.id.container, fragment, "Fragment");

    transaction.commit();

    commitPending = false;
  }

  public Fragment getFragment() {
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View rootView = inflater.inflate(R.layout.container_fragment, container, false);

    this.container = rootView.findViewById(R.id.container);

    if (savedInstanceState != null) {
      // After recreation, the field points at the instance the child manager restored, so later
      // visibility hints reach it.
      fragment = getChildFragmentManager().findFragmentByTag("Fragment");
    }

    return rootView;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    if (commitPending) {
      commitFragment();
    }
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    // The child may not be known yet when a hint arrives, hence the null check.
    if (fragment != null) fragment.setUserVisibleHint(isVisibleToUser);
  }

}
