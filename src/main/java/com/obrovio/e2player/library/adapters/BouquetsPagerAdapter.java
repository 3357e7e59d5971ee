/*
 * Supplies one pager page per bouquet in the shared Bouquets list. Each page is an EPG grid page
 * or a services list page, full or compact, chosen by the type given at construction. Each page is
 * told which bouquet to show by the bouquet's reference string in its fragment arguments. The
 * owner calls registerDataSetObserver to subscribe to "bouquetsChanged" and
 * unregisterDataSetObserver to drop it. Each event calls notifyDataSetChanged, and since
 * getItemPosition returns POSITION_NONE, every page is then rebuilt from the current list.
 */
package com.obrovio.e2player.library.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.fragments.EPGGridFragment;
import com.obrovio.e2player.library.fragments.ServicesListFragment;

public class BouquetsPagerAdapter extends FragmentStatePagerAdapter {
    public static int SERVICES = 0;
    public static int EPG = 1;
    public static int SERVICES_SMALL = 2;

    private Bouquets mBouquets = Bouquets.getInstance();
    /**
     * Expected to be SERVICES, EPG or SERVICES_SMALL; any other value makes getItem return null.
     */
    private int mType = SERVICES;
    private EventListener mEventListener = new EventListener() {
        public void onEvent(Event event) {
            notifyDataSetChanged();
        }
    };

    public BouquetsPagerAdapter(FragmentManager fm, int type) {
        super(fm);
        mType = type;
    }

    public void registerDataSetObserver() {
        mBouquets.addListener("bouquetsChanged", mEventListener);
    }

    public void unregisterDataSetObserver() {
        mBouquets.removeListener("bouquetsChanged", mEventListener);
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment selectedFragment = null;
        Bundle args;
        if (mType == EPG) {
            selectedFragment = new EPGGridFragment();
            args = new Bundle();
            // The modulo maps position into the list: with 5 bouquets, position 7 uses index 2. An
            // empty list makes it throw ArithmeticException, so at least one bouquet must exist
            // here.
            args.putString("bouquetReference", mBouquets.getBouquets().get(position % getCount()).getReference());
            selectedFragment.setArguments(args);
        } else if (mType == SERVICES || mType == SERVICES_SMALL) {
            selectedFragment = new ServicesListFragment();
            args = new Bundle();
            // True only for SERVICES_SMALL, so the services list page uses its compact rows.
            args.putBoolean("bouquetIsCompact", mType == SERVICES_SMALL);
            args.putString("bouquetReference", mBouquets.getBouquets().get(position % getCount()).getReference());
            selectedFragment.setArguments(args);
        }
        return selectedFragment;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every existing page as stale, so after notifyDataSetChanged all
        // pages are recreated against the current bouquet list.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // Takes the same monitor as getPageTitle; Java locks are reentrant, so getPageTitle can
        // call this while already holding it.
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
