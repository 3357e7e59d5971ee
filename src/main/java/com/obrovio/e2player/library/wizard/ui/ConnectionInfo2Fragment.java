/*
 * Binds five edit fields of its layout to ConnectionInfo2Page's keys through bindText. Each field
 * starts from the stored value and writes every change back, notifying the page. It differs from
 * ConnectionInfoFragment only in its layout and the transcoder port field.
 */
package com.obrovio.e2player.library.wizard.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrovio.e2player.library.wizard.model.ConnectionInfo2Page;

import de.eltalor.gbplayer2.R;

/**
 * Edits the addresses and ports of ConnectionInfo2Page, the transcoder port included.
 */
public class ConnectionInfo2Fragment extends PageFragment {

    public static ConnectionInfo2Fragment create(String key) {
        return withKey(new ConnectionInfo2Fragment(), key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflatePage(inflater, container, R.layout.wizard_page_connection_info2);
        bindText(rootView, R.id.wizard_ip_address, ConnectionInfo2Page.IP_ADDRESS_DATA_KEY);
        bindText(rootView, R.id.wizard_dyndns_address, ConnectionInfo2Page.DYNDNS_ADDRESS_DATA_KEY);
        bindText(rootView, R.id.wizard_http_port, ConnectionInfo2Page.HTTP_PORT_DATA_KEY);
        bindText(rootView, R.id.wizard_streaming_port, ConnectionInfo2Page.STREAMING_PORT_DATA_KEY);
        // The transcoder port is stored as the entered text, like the other ports; nothing here
        // checks that it is a number.
        bindText(rootView, R.id.wizard_transcoder_port, ConnectionInfo2Page.TRANSCODER_PORT_DATA_KEY);
        return rootView;
    }
}
