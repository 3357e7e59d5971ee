/*
 * Shows one program-guide entry with its channel, titles, description, start and end time, a
 * progress wheel and a logo, and offers play, record and zap actions for it. onCreateView binds
 * the views, takes the first event, bouquet and service from EPGView's static selection and wires
 * the buttons. updateEpg replaces those three fields later, and both paths fill the views through
 * updateLayout. Play and zap act only while isPlayable says the event is running now. Record
 * builds a Timer from the event, sends it through ConnectionManager, and reports the parsed XML
 * reply in a dialog.
 */
package com.obrovio.e2player.library.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovio.e2player.library.MainActivity;
import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.Event;
import com.obrovio.e2player.library.data.Picons;
import com.obrovio.e2player.library.data.Service;
import com.obrovio.e2player.library.data.Timer;
import com.obrovio.e2player.library.dialogs.DialogBuilder;
import com.obrovio.e2player.library.player.widget.VideoSession;
import com.obrovio.e2player.library.views.AutoResizeTextView;
import com.obrovio.e2player.library.views.EPGView;
import com.obrovio.e2player.library.views.ProgressWheel;

import de.eltalor.gbplayer2.R;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EPGDetailFragment extends Fragment {
    private View mView;
    private AutoResizeTextView mChannel;
    private TextView mTitle;
    private TextView mTitle2;
    private TextView mDescription;
    private TextView mTime;
    private ImageView mPiconView;
    private ProgressWheel mProgressWheel;
    private ImageView mPlayButton;
    private ImageView mRecButton;
    private ImageView mZapButton;
    private ImageView mInfoButton;
    private ImageView mActionsButton;
    private View mActionsContainer;
    private View mInfoContainer;
    /**
     * Platform short animation time in milliseconds, used by both cross-fades.
     */
    private int mShortAnimationDuration;

    /**
     * Each of these three may be null. updateLayout clears the views unless all three are set,
     * while each button checks only the ones it uses.
     */
    private Event mEvent;
    private Bouquet mBouquet;
    private Service mService;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.epg_detail_view, container, false);

        // Channel, second title, picon, the info and actions buttons and the actions container are
        // null-checked later, so layouts may leave them out. The remaining views are used without
        // checks.
        mChannel = (AutoResizeTextView) mView.findViewById(R.id.epg_detail_channel);
        mTitle = (TextView) mView.findViewById(R.id.epg_detail_title);
        mTitle2 = (TextView) mView.findViewById(R.id.epg_detail_title2);
        mDescription = (TextView) mView.findViewById(R.id.epg_detail_description);
        mTime = (TextView) mView.findViewById(R.id.epg_detail_time);
        mPiconView = (ImageView) mView.findViewById(R.id.epg_detail_picon);
        mProgressWheel = (ProgressWheel) mView.findViewById(R.id.epg_detail_progress);
        mPlayButton = (ImageView) mView.findViewById(R.id.epg_detail_play);
        mRecButton = (ImageView) mView.findViewById(R.id.epg_detail_rec);
        mZapButton = (ImageView) mView.findViewById(R.id.epg_detail_zap);
        mInfoButton = (ImageView) mView.findViewById(R.id.epg_detail_info);
        mActionsButton = (ImageView) mView.findViewById(R.id.epg_detail_actions);
        mActionsContainer = mView.findViewById(R.id.epg_detail_actions_container);
        mInfoContainer = mView.findViewById(R.id.epg_detail_info_container);

        // Lets a long description scroll inside its own TextView.
        mDescription.setMovementMethod(new ScrollingMovementMethod());

        // The first selection comes from EPGView's static getters. Any of the three may be null
        // when nothing is selected.
        mEvent = EPGView.getSelectedEvent();
        mBouquet = EPGView.getSelectedBouquet();
        mService = EPGView.getSelectedService();

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play needs bouquet, service and event, and the event must be running now. The
                // cast assumes the host activity is a MainActivity.
                if ((mEvent != null) && (mBouquet != null) && mService != null && isPlayable(mEvent)) {
                    VideoSession.getInstance().play(mBouquet, mService);
                    ((MainActivity) getActivity()).showFullScreen();
                }
            }
        });

        mRecButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Record needs only event and service. It has no running-time check, so future
                // events can be scheduled too.
                if ((mEvent == null) || (mService == null)) {
                    return;
                }

                // Timer times use the same second-based values as the event's start and duration.
                final Timer timer = new Timer();
                timer.setServiceReference(mService.getReference());
                timer.setServiceName(mService.getName());
                timer.setName(mEvent.getTitle());
                timer.setDescription(mEvent.getDescription());
                timer.setDisabled(0);
                timer.setTimeBegin(mEvent.getStart());
                timer.setDuration(mEvent.getDuration());
                // The end is the start plus the duration. For example, a start of 72000 and a
                // duration of 1800 give an end of 73800.
                timer.setTimeEnd(mEvent.getStart() + timer.getDuration());
                timer.setJustPlay(0);
                timer.setAfterEvent(3);
                timer.setRepeated(0);

                // The reply comes later, in the callback, as raw XML text.
                ConnectionManager.getInstance().addTimer(timer, new ConnectionManager.RunnableWithResponse() {
                    @Override
                    public void run(String response) {
                        // success becomes true only if an e2state element holds "true", and
                        // e2statetext supplies the message shown on failure. If parsing stops
                        // early, both keep whatever was read so far, so text may still be empty.
                        XmlPullParser parser = Xml.newPullParser();
                        boolean success = false;
                        String text = "";

                        try {
                            parser.setInput(new StringReader(response));
                            // Moves onto the root element so the loop walks the elements inside
                            // it.
                            parser.nextTag();

                            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                                // Only start tags matter; text, end tags and other events are
                                // skipped.
                                if (parser.getEventType() != XmlPullParser.START_TAG) {
                                    continue;
                                }

                                String name = parser.getName();

                                if (name.equals("e2state")) {
                                    // Lowercasing first means "True" or "TRUE" also count as
                                    // success.
                                    success = parser.nextText().toLowerCase().equals("true");
                                }

                                if (name.equals("e2statetext")) {
                                    text = parser.nextText();
                                }
                            }
                        } catch (XmlPullParserException e) {
                            // Parse errors are only logged; the code still goes on to the result
                            // dialog below.
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The reply may come after the screen has gone, or after another event was
                        // selected: the dialog names the recorded event, and only while attached.
                        if (success) {
                            if (isAdded()) {
                                new DialogBuilder(getActivity())
                                        .setTitle(R.string.timer_edit_success_title)
                                        .setMessage(String.format(getString(R.string.timer_edit_success_message),
                                                timer.getName()))
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            // Empty handler: the OK button only closes the dialog.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .show();
                            }

                            // Refreshes the timer list with no callback. This runs even when the
                            // fragment is detached, because it touches no views.
                            ConnectionManager.getInstance().getTimers(null);
                        } else if (isAdded()) {
                            // Shows the box's own status text, which is empty if e2statetext was
                            // missing or unread.
                            new DialogBuilder(getActivity())
                                    .setTitle(R.string.timer_edit_error_title)
                                    .setMessage(text)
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
        });

        mZapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zap needs event and service and a running event. The bouquet is not used, and no
                // callback is passed.
                if ((mEvent != null) && (mService != null) && isPlayable(mEvent)) {
                    ConnectionManager.getInstance().zap(mService, null);
                }
            }
        });

        // The first fill waits for the first layout pass. The listener removes itself before
        // calling updateLayout, so it runs only once.
        mView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onGlobalLayout() {
                        // Below Jelly Bean only the older removal method name exists; the
                        // annotations silence the deprecation and API-level warnings that the
                        // branch causes.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        updateLayout();
                    }
                });

        if (mActionsContainer != null) {
            // Hiding the actions container first leaves the info side showing when the screen
            // opens.
            mActionsContainer.setVisibility(View.INVISIBLE);
        }

        if (mInfoButton != null) {
            // Tapping info fades the info container in and the actions container out; both
            // containers are used here without null checks.
            mInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set the content view to 0% opacity but visible, so that it is visible
                    // (but fully transparent) during the animation.
                    mInfoContainer.setAlpha(0f);
                    mInfoContainer.setVisibility(View.VISIBLE);

                    // Animate the content view to 100% opacity, and clear any animation
                    // listener set on the view.
                    mInfoContainer.animate()
                            .alpha(1f)
                            .setDuration(mShortAnimationDuration)
                            .setListener(null);

                    // Animate the other container to 0% opacity and make it invisible
                    // once the animation ends.
                    mActionsContainer.animate()
                            .alpha(0f)
                            .setDuration(mShortAnimationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // INVISIBLE rather than GONE keeps the container's layout
                                    // space, so swapping sides does not reflow the screen.
                                    mActionsContainer.setVisibility(View.INVISIBLE);
                                }
                            });
                }
            });
        }

        if (mActionsButton != null) {
            // Mirror of the info handler: fades actions in and info out.
            mActionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set the content view to 0% opacity but visible, so that it is visible
                    // (but fully transparent) during the animation.
                    mActionsContainer.setAlpha(0f);
                    mActionsContainer.setVisibility(View.VISIBLE);

                    // Animate the content view to 100% opacity, and clear any animation
                    // listener set on the view.
                    mActionsContainer.animate()
                            .alpha(1f)
                            .setDuration(mShortAnimationDuration)
                            .setListener(null);

                    // Animate the other container to 0% opacity and make it invisible
                    // once the animation ends.
                    mInfoContainer.animate()
                            .alpha(0f)
                            .setDuration(mShortAnimationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mInfoContainer.setVisibility(View.INVISIBLE);
                                }
                            });
                }
            });
        }

        return mView;
    }

    /**
     * Replaces the shown entry and redraws at once. The views must already exist, so this should
     * only be called after onCreateView.
     */
    public void updateEpg(Bouquet bouquet, Service service, Event event) {
        mEvent = event;
        mService = service;
        mBouquet = bouquet;

        updateLayout();
    }

    /**
     * Times are in seconds since the epoch and the interval is half-open. With a start of 1000 and
     * a duration of 600, the event is playable from 1000 through 1599 but not at 1600.
     */
    private boolean isPlayable(Event event) {
        Long timestamp = System.currentTimeMillis()/1000;

        return timestamp >= event.getStart() && timestamp < (event.getStart() + event.getDuration());
    }

    private void updateLayout() {
        // If any of the three is missing, the texts are cleared and the icons reset to their
        // enabled forms. The picon and progress wheel keep their last state.
        if ((mEvent == null) || (mService == null) || (mBouquet == null)) {
            mPlayButton.setImageResource(R.drawable.icon2_play);
            mZapButton.setImageResource(R.drawable.icon2_zap);
            mRecButton.setImageResource(R.drawable.icon2_rec);

            if (mChannel != null) {
                mChannel.setText("");
            }

            mTitle.setText("");

            if (mTitle2 != null) {
                mTitle2.setText("");
            }

            mDescription.setText("");
            mTime.setText("");
        } else {
            // Times are shown as 24-hour HH:mm in the device's default time zone.
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = calendar.getTimeZone();
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            dateFormat.setTimeZone(tz);

            if (mChannel != null) {
                mChannel.setText(mService.getName());
                mChannel.resizeText();
            }

            mTitle.setText(mEvent.getTitle());

            if (mTitle2 != null) {
                mTitle2.setText(mEvent.getTitle());
            }

            mDescription.setText(mEvent.getDescription());

            if (mPiconView != null) {
                mPiconView.setImageDrawable(Picons.getPicon(getActivity(), mService));
            }

            // Second-based times are multiplied by 1000L to get milliseconds, and the long literal
            // keeps the product in long arithmetic.
            mTime.setText(dateFormat.format(new Date(mEvent.getStart() * 1000L))
                    + " - " + dateFormat.format(new Date((mEvent.getStart()
                    + mEvent.getDuration()) * 1000L)));

            // While the event runs, the wheel shows minutes elapsed and maps elapsed time to 360
            // degrees. With a duration of 3600 and 900 seconds elapsed, the wheel text is 15 and
            // the progress is 360 / 3600 * 900 = 90.
            if (isPlayable(mEvent)) {
                Long timestamp = System.currentTimeMillis()/1000;

                int minutes = (int) ((timestamp - mEvent.getStart()) / 60);
                mProgressWheel.setText(Integer.valueOf(minutes).toString());
                mProgressWheel.setProgress((int) (360f / mEvent.getDuration() * (timestamp - mEvent.getStart())));

                mPlayButton.setImageResource(R.drawable.icon2_play);
                mZapButton.setImageResource(R.drawable.icon2_zap);
            } else {
                // When the event is not running, the wheel is blanked and play and zap show
                // disabled icons.
                mProgressWheel.setText("");
                mProgressWheel.setProgress(0);

                mPlayButton.setImageResource(R.drawable.icon2_play_disabled);
                mZapButton.setImageResource(R.drawable.icon2_zap_disabled);
            }

            // Record keeps its enabled icon in both cases, since its handler does not check the
            // event's time.
            mRecButton.setImageResource(R.drawable.icon2_rec);
        }
    }
}
