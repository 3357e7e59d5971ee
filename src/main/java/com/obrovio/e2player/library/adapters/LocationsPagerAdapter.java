/*
 * Supplies one recordings list page per storage location in the shared Locations list. Each page
 * gets its location string as its argument, and the same string serves as the tab title. The owner
 * subscribes with registerDataSetObserver and unsubscribes with unregisterDataSetObserver; each
 * "locationsChanged" event calls notifyDataSetChanged. Because getItemPosition returns
 * POSITION_NONE and saveState returns null, every change rebuilds all pages from the current list
 * with no restored fragment state.
 */
package com.obrovio.e2player.library.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obrovio.e2player.library.data.Locations;
import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.fragments.RecordingsListFragment;

public class LocationsPagerAdapter extends FragmentStatePagerAdapter {
	private Locations mLocations = Locations.getInstance();
    private EventListener mEventListener = new EventListener() {
        public void onEvent(Event event) {
            notifyDataSetChanged();
        }
    };

    public LocationsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void registerDataSetObserver() {
        mLocations.addListener("locationsChanged", mEventListener);
    }

    public void unregisterDataSetObserver() {
        mLocations.removeListener("locationsChanged", mEventListener);
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment selectedFragment = null;
        Bundle args;
        selectedFragment = new RecordingsListFragment();
        args = new Bundle();
        // The modulo wraps position into the list: position 4 with 3 locations gives index 1. An
        // empty list makes it throw ArithmeticException.
        args.putString("location", mLocations.getLocations().get(position % getCount()).getLocation());
        selectedFragment.setArguments(args);
        return selectedFragment;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page after notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        synchronized (mLocations) {
            return mLocations.getLocations().size();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        synchronized (mLocations) {
            // getCount takes the same monitor again inside this block, which Java's reentrant
            // locks allow.
            return mLocations.getLocations().get(position % getCount()).getLocation();
        }
    }
}
