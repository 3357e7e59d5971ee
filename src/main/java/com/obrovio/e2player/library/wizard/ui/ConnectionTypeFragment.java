/*
 * Turns the page's boolean into a two-row single-choice list: the stored answer preselects a row,
 * and a click writes the answer back and notifies the page. Completion depends only on the key
 * being present, so the first click completes the page.
 */
package com.obrovio.e2player.library.wizard.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.obrovio.e2player.library.wizard.model.ConnectionTypePage;

import de.eltalor.gbplayer2.R;

import java.util.Arrays;

/**
 * Choice between a receiver found on the network (row 0) and one entered by hand (row 1).
 */
public class ConnectionTypeFragment extends PageFragment {

    public static ConnectionTypeFragment create(String key) {
        return withKey(new ConnectionTypeFragment(), key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflatePage(inflater, container, R.layout.wizard_page_list);
        final ConnectionTypePage page = (ConnectionTypePage) mPage;
        // Stays -1, so no row is checked, until the key exists; isAutomatic alone would return
        // false for a missing key and check the manual row.
        int checked = -1;
        if (page.isCompleted())
            checked = page.isAutomatic() ? 0 : 1;
        bindChoices(rootView, Arrays.asList(getString(R.string.wizard_connection_automatic),
                getString(R.string.wizard_connection_manual)), checked,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        page.getData().putBoolean(ConnectionTypePage.AUTOMATIC_DATA_KEY, position == 0);
                        page.notifyDataChanged();
                    }
                });
        return rootView;
    }
}
