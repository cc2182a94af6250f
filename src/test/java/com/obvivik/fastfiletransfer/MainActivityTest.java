/*
 * Checks the first launch of MainActivity with no purchase and no saved credentials. It expects a
 * toolbar, four pager pages whose tab titles appear in order, page 0 selected, UpgradeFragment at
 * index 2, and the Welcome dialog present.
 */
package com.obvivik.fastfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.obvivik.fastfiletransfer.activities.MainActivity;
import com.obvivik.fastfiletransfer.activities.UpgradeFragment;
import com.obvivik.fastfiletransfer.engine.Edition;
import com.obvivik.fastfiletransfer.engine.IabHelper;
import com.obvivik.fastfiletransfer.service.FFTService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts with its toolbar, tab strip and four pages; a first run asks for credentials. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Without these resets, static state from earlier tests would leak in; billing records, the
     * full-version flag and the service's running flag start clean for each test.
     */
    @Before
    public void unpaid() {
        IabHelper.clearForTest();
        Edition.setFullVersion(false);
        // A service an earlier test class started and left running is not bound here.
        FFTService.running = false;
    }

    @Test
    public void firstRunShowsFourTabsUpgradePageAndWelcomeDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work MainActivity posted during setup, such as fragment transactions, before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.getSupportActionBar());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        PagerSlidingTabStrip tabs = activity.findViewById(R.id.tabs);
        // The tab strip's first child is the LinearLayout holding one TextView per tab, in page
        // order.
        LinearLayout strip = (LinearLayout) tabs.getChildAt(0);
        int[] titles = {R.string.main_tab_instructions, R.string.main_tab_send, R.string.main_tab_receive, R.string.main_tab_files};
        assertEquals(4, strip.getChildCount());
        for (int i = 0; i < 4; i++)
            assertEquals(activity.getString(titles[i]), ((android.widget.TextView) strip.getChildAt(i)).getText().toString());
        assertEquals(0, pager.getCurrentItem());

        // Index 2 holds UpgradeFragment while the full version is off.
        assertTrue(activity.getFragment(2) instanceof UpgradeFragment);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("WelcomeDialog"));
    }
}
