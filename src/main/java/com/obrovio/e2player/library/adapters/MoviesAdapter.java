/*
 * Shows the movies of one Location as list rows, each with a title and a detail line of start
 * time, service name and length. The constructor subscribes to the location's "moviesChanged"
 * event. The listener posts notifyDataSetChanged to the main looper, so the list refreshes on the
 * UI thread whichever thread raised the event. Rows, items and count read the location's movie
 * list directly rather than the ArrayAdapter's own storage, and getView and getCount lock on the
 * location.
 */
package com.obrovio.e2player.library.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obrovio.e2player.library.data.Location;
import com.obrovio.e2player.library.data.Movie;
import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;

import de.eltalor.gbplayer2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MoviesAdapter extends ArrayAdapter<Movie> {
	private Context mContext;
	private Location mLocation = null;
    private EventListener mEventListener = new EventListener() {
        public void onEvent(Event event) {
            // A Handler on the context's main looper moves the refresh onto the UI thread, which
            // ListView needs for adapter change notifications.
            new Handler(mContext.getMainLooper()).post( new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    };

	public MoviesAdapter(Context context, Location location) {
		// The layout given here is never used for rows, because getView inflates its own layout.
		super(context, R.layout.service_row_view);
		mContext = context;
		mLocation = location;
        mLocation.addListener("moviesChanged", mEventListener);
	}

    /**
     * The location holds the listener, and with it this adapter, so finalize() alone never runs:
     * the owner calls this when its list goes.
     */
    public void unregisterDataSetObserver() {
        mLocation.removeListener("moviesChanged", mEventListener);
    }

    @Override
    public void finalize() throws Throwable {
        unregisterDataSetObserver();
        super.finalize();
    }
	
	@Override
	public Movie getItem(int position) {
		// Reads the location's list directly, while the ArrayAdapter's internal list stays empty.
		return mLocation.getMovies().get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		synchronized (mLocation) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; convertView is not reused.
			View rowView = inflater.inflate(R.layout.recording_row_view, parent, false);
			Movie item = mLocation.getMovies().get(position);
			TextView title = (TextView) rowView.findViewById(R.id.recording_row_title);
			title.setText(item.getTitle());
			
			Calendar cal = Calendar.getInstance();
	        TimeZone tz = cal.getTimeZone();
	        // "d MMM HH:mm" renders, for example, "5 Mar 20:15" in the device's default time zone,
	        // which is what Calendar.getInstance reports.
	        SimpleDateFormat sdf = new SimpleDateFormat("d MMM HH:mm", Locale.getDefault());
	        sdf.setTimeZone(tz);
	        
			TextView detail = (TextView) rowView.findViewById(R.id.recording_row_detail);
			// getTime is in seconds and is scaled to milliseconds for Date, so 1.5 becomes 1500
			// ms.
			detail.setText(sdf.format(new Date((long)(item.getTime() * 1000.0))) + " - " + item.getServiceName() + " - " + item.getLength());
			return rowView;
		}
	}
	
	@Override
	public int getCount() {
		synchronized (mLocation) {
			// A null movie list counts as zero rows, so ListView requests no views.
			return mLocation.getMovies() == null ? 0 : mLocation.getMovies().size();
		}
	}
}
