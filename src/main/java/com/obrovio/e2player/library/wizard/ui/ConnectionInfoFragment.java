/*
 * Binds the IP address, DynDNS address and both port fields of its layout to ConnectionInfoPage's
 * keys; each field opens with the stored value and stores every edit back as text, notifying the
 * page.
 */
package com.obrovio.e2player.library.wizard.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrovio.e2player.library.wizard.model.ConnectionInfoPage;

import de.eltalor.gbplayer2.R;

/**
 * Edits the addresses and ports of ConnectionInfoPage; empty ports get their defaults in the review.
 */
public class ConnectionInfoFragment extends PageFragment {

    public static ConnectionInfoFragment create(String key) {
        return withKey(new ConnectionInfoFragment(), key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflatePage(inflater, container, R.layout.wizard_page_connection_info);
        bindText(rootView, R.id.wizard_ip_address, ConnectionInfoPage.IP_ADDRESS_DATA_KEY);
        bindText(rootView, R.id.wizard_dyndns_address, ConnectionInfoPage.DYNDNS_ADDRESS_DATA_KEY);
        // Ports stay strings, and an emptied field stores an empty string under its key rather
        // than removing the key.
        bindText(rootView, R.id.wizard_http_port, ConnectionInfoPage.HTTP_PORT_DATA_KEY);
        bindText(rootView, R.id.wizard_streaming_port, ConnectionInfoPage.STREAMING_PORT_DATA_KEY);
        return rootView;
    }
}
