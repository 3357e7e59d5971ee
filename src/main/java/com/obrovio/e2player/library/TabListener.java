package com.obrovio.e2player.library;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.obrovio.e2player.library.analytics.Analytics;

/**
 * Shows one support-library fragment per action bar tab. The fragment is found by its tag, so one
 * created earlier is reused rather than duplicated.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {
    private final FragmentActivity mActivity;
    private final String mTag;
    private final Class<T> mClass;
    private Fragment mFragment = null;

    /** Constructor used each time a new tab is created.
      * @param activity  The host Activity, used to instantiate the fragment
      * @param tag  The identifier tag for the fragment
      * @param clz  The fragment's Class, used to instantiate the fragment
      */
    public TabListener(FragmentActivity activity, String tag, Class<T> clz) {
        mActivity = activity;
        mTag = tag;
        mClass = clz;
    }

    /* The following are each of the ActionBar.TabListener callbacks */

    @Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Check if the fragment is already initialized
    	FragmentManager fragManager = mActivity.getSupportFragmentManager();
    	// After activity recreation the fragment manager may already hold a fragment with this
    	// tag. Looking it up prevents adding a second copy.
    	mFragment = fragManager.findFragmentByTag(mTag);
    	
    	// Uses its own support-library transaction; the framework transaction passed in cannot act
    	// on support fragments.
    	android.support.v4.app.FragmentTransaction fragTran = fragManager.beginTransaction();
        
    	if (mFragment == null) {
            // If not, instantiate and add it to the activity
            mFragment = Fragment.instantiate(mActivity, mClass.getName());
            fragTran.add(android.R.id.content, mFragment, mTag);
        } else {
            // If it exists, simply attach it in order to show it
        	fragTran.attach(mFragment);
        }
        
        fragTran.commit();

    	// Only four tabs report a screen; the recordings tab sends nothing.
    	if (mTag.contentEquals("tv"))
    		Analytics.getInstance().sendScreen("TV");
        else if (mTag.contentEquals("epg"))
        	Analytics.getInstance().sendScreen("EPG");
        else if (mTag.contentEquals("timers"))
        	Analytics.getInstance().sendScreen("Timers");
        else if (mTag.contentEquals("remote"))
            Analytics.getInstance().sendScreen("Virtual RCU");

        // MainActivity's menu depends on the selected tab, so it must be rebuilt on every
        // selection.
        mActivity.invalidateOptionsMenu();
    }

    @Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    	android.support.v4.app.FragmentTransaction fragTran = mActivity.getSupportFragmentManager().beginTransaction();
    	
        // mFragment is still null if this tab was never selected, so there is nothing to detach.
        if (mFragment != null) {
            // Detach the fragment, because another one is being attached
        	 fragTran.detach(mFragment);
        }
        
        fragTran.commit();
    }

    @Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // User selected the already selected tab. Usually do nothing.
    }
}
