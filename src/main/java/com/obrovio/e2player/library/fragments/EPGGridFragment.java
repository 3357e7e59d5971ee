/*
 * Builds one page of the EPG pager: inflates the grid layout and gives its EPGView the enclosing
 * EPGFragment and the bouquet named by the "bouquetReference" argument.
 */
package com.obrovio.e2player.library.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.views.EPGView;

import de.eltalor.gbplayer2.R;

public class EPGGridFragment extends Fragment {
    private View mView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent fragment must be an EPGFragment; any other parent makes this cast throw a
        // ClassCastException.
        EPGFragment frag = (EPGFragment)getParentFragment();

        mView = inflater.inflate(R.layout.epg_grid_view, container, false);
        EPGView epgView = (EPGView)mView.findViewById(R.id.epg_table);
        epgView.setEPGFragment(frag);
        Bundle extras = this.getArguments();
        // Arguments must be set with a "bouquetReference" string. Without arguments, getArguments
        // returns null and this line throws.
        Bouquet bouquet = Bouquets.getInstance().getBouquetFromReference(extras.getString("bouquetReference"));
        epgView.setBouquet(bouquet);

        return mView;
    }
}
