/*
 * Supplies one services list page per bouquet in the shared Bouquets list, passing each bouquet's
 * reference as the page argument and its name as the tab title. It listens for "bouquetsChanged"
 * from construction onward, and each event calls notifyDataSetChanged. As a FragmentPagerAdapter
 * with the default getItemPosition, pages already created are kept when the list changes, while
 * count and titles are read again.
 */
package com.obrovio.e2player.library.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.fragments.ServicesListFragment;

/**
 * Subscribes in the constructor. The shared Bouquets instance holds the listener, and with it this
 * adapter, so finalize() alone never runs: the owner calls unregisterDataSetObserver() when done.
 */
public class EPGPagerAdapter extends FragmentPagerAdapter {
	private Bouquets mBouquets = Bouquets.getInstance();
    private EventListener mEventListener = new EventListener() {
        public void onEvent(Event event) {
            notifyDataSetChanged();
        }
    };

    public EPGPagerAdapter(FragmentManager fm) {
        super(fm);
        // Subscribing here means change events arrive from the moment the adapter exists, with no
        // separate register call.
        mBouquets.addListener("bouquetsChanged", mEventListener);
    }

    public void unregisterDataSetObserver() {
        mBouquets.removeListener("bouquetsChanged", mEventListener);
    }

    @Override
    public void finalize() throws Throwable {
        unregisterDataSetObserver();
        super.finalize();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment selectedFragment = null;
        Bundle args;
        // FragmentPagerAdapter calls getItem only for positions whose fragment is not already held
        // by the FragmentManager.
        selectedFragment = new ServicesListFragment();
        args = new Bundle();
        // The modulo wraps position into the list; an empty list makes it throw
        // ArithmeticException.
        args.putString("bouquetReference", mBouquets.getBouquets().get(position % getCount()).getReference());
        selectedFragment.setArguments(args);
        return selectedFragment;
    }

    @Override
    public int getCount() {
        synchronized (mBouquets) {
            return mBouquets.getBouquets().size();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        synchronized (mBouquets) {
            return mBouquets.getBouquets().get(position % getCount()).getName();
        }
    }
}
