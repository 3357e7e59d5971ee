/*
 * Fills a single-choice list with the SSIDs of the networks saved on the device, preselects the
 * one stored under wifissid, and stores the clicked SSID back, notifying the page.
 */
package com.obrovio.e2player.library.wizard.ui;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.eltalor.gbplayer2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the SSIDs of the configured Wi-Fi networks, as SettingsFragment's Wi-Fi row does.
 */
public class WifiConnectionFragment extends PageFragment {

    public static WifiConnectionFragment create(String key) {
        return withKey(new WifiConnectionFragment(), key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflatePage(inflater, container, R.layout.wizard_page_list);
        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> wifiList = wifiManager.getConfiguredNetworks();
        // Final because the click listener reads the row text by position; the rows follow the
        // order WifiManager returns.
        final List<String> rows = new ArrayList<>();
        // The list is null while Wi-Fi is turned off
        if (wifiList != null) {
            for (WifiConfiguration network : wifiList) {
                // The SSID is reported wrapped in double quotes
                rows.add(network.SSID.replaceAll("^\"|\"$", ""));
            }
        }
        // indexOf gives -1 when no SSID is stored or the stored one is no longer configured, so no
        // row is checked; with duplicate SSIDs only the first matches.
        bindChoices(rootView, rows, rows.indexOf(mPage.getData().getString("wifissid")),
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Stores the unquoted SSID, the same form the rows are matched in.
                        mPage.getData().putString("wifissid", rows.get(position));
                        mPage.notifyDataChanged();
                    }
                });
        return rootView;
    }
}
