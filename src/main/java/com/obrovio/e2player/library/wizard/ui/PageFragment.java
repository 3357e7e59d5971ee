package com.obrovio.e2player.library.wizard.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovio.e2player.library.wizard.model.Page;

import java.util.List;

/**
 * Base of the wizard page fragments: finds its page through the activity's PageFragmentCallbacks
 * and writes what the user enters into the page data.
 */
public abstract class PageFragment extends Fragment {
    private static final String ARG_KEY = "key";

    protected Page mPage;

    protected static <T extends PageFragment> T withKey(T fragment, String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = ((PageFragmentCallbacks) getActivity()).onGetPage(getArguments().getString(ARG_KEY));
    }

    /**
     * Inflates the page layout and shows the page title in its @android:id/title.
     */
    protected View inflatePage(LayoutInflater inflater, ViewGroup container, int layout) {
        View rootView = inflater.inflate(layout, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());
        return rootView;
    }

    /**
     * Shows the stored value of key in the EditText id and stores every edit back under key.
     */
    protected void bindText(View rootView, int id, final String key) {
        EditText editText = (EditText) rootView.findViewById(id);
        editText.setText(mPage.getData().getString(key));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mPage.getData().putString(key, s.toString());
                mPage.notifyDataChanged();
            }
        });
    }

    /**
     * Fills @android:id/list with single-choice rows, checking the row at checked (none when -1).
     */
    protected void bindChoices(View rootView, List<String> rows, int checked,
                               AdapterView.OnItemClickListener listener) {
        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_single_choice, android.R.id.text1, rows));
        if (checked >= 0)
            listView.setItemChecked(checked, true);
        listView.setOnItemClickListener(listener);
    }
}
