/*
 * Shows the timers held by the Timers singleton as one list, grouped into up to three sections
 * (queued, done, active), each with a header row, and lets the user open a timer for editing or
 * delete it. onCreateView builds the TimersAdapter from the singleton's lists and subscribes to
 * its "timersChanged" event so the adapter re-reads them; onDestroyView drops that subscription.
 * The adapter maps a flat list position to a header or a timer by skipping each non-empty
 * section's header and entries in turn. Deleting asks for confirmation, sends the removal through
 * ConnectionManager, reads e2state and e2statetext from the XML reply, then either reloads timers
 * or shows the error text.
 */
package com.obrovio.e2player.library.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovio.e2player.library.TimerEditActivity;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.Picons;
import com.obrovio.e2player.library.data.Service;
import com.obrovio.e2player.library.data.Timer;
import com.obrovio.e2player.library.data.Timers;
import com.obrovio.e2player.library.dialogs.DialogBuilder;
import com.obrovio.e2player.library.dialogs.DialogProgressBuilder;
import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;

import de.eltalor.gbplayer2.R;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TimersFragment extends Fragment {
    private View mView = null;
    private TimersAdapter mTimersAdapter = null;

    /**
     * Registered only after mTimersAdapter is assigned in onCreateView, so the adapter exists
     * whenever this fires; each event makes the adapter fetch fresh lists.
     */
    private EventListener mEventListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            mTimersAdapter.refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.timers_view, container, false);

        mTimersAdapter = new TimersAdapter(getActivity());
        ListView listview = (ListView) mView.findViewById(R.id.timers_list_view);
        listview.setAdapter(mTimersAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are not timers; returning here also keeps getTimerFromPosition from
                // being called with a header position.
                if (mTimersAdapter.isSection(position)) {
                    return;
                }
                // Turns the list row into the timer's index in the full getTimers() list, found by
                // identity; -1 means the timer was not found there, so nothing opens.
                int translatedPosition = mTimersAdapter.translatePosition(position);
                if (translatedPosition != -1) {
                    openTimerEdit(translatedPosition);
                }
            }
        });

        // Paired with removeListener in onDestroyView; without that, the event would keep
        // refreshing an adapter whose view is gone.
        Timers.getInstance().addListener("timersChanged", mEventListener);

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Timers.getInstance().removeListener("timersChanged", mEventListener);
    }

    /**
     * The value passed as "timer_id" is the index from translatePosition, not an id read from the
     * timer itself.
     */
    private void openTimerEdit(int timerId) {
        Intent intent = new Intent(getActivity(), TimerEditActivity.class);
        intent.putExtra("timer_id", timerId);
        startActivity(intent);
    }

    /**
     * Confirm, then remove: the progress dialog appears while the request runs and is closed from
     * the response callback on either outcome.
     */
    public void deleteTimer(final Timer timer) {
        new DialogBuilder(getActivity())
                .setTitle(R.string.timer_edit_delete_title)
                .setMessage(String.format(this.getString(R.string.timer_edit_delete_message), timer.getName()))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Not cancelable, so the user cannot dismiss it while waiting; it is shown
                        // only after removeTimer has been called.
                        final Dialog progressDialog = new DialogProgressBuilder(getActivity())
                                .setTitle(R.string.timer_edit_delete_title).setMessage(R.string.timer_edit_delete_wait).setCancelable(false).create();
                        ConnectionManager.getInstance().removeTimer(timer, new ConnectionManager.RunnableWithResponse() {
                            @Override
                            public void run(String response) {
                                //parse xml response
                                XmlPullParser parser = Xml.newPullParser();
                                boolean success = false;
                                String errorMessage = "";
                                try {
                                    parser.setInput(new StringReader(response));
                                    // Moves to the root start tag; the loop then visits every
                                    // later element, so e2state and e2statetext are found at any
                                    // depth.
                                    parser.nextTag();
                                    while(parser.next() != XmlPullParser.END_DOCUMENT) {
                                        if(parser.getEventType() == XmlPullParser.START_TAG) {
                                            String name = parser.getName();
                                            if (name.equals("e2state")) {
                                                // Compared case-insensitively with "true"; any other
                                                // text, a missing e2state element or a parse error
                                                // leaves success false.
                                                success = parser.nextText().toLowerCase().equals("true");
                                            }
                                            if (name.equals("e2statetext")) {
                                                // Stays empty when the reply has no e2statetext, so
                                                // the error dialog can then show a blank message.
                                                errorMessage = parser.nextText();
                                            }
                                        }
                                    }
                                } catch (XmlPullParserException e) {
                                    // Parse failures are only logged; control falls through to the
                                    // failure branch with whatever was read so far.
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                if (success) {
                                    // After a successful removal the timer list is fetched again,
                                    // and the progress dialog is dismissed only when that fetch's
                                    // callback runs.
                                    ConnectionManager.getInstance().getTimers(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressDialog.dismiss();
                                                }
                                            });
                                } else {
                                    progressDialog.dismiss();
                                    new DialogBuilder(getActivity())
                                            .setTitle(R.string.timer_edit_error_title)
                                            .setMessage(errorMessage)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            }).show();
                                }
                            }
                        });

                        progressDialog.show();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Overrides getCount and getView and never fills ArrayAdapter's own item storage. Layout
     * example: 2 queued, 0 done, 1 active gives position 0 queued header, 1 and 2 queued timers, 3
     * active header, 4 the active timer, so getCount is 2+2+0+1 = 5.
     */
    public class TimersAdapter extends ArrayAdapter<Timers> {
        private Context mContext = null;
        private Timers mTimers = null;
        private List<Timer> mAllTimers = null;
        private List<Timer> mQueuedTimers = null;
        private List<Timer> mDoneTimers = null;
        private List<Timer> mActiveTimers = null;

        public TimersAdapter(Context context) {
            super(context, R.layout.settings_row_simple);
            mContext = context;

            // The lists are kept as taken here until refresh() replaces them; position mapping
            // relies on all four coming from the same fetch.
            mTimers = Timers.getInstance();
            mAllTimers = mTimers.getTimers();
            mQueuedTimers = mTimers.getQueuedTimers();
            mDoneTimers = mTimers.getDoneTimers();
            mActiveTimers = mTimers.getActiveTimers();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView;

            if (isSection(position)) {
                rowView = inflater.inflate(R.layout.timers_row_section, parent, false);
                TextView sectionTitle = (TextView) rowView.findViewById(R.id.timer_section_title);

                if (isQueuedSection(position)) {
                    sectionTitle.setText(R.string.timer_list_planned);
                } else if (isDoneSection(position)) {
                    sectionTitle.setText(R.string.timer_list_completed);
                } else if (isActiveSection(position)) {
                    sectionTitle.setText(R.string.timer_list_progress);
                }
            } else {
                // Active timers get their own row layout; the same fields are filled below in both
                // cases.
                if (isActiveTimerAtPosition(position)) {
                    rowView = inflater.inflate(R.layout.timers_row_rec, parent, false);
                } else {
                    rowView = inflater.inflate(R.layout.timers_row, parent, false);
                }

                final Timer timer = getTimerFromPosition(position);

                TextView channelTextView = (TextView) rowView.findViewById(R.id.timers_row_channel);
                TextView titleTextView = (TextView) rowView.findViewById(R.id.timers_row_title);
                TextView dateTextView = (TextView) rowView.findViewById(R.id.timers_row_date);
                TextView timeTextView = (TextView) rowView.findViewById(R.id.timers_row_time);

                ImageView picon = (ImageView) rowView.findViewById(R.id.timers_row_picon);
                // A Service carrying only the timer's name and reference is enough for the picon
                // lookup.
                Service dummyService = new Service();
                dummyService.setName(timer.getServiceName());
                dummyService.setReference(timer.getServiceReference());
                picon.setImageDrawable(Picons.getPicon(mContext, dummyService));
                // The channel field is optional in the row layout, hence the null check.
                if (channelTextView != null) {
                    channelTextView.setText(timer.getServiceName());
                }

                titleTextView.setText(timer.getName());

                // Times are formatted in the device's default time zone.
                Calendar calendar = Calendar.getInstance();
                TimeZone tz = calendar.getTimeZone();
                SimpleDateFormat sdfT = new SimpleDateFormat("HH:mm", Locale.getDefault());
                sdfT.setTimeZone(tz);
                SimpleDateFormat sdfD;
                // Normal-size screens get the short month ("d MMM"); other sizes get the full
                // month name ("d MMMM").
                if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    sdfD = new SimpleDateFormat("d MMM", Locale.getDefault());
                } else {
                    sdfD = new SimpleDateFormat("d MMMM", Locale.getDefault());
                }
                sdfD.setTimeZone(tz);

                // If the layout has a separate time field, date and time go to their own views;
                // otherwise the date view shows date, newline, time.
                if (timeTextView != null) {
                    // getTimeBegin is in seconds, so it is scaled to milliseconds; 1500000000
                    // becomes 1500000000000 ms.
                    timeTextView.setText(sdfT.format(new Date((long) (timer.getTimeBegin() * 1000.0))));
                    dateTextView.setText(sdfD.format(new Date((long) (timer.getTimeBegin() * 1000.0))));
                } else {
                    dateTextView.setText(sdfD.format(new Date((long) (timer.getTimeBegin() * 1000.0))) + "\n" + sdfT.format(new Date((long) (timer.getTimeBegin() * 1000.0))));
                }

                View deleteButton = rowView.findViewById(R.id.timers_row_delete);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteTimer(timer);
                    }
                });
            }

            return rowView;
        }

        private boolean isQueuedSection(int position) {
            // The queued header exists only when there are queued timers, and then it is always
            // row 0.
            return position == 0 && mQueuedTimers.size() > 0;
        }

        private boolean isDoneSection(int position) {
            if (mQueuedTimers.size() > 0) {
                // Skips the queued block (header plus entries); with 3 queued timers, position 4
                // becomes 0 and is the done header if done timers exist.
                position -= mQueuedTimers.size() + 1;
            }

            return position == 0 && mDoneTimers.size() > 0;
        }

        private boolean isActiveSection(int position) {
            if (mQueuedTimers.size() > 0) {
                // Skips each non-empty earlier block; with 2 queued and 1 done, position 5 becomes
                // 5-3-2 = 0, the active header.
                position -= mQueuedTimers.size() + 1;
            }

            if (mDoneTimers.size() > 0) {
                position -= mDoneTimers.size() + 1;
            }

            return position == 0 && mActiveTimers.size() > 0;
        }

        public boolean isSection(int position) {
            return isQueuedSection(position) ||
                    isDoneSection(position) ||
                    isActiveSection(position);
        }

        /**
         * Uses identity, not equals, so the result is the index of that exact object in
         * mAllTimers, or -1.
         */
        public int translatePosition(int position) {
            Timer timer = getTimerFromPosition(position);

            int result = 0;

            for (Timer listedTimer : mAllTimers) {
                if (listedTimer == timer) {
                    return result;
                }
                result++;
            }

            return -1;
        }

        /**
         * Same walk as getTimerFromPosition; a header position yields false, since each section
         * check then sees -1 or steps past it.
         */
        private boolean isActiveTimerAtPosition(int position) {
            if (mQueuedTimers.size() > 0) {
                position--;
                if (position < mQueuedTimers.size()) {
                    return false;
                }
                position -= mQueuedTimers.size();
            }

            if (mDoneTimers.size() > 0) {
                position--;
                if (position < mDoneTimers.size()) {
                    return false;
                }
                position -= mDoneTimers.size();
            }

            if (mActiveTimers.size() > 0) {
                position--;
                return position < mActiveTimers.size();
            }

            return false;
        }

        /**
         * Each non-empty section takes one position for its header (the decrement) and then its
         * entries. Example with 2 queued, 1 done, 1 active: position 4 becomes 3, is not below 2,
         * drops to 1, then 0 in done, giving the done timer. Callers must skip header positions
         * first, as a header here reaches get(-1); null is returned only past the end.
         */
        private Timer getTimerFromPosition(int position) {
            if (mQueuedTimers.size() > 0) {
                position--;
                if (position < mQueuedTimers.size()) {
                    return mQueuedTimers.get(position);
                }
                position -= mQueuedTimers.size();
            }

            if (mDoneTimers.size() > 0) {
                position--;
                if (position < mDoneTimers.size()) {
                    return mDoneTimers.get(position);
                }
                position -= mDoneTimers.size();
            }

            if (mActiveTimers.size() > 0) {
                position--;
                if (position < mActiveTimers.size()) {
                    return mActiveTimers.get(position);
                }
            }

            return null;
        }

        @Override
        public int getCount() {
            // One extra row per non-empty section for its header.
            int count = 0;
            if (mQueuedTimers.size() > 0) {
                count++;
            }
            if (mDoneTimers.size() > 0) {
                count++;
            }
            if (mActiveTimers.size() > 0) {
                count++;
            }

            return mQueuedTimers.size() + count + mDoneTimers.size() + mActiveTimers.size();
        }

        /**
         * Fetches all four lists again before notifying, so getCount and the position lookups use
         * the new data on the next redraw.
         */
        public void refresh() {
            mAllTimers = mTimers.getTimers();
            mQueuedTimers = mTimers.getQueuedTimers();
            mDoneTimers = mTimers.getDoneTimers();
            mActiveTimers = mTimers.getActiveTimers();
            notifyDataSetChanged();
        }
    }
}
