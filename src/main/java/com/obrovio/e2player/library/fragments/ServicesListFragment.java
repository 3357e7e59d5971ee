/*
 * Shows the services of one bouquet, looked up through the "bouquetReference" argument, and acts
 * on taps and long taps. In normal mode a tap plays the service through the shared VideoSession.
 * In compact mode a tap hands the service to the hosting TimerEditActivity instead. A long tap in
 * normal mode opens a dialog to play with or without transcoder, record the current event as a
 * timer, or zap. Rows are redrawn on VideoSession status changes and, outside compact mode, every
 * 30 seconds; onCreateView sets these up and onDestroyView tears them down.
 */
package com.obrovio.e2player.library.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obrovio.e2player.library.MainActivity;
import com.obrovio.e2player.library.TimerEditActivity;
import com.obrovio.e2player.library.adapters.ServicesAdapter;
import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.Service;
import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.database.Database;
import com.obrovio.e2player.library.dialogs.DialogBuilder;
import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.player.widget.VideoSession;

import de.eltalor.gbplayer2.R;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServicesListFragment extends Fragment {
    /**
     * Created only when the bouquet resolves; the click handlers and refresh callbacks all redraw
     * through it.
     */
    private ServicesAdapter mServiceAdapter = null;
    /**
     * Stays null in compact mode or when no bouquet was found, which is why onDestroyView checks
     * it.
     */
    private Timer mTimer = null;
    /**
     * Kept so that callbacks from background threads can post their work back to the view's
     * thread.
     */
    private View mView = null;
    private ListView mListView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = mView = inflater.inflate(R.layout.services_list_view, container, false);
        Bundle arg = getArguments();
        // The fragment must be created with an arguments bundle. A missing "bouquetIsCompact"
        // value counts as false.
        String bouquetReference = arg.getString("bouquetReference");
        final boolean isCompact = arg.getBoolean("bouquetIsCompact", false);
        final Bouquet bouquet = Bouquets.getInstance().getBouquetFromReference(bouquetReference);
        // The list is wired up only when the reference resolves to a bouquet. Otherwise the
        // inflated layout is returned without an adapter or listeners. Each view gets its own
        // adapter and timer, released in onDestroyView.
        if(bouquet != null) {
            mServiceAdapter = new ServicesAdapter(getActivity(), bouquet, isCompact);
            mListView = (ListView)rootView.findViewById(R.id.services_list_view);
            mListView.setAdapter(mServiceAdapter);
            // Registered once per created view and removed again in onDestroyView, so a recreated
            // view does not leave an old listener behind.
            VideoSession.getInstance().addStatusChangedEventListener(mEventListenerStatusChanged);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row position indexes the bouquet's service list directly, which relies
                    // on the adapter showing those services in the same order, one row each.
                    // Section entries ignore taps.
                    Service serviceItem = bouquet.getServices().get(position);

                    if(!serviceItem.isSection()) {
                        // In compact mode the host activity is cast to TimerEditActivity, so this
                        // mode must only be used inside that activity.
                        if(isCompact) {
                            ((TimerEditActivity)getActivity()).selectService(serviceItem);
                        } else {
                            VideoSession.getInstance().play(bouquet, serviceItem);
                            // Full screen is forced only in landscape on small or normal screen
                            // sizes, such as a phone turned sideways. Large and xlarge screens
                            // keep the current layout.
                            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                int s = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                                if (s <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                                    ((MainActivity) getActivity()).showFullScreen();
                                }
                            }
                            // Redraws the rows after playback is started.
                            mServiceAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });

            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The default address decides whether the transcoder option is offered, both
                    // when the list is built and again when a choice is handled.
                    final Database database = new Database(getActivity());
                    final Address address = database.getDefaultAddress();
                    final Service serviceItem = bouquet.getServices().get(position);
                    if(!serviceItem.isSection()) {
                        if(!isCompact) {
                            // Item order is play, optional play with transcoder, record, zap.
                            // Without the transcoder entry, record is at 1 and zap at 2.
                            List<String> items = new ArrayList<>();
                            items.add(getResources().getString(R.string.services_play_without_transcoder));
                            if(address.getTranscoderEnabled()) {
                                items.add(getResources().getString(R.string.services_play_with_transcoder));
                            }
                            items.add(getResources().getString(R.string.services_record));
                            items.add(getResources().getString(R.string.services_zap));

                            DialogBuilder dialogBuilder = new DialogBuilder(getActivity());
                            ListView lv = new ListView(getActivity());
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items);
                            lv.setAdapter(adapter);
                            dialogBuilder.setCustomView(lv);
                            dialogBuilder.setTitle(R.string.services_choose_action);
                            dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            final AlertDialog dialog = dialogBuilder.create();
                            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Positions 0 and 1 both play the service, but position 1
                                    // counts as "play with transcoder" only when that entry was
                                    // added.
                                    if (position == 0 || (position == 1 && address.getTranscoderEnabled())) {
                                        if (position == 0) {
                                            VideoSession.getInstance().play(bouquet, serviceItem, false);
                                        } else {
                                            VideoSession.getInstance().play(bouquet, serviceItem, true);
                                        }
                                        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                            int s = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                                            if (s <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                                                ((MainActivity) getActivity()).showFullScreen();
                                            }
                                        }
                                    }
                                    // Without the transcoder entry the remaining items sit one position higher
                                    if (!address.getTranscoderEnabled()) {
                                        // Traced without the transcoder, record tapped at 1
                                        // becomes 2 and zap at 2 becomes 3. Play at 0 becomes 1,
                                        // which matches neither branch below. With the transcoder,
                                        // positions are left as they are.
                                        position++;
                                    }
                                    if (position == 2) {
                                        com.obrovio.e2player.library.data.Timer newTimer = new com.obrovio.e2player.library.data.Timer();
                                        // Old events are pruned first, so the first remaining
                                        // event is the one recorded. If none remain, no timer is
                                        // sent and the dialog just closes.
                                        serviceItem.cleanOldEvents();
                                        if (serviceItem.getEvents().size() > 0) {
                                            final com.obrovio.e2player.library.data.Event event = serviceItem.getEvents().get(0);

                                            newTimer.setServiceReference(serviceItem.getReference());
                                            newTimer.setServiceName(serviceItem.getName());
                                            newTimer.setName(event.getTitle());
                                            newTimer.setDescription(event.getDescription());
                                            newTimer.setDisabled(0);
                                            newTimer.setTimeBegin(event.getStart());
                                            newTimer.setDuration(event.getDuration());
                                            // The end is the start plus the duration, in the
                                            // event's units. For example, a start of 1000 and a
                                            // duration of 1800 give an end of 2800.
                                            newTimer.setTimeEnd(event.getStart() + newTimer.getDuration());
                                            newTimer.setJustPlay(0);
                                            newTimer.setAfterEvent(3);
                                            newTimer.setRepeated(0);
                                            // The response arrives as XML text, and the callback
                                            // below turns it into a success or error dialog.
                                            ConnectionManager.getInstance().addTimer(newTimer, new ConnectionManager.RunnableWithResponse() {
                                                @Override
                                                public void run(final String response) {
                                                    boolean success = false;
                                                    String stateText = "";
                                                    XmlPullParser parser = Xml.newPullParser();
                                                    try {
                                                        parser.setInput(new StringReader(response));
                                                        // Moves to the root element. The loop then scans
                                                        // every later start tag, wherever it is nested, for
                                                        // e2state and e2statetext.
                                                        parser.nextTag();
                                                        while (parser.next() != XmlPullParser.END_DOCUMENT) {
                                                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                                                continue;
                                                            }
                                                            String name = parser.getName();
                                                            if (name.equals("e2state")) {
                                                                // Success only when the e2state text is "true",
                                                                // ignoring case. Any other text leaves it false.
                                                                success = parser.nextText().toLowerCase().equals("true");
                                                            }
                                                            if (name.equals("e2statetext")) {
                                                                stateText = parser.nextText();
                                                            }
                                                        }
                                                    } catch (XmlPullParserException e) {
                                                        // A parse or read failure leaves success false, so
                                                        // the error dialog shows whatever state text was
                                                        // read, possibly the empty default.
                                                        e.printStackTrace();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (success) {
                                                        new DialogBuilder(getActivity())
                                                            .setTitle(R.string.timer_edit_success_title)
                                                            .setMessage(String.format(getString(R.string.timer_edit_success_message), event.getTitle()))
                                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            })
                                                        .show();
                                                        // Reloads the timer list from the receiver after a
                                                        // timer was added, with no callback.
                                                        ConnectionManager.getInstance().getTimers(null);
                                                    } else {
                                                        new DialogBuilder(getActivity())
                                                            .setTitle(R.string.timer_edit_error_title)
                                                            .setMessage(stateText)
                                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            })
                                                        .show();
                                                    }
                                                }
                                            });
                                        }
                                    } else if (position == 3) {
                                        // Zap (Switch only)
                                        ConnectionManager.getInstance().zap(serviceItem, null);
                                    }
                                    // Closes the action dialog after any choice, including a
                                    // record request that found no event.
                                    dialog.dismiss();
                                }
                            });
                            // Nothing is shown for sections or in compact mode, yet the long tap
                            // is still reported as handled below.
                            dialog.show();
                        }
                    }
                    // Returning true consumes the long click, so the normal item click does not
                    // also fire for the same touch.
                    return true;
                }
            });
            if(!isCompact) {
                // The first refresh runs after 30 seconds and then every 30 seconds.
                // java.util.Timer runs tasks on its own thread, hence the post to the view.
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mView.post(new Runnable() {
                            @Override
                            public void run() {
                                mServiceAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }, 30000, 30000);
            }
        }
        return rootView;
    }

    /**
     * Status events may come from any thread, so the redraw is posted to the view. The listener is
     * only registered when the adapter was created.
     */
    private EventListener mEventListenerStatusChanged = new EventListener() {
        @Override
        public void onEvent(Event event) {
            mView.post(new Runnable() {
                @Override
                public void run() {
                    mServiceAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Called even when the listener was never registered, for example when the bouquet was not
        // found.
        VideoSession.getInstance().removeStatusChangedEventListener(mEventListenerStatusChanged);
        if (mTimer != null) {
            // Cancelling stops further scheduled refreshes, so no task posts to a destroyed view.
            mTimer.cancel();
        }
        if (mServiceAdapter != null) {
            // Skipped when no adapter was created. Otherwise the adapter detaches the observer it
            // registered.
            mServiceAdapter.unregisterDataSetObserver();
        }
    }
}
