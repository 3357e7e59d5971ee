/*
 * create flattens the review items into two parallel string lists in the fragment arguments,
 * because ReviewItem is not a type a Bundle can hold. onCreateView rebuilds one map per row from
 * them, and a SimpleAdapter fills the two text views of each two-line row. The items' page keys
 * are dropped.
 */
package com.obrovio.e2player.library.wizard.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.obrovio.e2player.library.wizard.model.ReviewItem;

import de.eltalor.gbplayer2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Last wizard step: lists the review items of the pages taken, each as title and value.
 */
public class ReviewFragment extends Fragment {
    /**
     * These names serve both as the argument keys and as the map keys the SimpleAdapter reads from
     * each row.
     */
    private static final String ARG_TITLES = "titles";
    private static final String ARG_VALUES = "values";

    public static ReviewFragment create(ArrayList<ReviewItem> items) {
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        for (ReviewItem item : items) {
            titles.add(item.getTitle());
            values.add(item.getDisplayValue());
        }
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_TITLES, titles);
        args.putStringArrayList(ARG_VALUES, values);

        ReviewFragment fragment = new ReviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_page_list, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(R.string.wizard_review);
        ArrayList<String> titles = getArguments().getStringArrayList(ARG_TITLES);
        ArrayList<String> values = getArguments().getStringArrayList(ARG_VALUES);
        List<Map<String, String>> rows = new ArrayList<>();
        // The lists are read by index, so they must be equally long; create always builds them
        // together. An empty item list gives an empty list view.
        for (int i = 0; i < titles.size(); i++) {
            Map<String, String> row = new HashMap<>();
            row.put(ARG_TITLES, titles.get(i));
            row.put(ARG_VALUES, values.get(i));
            rows.add(row);
        }
        ((ListView) rootView.findViewById(android.R.id.list)).setAdapter(new SimpleAdapter(
                getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[] { ARG_TITLES, ARG_VALUES },
                new int[] { android.R.id.text1, android.R.id.text2 }));
        return rootView;
    }
}
