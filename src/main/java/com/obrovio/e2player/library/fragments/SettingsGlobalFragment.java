/*
 * Builds a four-row global settings screen: a usage heading, an analytics checkbox, a system
 * heading and a row naming the default video player. On creation it asks the package manager which
 * activities can view a video content URI. It shares that list between the fragment and its
 * adapter, so the adapter's label lookup and the picker dialog's indexes refer to the same
 * entries. Tapping row 1 flips the "analytics" preference, and tapping row 3 opens a picker whose
 * choice is stored as "default_player". Both set "need_update" to "1" and call
 * notifyDataSetChanged so the adapter re-reads the database.
 */
package com.obrovio.e2player.library.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovio.e2player.library.database.Database;
import com.obrovio.e2player.library.dialogs.DialogBuilder;

import de.eltalor.gbplayer2.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsGlobalFragment extends Fragment {

    private View mView = null;
    private SettingsAdapter mAdapter = null;
    private Database mDatabase = null;
    private List<ResolveInfo> mPlayerList = null;
    private PackageManager mPackageManager = null;

    public SettingsGlobalFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDatabase = new Database(getActivity());
        mView = inflater.inflate(R.layout.settings_view, container, false);

        // This ACTION_VIEW intent with a video URI ending in "test.ts" is only used as a query and
        // is never started; the activities that resolve it become the player choices.
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri videoUri = Uri.withAppendedPath(MediaStore.Video.Media.INTERNAL_CONTENT_URI, "test.ts");
        i.setData(videoUri);

        mPackageManager = getActivity().getPackageManager();
        // The result can be empty, in which case the picker offers only the embedded entry.
        mPlayerList = mPackageManager.queryIntentActivities(i, 0);
        mAdapter = new SettingsAdapter(getActivity(), mDatabase, mPackageManager, mPlayerList);

        ListView listView = (ListView)mView.findViewById(android.R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the adapter's fixed layout, so positions 0 and 2 are headings
                // and a tap on them does nothing.
                if (position == 1) {
                    // A missing preference counts as "1", the same default the adapter uses for
                    // the checkbox, so the first tap turns analytics off.
                    if (mDatabase.getPreference("analytics", "1").equals("1"))
                        mDatabase.setPreference("analytics", "0");
                    else
                        mDatabase.setPreference("analytics", "1");
                    mDatabase.setPreference("need_update", "1");
                    mAdapter.notifyDataSetChanged();
                }else if (position == 3) {
                    //Change player
                    List<String> nList = new ArrayList<String>();
                    // Entry 0 is always the embedded player, which shifts installed players by
                    // one: dialog index i+1 maps to mPlayerList index i.
                    nList.add(getString(R.string.settings_system_player_embedded));
                    for (int i = 0; i < mPlayerList.size(); ++i) {
                            nList.add(mPlayerList.get(i).loadLabel(mPackageManager).toString());
                    }

                    DialogBuilder dialog = new DialogBuilder(getActivity());
                    ListView listView = new ListView(getActivity());
                    // Bottom padding of 34dp, converted to pixels for the current density.
                    listView.setPadding(0, 0, 0, dp2px(34, getActivity()));

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_list_item_1, nList);
                    listView.setAdapter(adapter);
                    dialog.setCustomView(listView);
                    dialog.setTitle(R.string.settings_system_player);
                    dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    // The dialog is created before the list listener is attached, so the listener
                    // can dismiss it when a player is picked.
                    final AlertDialog alertDialog = dialog.create();
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            alertDialog.dismiss();
                            //Set current player
                            if (position == 0) {
                                // The app's own package name stands for the embedded player; row 3
                                // of the adapter checks for this same string.
                                mDatabase.setPreference("default_player", "com.obrovio.e2player");
                            } else {
                                // Undoes the shift caused by entry 0, so tapping dialog row 2
                                // selects mPlayerList.get(1).
                                position -= 1;
                                ActivityInfo info = mPlayerList.get(position).activityInfo;
                                // Only the package name is stored; the adapter later finds a label
                                // by matching it against each entry's package.
                                mDatabase.setPreference("default_player", info.applicationInfo.packageName);
                            }
                            mDatabase.setPreference("need_update", "1");
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                    alertDialog.show();

                }
            }
        });
        return mView;
    }

    /**
     * Rounds to the nearest pixel: 34dp at density 1.5 gives 34*1.5+0.5 = 51.5, truncated to 51,
     * and at density 2.0 gives 68.5, truncated to 68.
     */
    private int dp2px(int dp, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return  (int) (dp * scale + 0.5f);
    }

    /**
     * Supplies the four fixed rows; it holds no item list and reads current values from the
     * database each time a row is drawn.
     */
    public class SettingsAdapter extends ArrayAdapter<String> {
        private Context mContext = null;
        private Database mDatabase = null;
        private List<ResolveInfo> mPlayerList = null;
        private PackageManager mPackageManager = null;

        public SettingsAdapter(Context context, Database database,
                               PackageManager packageManager, List<ResolveInfo> playerList) {
            super(context, R.layout.settings_row_checkbox);
            mContext = context;
            mDatabase = database;
            mPackageManager = packageManager;
            mPlayerList = playerList;
        }

        @Override
        public int getCount() {
            // The count is fixed because the base ArrayAdapter gets no items; positions 0 to 3
            // must match the click handling in onCreateView.
            return 4;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View rowView = null;
            // Each position has its own layout, so a new row is inflated on every call and
            // convertView is not reused.
            switch (position) {
                case 0:
                    rowView = inflater.inflate(R.layout.settings_category, parent, false);
                    TextView sectionView = (TextView)rowView.findViewById(R.id.title);
                    sectionView.setText(R.string.settings_usage_section); //title
                    break;
                case 1:
                    rowView = inflater.inflate(R.layout.settings_row_checkbox, parent, false);
                    TextView textView = (TextView) rowView.findViewById(R.id.title);
                    CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
                    textView.setText(R.string.settings_statistics);

                    if (mDatabase != null)
                        checkBox.setChecked(mDatabase.getPreference("analytics", "1").equals("1"));
                    break;
                case 2:
                    rowView = inflater.inflate(R.layout.settings_category, parent, false);
                    TextView sectionView1 = (TextView)rowView.findViewById(R.id.title);
                    sectionView1.setText(R.string.settings_system_section); //title
                    break;
                case 3:
                    rowView = inflater.inflate(R.layout.settings_row_simple, parent, false);
                    TextView titleView = (TextView) rowView.findViewById(R.id.title);
                    TextView shortcutView = (TextView) rowView.findViewById(R.id.shortcut);
                    titleView.setText(R.string.settings_system_player);
                    if (mDatabase != null) {
                        String player = mDatabase.getPreference("default_player",
                                "com.obrovio.e2player");
                        if (player.equals("com.obrovio.e2player")) {
                            shortcutView.setText(R.string.settings_system_player_embedded);
                        } else {
                            // Scans every installed player, and if several share the stored
                            // package the last match's label is shown. If none matches, for
                            // example when the stored player is no longer installed, the shortcut
                            // text is left as inflated.
                            for (int i = 0; i < mPlayerList.size(); i++) {
                                ActivityInfo info = mPlayerList.get(i).activityInfo;
                                if (info.applicationInfo.packageName.equals(player)) {
                                    shortcutView.setText(mPlayerList.get(i).loadLabel(mPackageManager).toString());
                                }
                            }
                        }
                    }
                    break;
            }

            return rowView;
        }
    }
}
