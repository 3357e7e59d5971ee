/*
 * Shows the services of one Bouquet as list rows. Section entries become header rows, and other
 * entries become service rows in a full or compact layout. Full rows are highlighted when the
 * service is the one VideoSession is loading or playing. From the service's first remaining event
 * they also show its time range, its title, the elapsed minutes and a progress wheel. The
 * constructor subscribes to the bouquet's "servicesChanged" event, and the listener posts
 * notifyDataSetChanged to the main looper. Rows and count read the bouquet's service list directly
 * under a lock on the bouquet.
 */
package com.obrovio.e2player.library.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.Picons;
import com.obrovio.e2player.library.data.Service;
import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.player.widget.VideoSession;
import com.obrovio.e2player.library.views.ProgressWheel;

import de.eltalor.gbplayer2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ServicesAdapter extends ArrayAdapter<Service> {
	private Context mContext;
	private Bouquet mBouquet = null;
	/**
	 * Selects the compact layout and view ids; compact rows show only a name and a picon.
	 */
	private boolean mIsCompact = false;
    private EventListener mEventListener = new EventListener() {
        public void onEvent(Event event) {
            // Posting through a main-looper Handler moves the refresh onto the UI thread,
            // whichever thread raised the event.
            new Handler(mContext.getMainLooper()).post( new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    };

	public ServicesAdapter(Context context, Bouquet bouquet, boolean compact) {
		super(context, R.layout.service_row_view);
		mContext = context;
		mBouquet = bouquet;
		mIsCompact = compact;
        mBouquet.addListener("servicesChanged", mEventListener);
	}

    /**
     * The bouquet holds the listener, and with it this adapter, so finalize() alone never runs:
     * the owner calls this when its list goes.
     */
    public void unregisterDataSetObserver() {
        mBouquet.removeListener("servicesChanged", mEventListener);
    }

    @Override
    public void finalize() throws Throwable {
        unregisterDataSetObserver();
        super.finalize();
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // All reads of the service list for one row happen while this adapter holds the bouquet's
        // monitor, the same monitor getCount takes.
        synchronized (mBouquet) {
            View rowView;
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Section entries are headers showing only their name, with no picon, highlight or
            // event data.
            if (mBouquet.getServices().get(position).isSection()) {
                rowView = inflater.inflate(R.layout.service_section_view, parent, false);
                TextView label = (TextView) rowView.findViewById(R.id.service_section_title);
                label.setText(mBouquet.getServices().get(position).getName());
            } else {
                // Compact and full layouts use different view ids, so each findViewById below
                // picks the id that matches mIsCompact.
                rowView = inflater.inflate(mIsCompact ? R.layout.service_row_compact_view : R.layout.service_row_view,
                        parent, false);
                Service item = mBouquet.getServices().get(position);
                TextView title = (TextView) rowView.findViewById(mIsCompact ? R.id.service_row_compact_title : R.id.service_row_title);
                title.setText(item.getName());
                ImageView picon = (ImageView) rowView.findViewById(mIsCompact ? R.id.service_row_compact_picon : R.id.service_row_picon);
                picon.setImageDrawable( Picons.getPicon(mContext, item) );
                if (!mIsCompact) {
                    // A row is highlighted only when both this bouquet and this service match the
                    // session's current items and the session is loading or playing; a stopped
                    // session highlights nothing.
                    if (mBouquet.isEqualTo(VideoSession.getInstance().getCurrentBouquetItem()) &&
                            mBouquet.getServices().get(position).isEqualTo(VideoSession.getInstance().getCurrentServiceItem()) &&
                            (VideoSession.getInstance().isLoading() || VideoSession.getInstance().isPlaying()))
                        rowView.setBackgroundResource(R.color.e2player_service_selected);
                    TextView time = (TextView) rowView.findViewById(R.id.service_row_time);
                    ProgressWheel progress = (ProgressWheel) rowView.findViewById(R.id.service_row_progress);
                    // A null event list hides the time view. A non-null list that is empty after
                    // cleaning leaves the views as the layout inflates them.
                    if (item.getEvents() != null) {
                        // cleanOldEvents runs before index 0 is read, so the first remaining event
                        // is treated as the current one.
                        item.cleanOldEvents();
                        if (item.getEvents().size() > 0) {
                            time.setVisibility(View.VISIBLE);
                            com.obrovio.e2player.library.data.Event cur = item.getEvents().get(0);
                            Calendar cal = Calendar.getInstance();
                            TimeZone tz = cal.getTimeZone();
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                            sdf.setTimeZone(tz);
                            TextView detail = (TextView) rowView.findViewById(R.id.service_row_detail);
                            // Start and duration are in seconds; their sum is the end time, and *
                            // 1000L converts to milliseconds, so a 20:00 start with duration 3600
                            // shows "20:00 - 21:00".
                            time.setText(sdf.format(new Date(cur.getStart() * 1000L)) + " - " +
                                    sdf.format(new Date((cur.getStart() + cur.getDuration()) * 1000L)));
                            detail.setText(cur.getTitle());
                            // Elapsed whole minutes for the wheel's label: 930 seconds after the
                            // start gives 15.
                            Long now = System.currentTimeMillis() / 1000;
                            Long minute = now - cur.getStart();
                            minute /= 60;
                            progress.setText(Integer.valueOf(minute.intValue()).toString());
                            // The wheel's progress is in degrees, computed as 360 / duration *
                            // elapsed, so 900 s into a 3600 s event gives 90.
                            progress.setProgress((int) ((360.0f / cur.getDuration()) * (now - cur.getStart())));
                        }
                    } else {
                        time.setVisibility(View.GONE);
                    }
                }
            }
            return rowView;
        }
	}
	
	@Override
	public int getCount() {
		synchronized (mBouquet) {
			// No null check here, so the bouquet's service list must exist whenever the list asks
			// for a count.
			return mBouquet.getServices().size();
		}
	}
}
