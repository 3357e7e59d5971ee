/*
 * Shows services as a pager with one page per bouquet, from BouquetsPagerAdapter in SERVICES mode,
 * under a title indicator. The page can change by swiping or by tapping the indicator's centre
 * title, which opens a dialog listing every bouquet by name. Both paths store the new index in
 * mCurrentPage. A posted task links the indicator and restores mCurrentPage, so a view rebuilt for
 * the same fragment returns to the last bouquet shown.
 */
package com.obrovio.e2player.library.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obrovio.e2player.library.adapters.BouquetsPagerAdapter;
import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.dialogs.DialogBuilder;
import com.viewpagerindicator.TitlePageIndicator;

import de.eltalor.gbplayer2.R;

import java.util.ArrayList;
import java.util.List;

public class ServicesFragment extends Fragment {
    private View mView = null;

    private BouquetsPagerAdapter mAdapter = null;
    private ViewPager mPager = null;
    private TitlePageIndicator mIndicator = null;
    /**
     * Lives on the fragment rather than the view, so it survives onDestroyView. It starts at 0,
     * the first bouquet.
     */
    private int mCurrentPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.services_view, container, false);
        mAdapter = new BouquetsPagerAdapter(getChildFragmentManager(), BouquetsPagerAdapter.SERVICES);
        mAdapter.registerDataSetObserver();

        mPager = (ViewPager) mView.findViewById(R.id.pager);
        mIndicator = (TitlePageIndicator) mView.findViewById(R.id.indicator);

        mIndicator.setOnCenterItemClickListener(new TitlePageIndicator.OnCenterItemClickListener() {
            @Override
            public void onCenterItemClick(int position) {
                // Row positions are used as page positions, so the bouquet order here must match
                // the adapter's pages.
                final List<Bouquet> bouquets = Bouquets.getInstance().getBouquets();
                List<String> items = new ArrayList<String>();
                for (Bouquet bouquet : bouquets)
                    items.add(bouquet.getName());

                DialogBuilder dialog = new DialogBuilder(getActivity());
                final ListView listView = new ListView(getActivity());
                listView.setPadding(0, 0, 0, dp2px(34, getActivity()));
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items);
                listView.setAdapter(adapter);
                dialog.setCustomView(listView);

                dialog.setTitle(R.string.services_choose_bouquet);
                dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int whichButton) { }
                });
                // Created before the row listener is set, so that listener can capture it and
                // dismiss it after changing the page.
                final AlertDialog alertDialog = dialog.create();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        mCurrentPage = position;
                        mPager.setCurrentItem(mCurrentPage);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });

        mPager.setAdapter(mAdapter);
        // Set on the indicator, which passes the pager's changes on once setViewPager below has
        // made it the pager's listener.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrollStateChanged(int state) {}
            @Override public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) { }

            @Override
            public void onPageSelected(int pos) {
                mCurrentPage = pos;
            }
        });
        // Runs after the view is attached, and only if the fragment is not being removed. It sets
        // the adapter again, links the indicator and reapplies mCurrentPage. An
        // IllegalStateException from these calls is caught and ignored.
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
        // Ends the observation registered in onCreateView for this view's adapter.
        mAdapter.unregisterDataSetObserver();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 34 dp at density 3.0
     * gives 102 + 0.5, truncated to 102 pixels.
     */
    private int dp2px(int dip, Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) ((dip * scale) + 0.5F);
    }
}
