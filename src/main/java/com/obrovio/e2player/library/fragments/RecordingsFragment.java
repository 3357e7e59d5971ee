/*
 * Shows recordings as a pager with one page per location from LocationsPagerAdapter, under a title
 * indicator. The selected page is remembered in mCurrentPage so that a rebuilt view reopens on it.
 * The indicator is wired to the pager in a task posted to the pager's message queue, which runs
 * after the view has been returned.
 */
package com.obrovio.e2player.library.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrovio.e2player.library.adapters.LocationsPagerAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import de.eltalor.gbplayer2.R;

public class RecordingsFragment extends Fragment {
    private LocationsPagerAdapter mAdapter = null;
    private ViewPager mPager = null;
    private TitlePageIndicator mIndicator = null;
    private View mView = null;
    /**
     * Lives on the fragment rather than on the view, so it outlives onDestroyView and a new view
     * returns to the last page. It starts at 0.
     */
    private int mCurrentPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.recordings_view, container, false);
        mAdapter = new LocationsPagerAdapter(getChildFragmentManager());
        mAdapter.registerDataSetObserver();

        mPager = (ViewPager) mView.findViewById(R.id.pager);
        mIndicator = (TitlePageIndicator) mView.findViewById(R.id.indicator);

        mPager.setAdapter(mAdapter);
        // Set on the indicator, which passes the pager's changes on once setViewPager below has
        // made it the pager's listener.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrollStateChanged(int state) { }
            @Override public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) { }
            @Override public void onPageSelected(int pos) {
                mCurrentPage = pos;
            }
        });
        // Skips fragments that are being removed; otherwise it sets the adapter again, links the
        // indicator and restores the remembered page. An IllegalStateException from these calls is
        // caught and ignored, leaving the pager as far as it got.
        mPager.post(new Runnable() {
            @Override
            public void run() {
                if(!isRemoving()) {
                    try {
                        mPager.setAdapter(mAdapter);
                        mIndicator.setViewPager(mPager);
                        mPager.setCurrentItem(mCurrentPage);
                    } catch (IllegalStateException e) {}
                }
            }
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the observation started in onCreateView for this view's adapter.
        mAdapter.unregisterDataSetObserver();
    }
}
