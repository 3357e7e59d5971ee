/*
 * Shows only the DynDNS field and binds it to ConnectionInfoPage's DynDNS key instead of a key of
 * its own, storing the value under that same name in the data of the page it was created for.
 */
package com.obrovio.e2player.library.wizard.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrovio.e2player.library.wizard.model.ConnectionInfoPage;

import de.eltalor.gbplayer2.R;

/**
 * Edits the DynDNS address of DynDNSInfoPage, stored under ConnectionInfoPage's key.
 */
public class DynDNSInfoFragment extends PageFragment {

    public static DynDNSInfoFragment create(String key) {
        return withKey(new DynDNSInfoFragment(), key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflatePage(inflater, container, R.layout.wizard_page_dyndns_info);
        bindText(rootView, R.id.wizard_dyndns_address, ConnectionInfoPage.DYNDNS_ADDRESS_DATA_KEY);
        return rootView;
    }
}
