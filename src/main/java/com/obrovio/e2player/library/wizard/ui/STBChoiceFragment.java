/*
 * Shows the receiver models of an STBFixedChoicePage as single-choice rows, and on a tap copies
 * the chosen profile's name and stream settings into the page data. The page is taken from mPage,
 * set by PageFragment.onCreate, so this fragment is only created through create().
 */
package com.obrovio.e2player.library.wizard.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.obrovio.e2player.library.data.STB;
import com.obrovio.e2player.library.data.STBs;
import com.obrovio.e2player.library.wizard.model.STBFixedChoicePage;

import de.eltalor.gbplayer2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the receiver models of STBFixedChoicePage; the choices are the names of STBs in list
 * order, so a row position is also a profile index.
 */
public class STBChoiceFragment extends PageFragment {

    public static STBChoiceFragment create(String key) {
        return withKey(new STBChoiceFragment(), key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflatePage(inflater, container, R.layout.wizard_page_list);
        final STBFixedChoicePage page = (STBFixedChoicePage) mPage;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < page.getOptionCount(); i++)
            rows.add(page.getOptionAt(i));
        // The checked row is the option equal to the stored "description"; indexOf gives -1 when
        // nothing matches, and bindChoices then checks no row.
        bindChoices(rootView, rows, rows.indexOf(page.getData().getString("description")),
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A fresh STBs list is built on each tap and indexed by the row position.
                        selectItem(page, new STBs(getActivity()).getList().get(position));
                    }
                });
        return rootView;
    }

    /**
     * Stores the profile as AutomaticConnectionInfoFragment.selectItem does for a found device.
     */
    private void selectItem(STBFixedChoicePage page, STB stb) {
        page.setValue(stb.getName());
        // Flags are stored as "True"/"False" strings; without a transcoder the type is "0".
        if (stb.getTranscoder()) {
            page.getData().putString("transcoderenabled", "True");
            page.getData().putString("transcodertype", Integer.toString(stb.getTranscoderType()));
        } else {
            page.getData().putString("transcoderenabled", "False");
            page.getData().putString("transcodertype", "0");
        }
        // Inverted: a profile without multi-tuner stores "True".
        page.getData().putString("zapbeforestream", stb.getMultiTuner() ? "False" : "True");
        // Called only after every key is written, so listeners see the complete profile.
        page.notifyDataChanged();
    }
}
