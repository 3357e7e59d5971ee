/*
 * Lists the recordings of one location, named by the "location" argument, through a MoviesAdapter.
 * Tapping an entry starts playback of that movie in the shared VideoSession and then asks
 * MainActivity to go full screen.
 */
package com.obrovio.e2player.library.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obrovio.e2player.library.MainActivity;
import com.obrovio.e2player.library.adapters.MoviesAdapter;
import com.obrovio.e2player.library.data.Location;
import com.obrovio.e2player.library.data.Locations;
import com.obrovio.e2player.library.data.Movie;
import com.obrovio.e2player.library.player.widget.VideoSession;

import de.eltalor.gbplayer2.R;

public class RecordingsListFragment extends Fragment {
    private MoviesAdapter mMoviesAdapter = null;
    private View mView = null;
    private ListView mListView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.recordings_list_view, container, false);
        Bundle extras = this.getArguments();
        // Arguments must be set, because getArguments otherwise returns null and this line throws.
        Location location = Locations.getInstance().getLocation(extras.getString("location"));
        // If the location is unknown, the list gets no adapter and no click handler, so it stays
        // empty. Each view gets its own adapter, released in onDestroyView.
        if(location != null) {
            mMoviesAdapter = new MoviesAdapter(getActivity(), location);
            mListView = (ListView)mView.findViewById(R.id.recordings_list_view);
            mListView.setAdapter(mMoviesAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // A null item is ignored. Otherwise playback starts before the activity
                    // switches to full screen, and the cast requires the host activity to be a
                    // MainActivity.
                    Movie m = mMoviesAdapter.getItem(pos);
                    if(m != null) {
                        VideoSession.getInstance().play(m);
                        ((MainActivity)getActivity()).showFullScreen();
                    }
                }
            });
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter exists only when a location was found, so this check keeps an unknown
        // location from failing here.
        if (mMoviesAdapter != null) {
            mMoviesAdapter.unregisterDataSetObserver();
        }
    }
}
