/*
 * Lists a "global" entry followed by every stored address, marking the default address with a flag
 * icon. Taps become SettingsListEvent objects of type ITEM_CHECKED, sent through the fragment's
 * EventDispatcher. Each event carries null for the global row and the tapped Address otherwise,
 * and outside code subscribes with addListener. The adapter keeps a snapshot of the address list,
 * so refresh must be called after the database changes for added or removed addresses to appear.
 */
package com.obrovio.e2player.library.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.database.Database;
import com.obrovio.e2player.library.events.EventDispatcher;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.events.SimpleEvent;

import de.eltalor.gbplayer2.R;

import java.util.List;

public class SettingsListFragment extends Fragment {

    private View mView = null;
    private Database mDatabase = null;
    private AddressesAdapter mAdapter = null;
    private EventDispatcher mEventDispatcher = null;

    public SettingsListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.settings_list_view, container, false);
        mDatabase = new Database(getActivity());
        mAdapter = new AddressesAdapter(getActivity(), mDatabase);
        mEventDispatcher = new EventDispatcher();

        ListView listview = (ListView)mView.findViewById(R.id.settings_list_view);
        listview.setAdapter(mAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the global row, and the null address tells listeners that the
                // global settings were chosen.
                if (position == 0) {
                    mEventDispatcher.dispatchEvent(new SettingsListEvent(SettingsListEvent.ITEM_CHECKED, null));
                } else {
                    mEventDispatcher.dispatchEvent(new SettingsListEvent(SettingsListEvent.ITEM_CHECKED,
                            mAdapter.getAddressAtPosition(position)));
                }
            }
        });
        return mView;
    }

    public static class SettingsListEvent extends SimpleEvent {
        public static final String ITEM_CHECKED = "itemChecked";

        private Address mAddress;

        public SettingsListEvent(String type, Address address) {
            super(type);
            mAddress = address;
        }

        public Address getAddress() {
            return mAddress;
        }
    }

    /**
     * The dispatcher is created in onCreateView, so listeners can be added or removed only after
     * the view exists.
     */
    public void addListener(String type, EventListener callback) {
        mEventDispatcher.addListener(type, callback);
    }

    public void removeListener(String type, EventListener callback) {
        mEventDispatcher.removeListener(type, callback);
    }

    public class AddressesAdapter extends ArrayAdapter<Address> {
        private Context mContext = null;
        private Database mDatabase = null;
        private List<Address> mAddresses = null;

        public AddressesAdapter(Context context, Database database) {
            super(context, R.layout.settings_row_flag);
            mContext = context;
            mDatabase = database;
            // The list is read once here and reused until refresh reloads it.
            mAddresses = mDatabase.getAllAddresses();
        }

        @Override
        public int getCount() {
            // One extra row holds the global entry, so two stored addresses give a count of 3.
            return mAddresses.size() + 1; //add global section
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View rowView;
            if (position == 0) {
                rowView = inflater.inflate(R.layout.settings_row_single, parent, false);
                TextView sectionView = (TextView)rowView.findViewById(R.id.title);
                sectionView.setText(R.string.settings_global); //title
            } else {
                // Skips the global row, so list position 1 shows mAddresses.get(0).
                position -= 1;
                rowView = inflater.inflate(R.layout.settings_row_flag, parent, false);
                TextView titleView = (TextView)rowView.findViewById(R.id.title);
                TextView shortcutView = (TextView)rowView.findViewById(R.id.shortcut);
                titleView.setText(mAddresses.get(position).getDescription());
                shortcutView.setText(mAddresses.get(position).getHost());
                ImageView imageView = (ImageView)rowView.findViewById(R.id.flag);
                // The default is fetched again for each row drawn, so the flag reflects the
                // database when that row is built; rows are matched to it by id.
                Address defaultAddr = mDatabase.getDefaultAddress();
                if (defaultAddr.getId() == mAddresses.get(position).getId()){
                    imageView.setVisibility(View.VISIBLE);
                }else{
                    imageView.setVisibility(View.GONE);
                }
            }
            return rowView;
        }

        public Address getAddressAtPosition(int position) {
            // Uses the same one-row shift as getView; position 0 must not be passed, and the click
            // handler handles it separately.
            return mAddresses.get(position - 1); //zero element is section
        }

        public void refresh() {
            mAddresses = mDatabase.getAllAddresses();
            notifyDataSetChanged();
        }
    }

    public void refresh() {
        // The adapter exists only after onCreateView, so a refresh before then does nothing.
        if (mAdapter != null) {
            mAdapter.refresh();
        }
    }
}
