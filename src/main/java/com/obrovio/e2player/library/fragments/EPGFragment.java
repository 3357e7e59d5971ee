/*
 * Hosts the programme guide: a pager with one page per bouquet from BouquetsPagerAdapter in EPG
 * mode, a title indicator above it, and a child EPGDetailFragment in a container that fades in and
 * out. Swiping is turned off. The page changes only when the user taps the indicator's centre
 * title and picks a bouquet from a dialog that lists every bouquet by name. The public methods use
 * fields set in onCreateView, so they need the view to be built first.
 */
package com.obrovio.e2player.library.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.obrovio.e2player.library.adapters.BouquetsPagerAdapter;
import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.dialogs.DialogBuilder;
import com.obrovio.e2player.library.views.EPGView;
import com.obrovio.e2player.library.views.EPGViewPager;
import com.viewpagerindicator.TitlePageIndicator;

import de.eltalor.gbplayer2.R;

import java.util.ArrayList;
import java.util.List;

public class EPGFragment extends Fragment {
    private View mView = null;

    private BouquetsPagerAdapter mAdapter = null;
    private EPGViewPager mPager = null;
    private TitlePageIndicator mIndicator = null;
    private EPGDetailFragment mEPGDetailFragment = null;
    private FrameLayout mEPGDetailLayout = null;
    /**
     * Tracks whether the detail pane is logically shown. showDetailFragment and hideDetailFragment
     * check it so that a repeated call starts no second animation. refreshDetailFragmentBackground
     * redraws only while it is true.
     */
    private boolean mEPGDetailLayoutVisible = false;
    private Animation mFadeIn, mFadeOut = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.epg_view, container, false);
        // Each new view builds and registers a fresh adapter, and onDestroyView unregisters it
        // again.
        mAdapter = new BouquetsPagerAdapter(getChildFragmentManager(), BouquetsPagerAdapter.EPG);
        mAdapter.registerDataSetObserver();
        // When the view is rebuilt, the child fragment manager may still hold the detail fragment
        // in its container. It is looked up first so it can be re-attached rather than added a
        // second time.
        mEPGDetailFragment = (EPGDetailFragment) getChildFragmentManager().findFragmentById(R.id.epg_detail_container);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (mEPGDetailFragment == null) {
            mEPGDetailFragment = new EPGDetailFragment();
            transaction.add(R.id.epg_detail_container, mEPGDetailFragment);
        } else {
            transaction.attach(mEPGDetailFragment);
        }
        transaction.commit();
        mPager = (EPGViewPager) mView.findViewById(R.id.epg_pager);
        mPager.setAdapter(mAdapter);
        // Swiping between bouquets is disabled, so the bouquet dialog below is the only way this
        // code changes the page.
        mPager.setPagingEnabled(false);
        mIndicator = (TitlePageIndicator) mView.findViewById(R.id.epg_indicator);
        mIndicator.setOnCenterItemClickListener(new TitlePageIndicator.OnCenterItemClickListener() {
            @Override
            public void onCenterItemClick(int position) {
                // The tapped row's index is used directly as the pager position, so the order
                // Bouquets returns here has to match the adapter's page order.
                final List<Bouquet> bouquets = Bouquets.getInstance().getBouquets();
                List<String> items = new ArrayList<String>();
                for (Bouquet bouquet : bouquets)
                    items.add(bouquet.getName());

                DialogBuilder dialog = new DialogBuilder(getActivity());
                final ListView listView = new ListView(getActivity());
                // Adds 34 dp of bottom padding, converted to pixels by dp2px.
                listView.setPadding(0, 0, 0, dp2px(34, getActivity()));
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items);
                listView.setAdapter(adapter);
                dialog.setCustomView(listView);

                dialog.setTitle(R.string.services_choose_bouquet);
                dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int whichButton) { }
                });
                // The dialog is created before the row listener is set, so that listener can
                // capture it and dismiss it after switching the page.
                final AlertDialog alertDialog = dialog.create();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        mPager.setCurrentItem(position);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
        mIndicator.setViewPager(mPager);

        mEPGDetailLayout = (FrameLayout) mView.findViewById(R.id.epg_detail_container);
        mFadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        mFadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);

        // With fill enabled before and after, the layout holds the start alpha before the
        // animation runs and the end alpha after it. A faded-out pane therefore stays transparent
        // instead of snapping back.
        mFadeIn.setFillAfter(true);
        mFadeIn.setFillBefore(true);
        mFadeIn.setFillEnabled(true);

        mFadeOut.setFillAfter(true);
        mFadeOut.setFillBefore(true);
        mFadeOut.setFillEnabled(true);

        // The pane starts visible only when EPGView has a selected event, bouquet and service all
        // at once. If any one of them is null, the pane is invisible and the flag is false.
        if(EPGView.getSelectedEvent() == null || EPGView.getSelectedBouquet() == null || EPGView.getSelectedService() == null) {
            mEPGDetailLayout.setVisibility(View.INVISIBLE);
            mEPGDetailLayoutVisible = false;
        } else {
            mEPGDetailLayout.setVisibility(View.VISIBLE);
            mEPGDetailLayoutVisible = true;
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAdapter.unregisterDataSetObserver();
    }

    public EPGDetailFragment getDetailFragment() {
        return mEPGDetailFragment;
    }

    /**
     * Forces the detail container to redraw, but only while the pane counts as shown. The view is
     * looked up again by id, and nothing happens if it is not found.
     */
    public void refreshDetailFragmentBackground() {
        if(mEPGDetailLayoutVisible) {
            View view = mView.findViewById(R.id.epg_detail_container);
            if(view != null)
                view.invalidate();
        }
    }

    /**
     * Only the animation and the flag change here; the View's own visibility setting is left as it
     * is.
     */
    public void showDetailFragment() {
        if(!mEPGDetailLayoutVisible) {
            mEPGDetailLayout.startAnimation(mFadeIn);
            mEPGDetailLayoutVisible = true;
        }
    }

    public void hideDetailFragment() {
        if(mEPGDetailLayoutVisible) {
            mEPGDetailLayout.startAnimation(mFadeOut);
            mEPGDetailLayoutVisible = false;
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 34 dp at density 1.5
     * gives 51 + 0.5 = 51.5, truncated to 51; at density 2.0 it gives 68.5, truncated to 68.
     */
    private int dp2px(int dip, Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) ((dip * scale) + 0.5F);
    }
}
