/*
 * Runs the on-screen controls of a video screen, hosted either as a tab inside MainActivity or
 * inside FullScreenActivity, around the shared VideoSession singleton. onCreateView inflates the
 * layout and sets the logo and progress spinner from the session's current state. It wires each
 * button to a session call, registers a status listener and starts a once-per-second refresh of
 * the position, length and seek bar. Status events fade the logo, spinner and OSD in and out, and
 * the flag fields record what is on screen so each animation runs only when the state changes.
 * onDestroyView unregisters the listener and stops the refresh loop.
 */
package com.obrovio.e2player.library.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrovio.e2player.library.FullScreenActivity;
import com.obrovio.e2player.library.MainActivity;
import com.obrovio.e2player.library.data.Movie;
import com.obrovio.e2player.library.data.Service;
import com.obrovio.e2player.library.dialogs.DialogBuilder;
import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.player.widget.VideoSession;
import com.obrovio.e2player.library.player.widget.VideoView;

import de.eltalor.gbplayer2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public class VideoFragment extends Fragment {
	
	/**
	 * Root of the inflated layout; every findViewById in this class goes through it, so it must be
	 * set by onCreateView before any other method runs.
	 */
	private View mView = null;
	/**
	 * Static so other classes can reach the player surface through getVideoView(). It is set in
	 * onCreateView and onResume, and cleared in onDestroyView only by the fragment whose view it
	 * holds, so closing full screen leaves the TV tab's view in place.
	 */
	private static VideoView mVideoView = null;
	/**
	 * Shared by the OSD layout and the logo area, so one loaded animation object serves both
	 * views.
	 */
	private Animation mFadeIn;
	private Animation mFadeOut;
	private RelativeLayout mOsdLayout;
	private FrameLayout mLogoAreaLayout;
	private ProgressBar mProgressBar;
	/**
	 * These three flags mirror what the user sees, so the show, hide and status code can skip
	 * animations that would repeat the current state.
	 */
	private boolean mBarVisible = false;
	private boolean mLogoVisible = true;
	private boolean mProgressVisible = false;
	
	/**
	 * Pages are not inflated: both already exist as children in the layout, and instantiateItem
	 * only looks them up by id.
	 */
	class ButtonsPagerAdapter extends PagerAdapter {
		
		@Override
        public Object instantiateItem(View collection, int position) {

			int resId = 0;
            switch (position) {
            
                case 0:
                    resId = R.id.video_page_one;
                    break;
                case 1:
                    resId = R.id.video_page_two;
                    break;
            }
            // The view is returned as the page key, which is why isViewFromObject compares by
            // identity.
            return mView.findViewById(resId);
        }
		
    	@Override
        public int getCount() {
            return 2;
        }

    	@Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }
    }
	
	/**
	 * Same scheme as ButtonsPagerAdapter, applied to the two pages of the events pager.
	 */
	class EventsPagerAdapter extends PagerAdapter {
		
		@Override
        public Object instantiateItem(View collection, int position) {

			int resId = 0;
            switch (position) {
            
                case 0:
                    resId = R.id.video_events_page_one;
                    break;
                case 1:
                    resId = R.id.video_events_page_two;
                    break;
            }
            return mView.findViewById(resId);
        }
		
    	@Override
        public int getCount() {
            return 2;
        }

    	@Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
   
		mView = inflater.inflate(R.layout.video_view, container, false);
        mVideoView = (VideoView) mView.findViewById(R.id.video_view);
        mFadeIn = AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.fade_in);
        mFadeOut = AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.fade_out);
        
        // With fill after, the end alpha of a fade stays applied once it finishes, so a faded-out
        // view remains transparent instead of snapping back.
        mFadeIn.setFillAfter(true);
        mFadeIn.setFillBefore(true);
        mFadeIn.setFillEnabled(true);
        mFadeOut.setFillAfter(true);
        mFadeOut.setFillBefore(true);
        mFadeOut.setFillEnabled(true);
        
        mOsdLayout = (RelativeLayout) mView.findViewById(R.id.video_osd);
        mLogoAreaLayout = (FrameLayout) mView.findViewById(R.id.video_logo_area);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.video_progress_bar);
        mBarVisible = false;
        
	    // The OSD starts hidden and mBarVisible is false, matching the state that showOSD expects
	    // before fading in.
	    mOsdLayout.setVisibility(View.INVISIBLE);
        
	    // Picks the starting logo and spinner state from the session, because the view can be
	    // recreated mid-playback, for example when the full-screen host opens. Playing shows
	    // neither, loading shows only the spinner, and idle shows only the logo.
	    if (VideoSession.getInstance().isPlaying()) {
	    	
        	mProgressBar.setVisibility(View.INVISIBLE);
        	mLogoAreaLayout.setVisibility(View.INVISIBLE);
        	mLogoVisible = false;
        	mProgressVisible = false;
        	
        } else if (VideoSession.getInstance().isLoading()) {
        	
        	mProgressBar.setVisibility(View.VISIBLE);
        	mLogoAreaLayout.setVisibility(View.INVISIBLE);
        	mLogoVisible = false;
        	mProgressVisible = true;
        	
        } else{
        	
        	mProgressBar.setVisibility(View.INVISIBLE);
        	mLogoAreaLayout.setVisibility(View.VISIBLE);
        	mLogoVisible = true;
        	mProgressVisible = false;
        	
        }
	    
        // Either pager may be absent from the inflated layout, so each adapter is attached only
        // when its view exists.
        ViewPager pager = (ViewPager) mView.findViewById(R.id.video_pager);
        if (pager != null){
        	
            ButtonsPagerAdapter adapter = new ButtonsPagerAdapter();
            pager.setAdapter(adapter);
            
        }
        
        ViewPager eventsPager = (ViewPager) mView.findViewById(R.id.video_events_pager);
        if (eventsPager != null){
        	
            EventsPagerAdapter adapter = new EventsPagerAdapter();
            eventsPager.setAdapter(adapter);
            
        }
        
        ImageView fullscreenButton = (ImageView) mView
        		.findViewById(R.id.video_full_screen_button);
        
        fullscreenButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// In the tab, this asks MainActivity to open full screen and hides this OSD; in
				// full screen, finishing the activity returns to the tab. The cast requires that
				// any host other than FullScreenActivity be a MainActivity.
				if (!FullScreenActivity.class.isInstance(getActivity())){

					((MainActivity) getActivity()).showFullScreen();
					hideOSD();
					
				} else {
					
					getActivity().finish();
					
				}
				
			}
			
        });
        
        // In full screen the same button leaves full screen, so it gets the return icon.
        if (FullScreenActivity.class.isInstance(getActivity()))
        	fullscreenButton.setImageResource(R.drawable.icon2_return_from_fullscreen);
        
        ImageView playPauseButton = (ImageView) mView
        		.findViewById(R.id.video_play_pause_button);
        
        playPauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Toggles by the session's current state, then redraws the icon from the new
				// state.
				if (VideoSession.getInstance().isPlaying()) {
					
					VideoSession.getInstance().pause();
					
				} else {
				
					VideoSession.getInstance().start();
					
				}
				updatePlayPauseIcon();
				
			}
			
        });
        
        updatePlayPauseIcon();
        
        ImageView stopButton = (ImageView) mView
        		.findViewById(R.id.video_stop_button);
        
        stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Stopping in full screen also closes that activity, because nothing is left to
				// show there.
				VideoSession.getInstance().stop();
				if (FullScreenActivity.class.isInstance(getActivity()))
					getActivity().finish();
				
			}
			
        });
        
        ImageView aspectButton = (ImageView) mView
        		.findViewById(R.id.video_aspect);
        
        aspectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Steps to the next index in the session's aspect list and wraps at the end; with
				// three entries and current index 2, the index becomes 3, which equals the length,
				// so it resets to 0.
				int aspectRatio = VideoSession.getInstance().getCurrentAspectRatio();
				int [] allAspectRatio = VideoSession.getInstance().getAllAspectRatio();
				aspectRatio++;
				if (aspectRatio >= allAspectRatio.length)
					aspectRatio = 0;
				VideoSession.getInstance().setCurrentAspectRatio(aspectRatio);
				updateAspectIcon();
				
			}
			
        });
        
        updateAspectIcon();
        
        ImageView languageButton = (ImageView) mView
        		.findViewById(R.id.video_language);
        
        languageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				selectLanguage();
				
			}
			
        });
        
        ImageView subtitleButton = (ImageView) mView
        		.findViewById(R.id.video_subtitle);
        
        subtitleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				selectSubtitle();
				
			}
			
        });
        
        // Tapping the video toggles the OSD only in the tab; in full screen no tap listener is
        // set.
        if (!FullScreenActivity.class.isInstance(getActivity())) {

        	mView.setOnClickListener(new View.OnClickListener() {
            	
            	@Override
    			public void onClick(View v) {
    				
    				// The OSD opens only while playing and while hidden; a tap in any other case
    				// hides it, and hideOSD ignores the call when it is already hidden.
    				if (!mBarVisible && VideoSession.getInstance().isPlaying())
    					showOSD();
    				else
    					hideOSD();
    				
    			}
    			
            });
            
        }
        
        final SeekBar videoSeekBar = (SeekBar) mView
        		.findViewById(R.id.video_seek_bar);
        
        // The seek bar is optional in the layout, and the timer loop checks for it the same way.
        if (videoSeekBar != null) {
        	
        	videoSeekBar.setOnSeekBarChangeListener(new 
        			SeekBar.OnSeekBarChangeListener() {
				
				// Holds the last position the user dragged to, so a single seek is sent on release
				// rather than one per progress step.
				private int mCurrentProgress = 0;
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

					// The bar counts the movie's seconds (its max is the length), so progress 300
					// seeks to 300000 ms.
					VideoSession.getInstance().seekTo(mCurrentProgress * 1000);
					
					mCurrentProgress = 0;
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
					mCurrentProgress = 0;
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
					// Only user drags are recorded; the timer's own setProgress calls arrive with
					// fromUser false and do not count as seeks.
					if (fromUser) {
					
						mCurrentProgress = progress;
						
					}
					
				}
			});
        	
        }
        
        TextView stbName = (TextView) mView.findViewById(R.id.video_stb_name);
        
        // The receiver's description is shown only when the session has an address; otherwise the
        // layout's text stays.
        if (VideoSession.getInstance().getAddress() != null)
        	stbName.setText(VideoSession.getInstance().getAddress().getDescription());
        
        // Removed again in onDestroyView, so each created view has exactly one registration.
        VideoSession.getInstance().addStatusChangedEventListener(mEventListenerStatusChanged);
        
        // Sets the enabled or disabled look of both track buttons from the tracks known at
        // creation; updateOSD refreshes them later.
        updateLanguageButton();
        updateSubtitlesButton();
        
        // The flag keeps a second onCreateView from starting a parallel loop while one is still
        // scheduled; onDestroyView clears it.
        if (!mTimerStarted) {
        	
        	mTimerStarted = true;
        	
        	mTimerRunnable.run();
        	
        }
        
        return mView;
        
    }
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
		if (mVideoView == mView.findViewById(R.id.video_view))
			mVideoView = null;
		// The refresh loop ends with the view; the next onCreateView starts it again.
		mTimerHandler.removeCallbacks(mTimerRunnable);
		mTimerStarted = false;
		
		// Unregistering stops status events from posting to a view that no longer exists.
		VideoSession.getInstance().removeStatusChangedEventListener(mEventListenerStatusChanged);
		
	}

	@Override
	public void onResume() {
		
		super.onResume();
		// Back on screen, for example when full screen closes over the TV tab.
		mVideoView = (VideoView) mView.findViewById(R.id.video_view);
		
	}

	public static VideoView getVideoView() {
		return mVideoView;
	}
	
	/**
	 * Maps the value at the session's current aspect index to an icon: 0 shows auto, 4 shows 16:9,
	 * 5 shows 4:3 and 1 shows crop. Any other value leaves the icon as it was.
	 */
	public void updateAspectIcon() {
		
		ImageView aspectButton = (ImageView) mView
        		.findViewById(R.id.video_aspect);
        
    	int aspectRatio = VideoSession.getInstance().getCurrentAspectRatio();
        int [] allAspectRatio = VideoSession.getInstance().getAllAspectRatio();
        int aspectRatioValue = allAspectRatio[aspectRatio];
        if (aspectRatioValue == 0) {
        	
        	aspectButton.setImageResource(R.drawable.icon2_videomode_auto);
        	
        } else if (aspectRatioValue == 4) {
        	
        	aspectButton.setImageResource(R.drawable.icon2_videomode_16_9);
        	
        } else if (aspectRatioValue == 5) {
        	
        	aspectButton.setImageResource(R.drawable.icon2_videomode_4_3);
        	
        } else if (aspectRatioValue == 1) {
        	
        	aspectButton.setImageResource(R.drawable.icon2_videomode_crop);
        	
        }
        
	}
	
	public void updatePlayPauseIcon() {
		
		ImageView playPauseButton = (ImageView) mView
        		.findViewById(R.id.video_play_pause_button);
        
        if (!VideoSession.getInstance().isPlaying()) {
        	
        	playPauseButton.setImageResource(R.drawable.icon2_play);
        	
        } else {
        	
        	playPauseButton.setImageResource(R.drawable.icon2_pause);
        	
        }
        
	}
	
	/**
	 * Audio choice is only offered when there are at least two audio tracks, matching the check in
	 * selectLanguage, so counting stops at two.
	 */
	public void updateLanguageButton() {
		
		 ITrackInfo[] streamsInfos = VideoSession.getInstance().getTrackInfo();
	        
		int audioTracks = 0;
	        
	     // A null track list counts as zero tracks and disables the button.
	     if (streamsInfos != null) {
	        
	        for (int i = 0; i < streamsInfos.length; i++) {
	            
	            if (streamsInfos[i].getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
	            	
	            	audioTracks++;
	                if (audioTracks >= 2)
	                	break;
	            	
	            }
	        	
	        }
	        
	     }
	        
	  ImageView languageButton = (ImageView) mView
	        		.findViewById(R.id.video_language);
	        
		if (audioTracks >= 2) {
		        	
		         languageButton.setImageResource(R.drawable.icon2_language);
		         
		} else {
		        	
		          languageButton.setImageResource(R.drawable.icon2_language_disabled);
		         
		}
	        
	}
	
	/**
	 * Any one subtitle track is enough, because the dialog adds a "Nothing" entry and so always
	 * has two choices; the loop stops at the first match, leaving the count at 0 or 1.
	 */
	public void updateSubtitlesButton() {
		
		ITrackInfo[] streamsInfos = VideoSession.getInstance().getTrackInfo();
		
		int subtitlesTracks = 0;
	        
	  if (streamsInfos != null) {
	        
	        for (int i = 0; i < streamsInfos.length; i++) {
	            
	            if (streamsInfos[i].getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
	            	
	            	subtitlesTracks++;
	                	break;
	            	
	            }
	        	
	         }
	        
	      }
	        
	  ImageView subtitleButton = (ImageView) mView
	        		.findViewById(R.id.video_subtitle);
	        
		if (subtitlesTracks >= 1) {
		        	
		         subtitleButton.setImageResource(R.drawable.icon2_subtitles);
		         
		} else {
		        	
		          subtitleButton.setImageResource(R.drawable.icon2_subtitles_disabled);
		         
		        }
	        
		}
	
	
	/**
	 * Lists the audio tracks by language and lets the user pick one. Each list position is mapped
	 * back to the track's index in the session's full track array, which mixes all track types.
	 */
	public void selectLanguage() {
		
		ITrackInfo[] streamsInfos = VideoSession.getInstance().getTrackInfo();
        
		List<String> audioStreams = new ArrayList<String>();
        SparseIntArray audioStreamsMap = new SparseIntArray();
        int defaultStream = 0;
        
        for (int i = 0; i < streamsInfos.length; i++) {
            
            if (streamsInfos[i].getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
            	
            	String language = streamsInfos[i].getLanguage();
                
            	// A missing language shows as "Unknown" after the capitalisation below.
            	if (language == null)
                	language = "unknown";
	                
            	// Capitalises only the first letter, so "eng" is shown as "Eng".
            	language = language.substring(0, 1).toUpperCase(Locale.getDefault()) + language.substring(1);
                
                audioStreams.add(language);
                // Maps dialog position to track index; for tracks [video, audio, audio], position
                // 0 maps to index 1 and position 1 maps to index 2.
                audioStreamsMap.put(audioStreams.size() - 1, i);
                
                // Preselects the entry of the track the session is playing; if none matches, the
                // first entry is checked.
                if (VideoSession.getInstance().getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) == i)
                		defaultStream = audioStreams.size() - 1;
                
            }
        	
        }
        
        // With fewer than two audio tracks there is nothing to choose, so no dialog opens; the
        // button shows as disabled in that case.
        if (audioStreams.size() >= 2) {
        	
        	@SuppressWarnings("null")
			CharSequence[] cs = audioStreams.toArray(new CharSequence[audioStreams.size()]);

			new DialogBuilder(getActivity()).setSingleChoiceItems(cs, defaultStream, new DialogInterface.OnClickListener() {
                
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// The position is read from the list view's checked item, then the dialog
					// closes before the mapped track index is handed to the session.
					int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
					dialog.cancel();
					VideoSession.getInstance().selectTrack(audioStreamsMap.get(selectedPosition));

				}
				
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					dialog.cancel();

				}
				
			}).show();
        	
        }
        
	}
	
	/**
	 * Works like selectLanguage over subtitle tracks, with an extra first entry for showing no
	 * subtitles.
	 */
	public void selectSubtitle() {
		
		ITrackInfo[] streamsInfos = VideoSession.getInstance().getTrackInfo();
        
		List<String> subtitleStreams = new ArrayList<String>();
        SparseIntArray subtitleStreamsMap = new SparseIntArray();
        SparseArray<String> subtitlePagesMap = new SparseArray<String>();
        
        int defaultStream = 0;
        
        // Position 0 is the "Nothing" entry and maps to -1 instead of a track index, so choosing
        // it passes -1 to selectTrack.
        subtitleStreams.add("Nothing");
        subtitleStreamsMap.put(0, -1);
        subtitlePagesMap.put(0, "");
        
        for (int i = 0; i < streamsInfos.length; i++) {
            
            if (streamsInfos[i].getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
            	
            	String language = streamsInfos[i].getLanguage();
            	
            	if (language == null)
                	language = "unknown";
            		
            	language = language.substring(0, 1).toUpperCase(Locale.getDefault()) + language.substring(1);
                
                subtitleStreams.add(language);
                subtitleStreamsMap.put(subtitleStreams.size() - 1, i);
                subtitlePagesMap.put(subtitleStreams.size() - 1, "");
                
                // When no subtitle track is selected, defaultStream stays 0, so "Nothing" is
                // checked.
                if (VideoSession.getInstance().getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) == i)
            		defaultStream = subtitleStreams.size() - 1;
            	
            }
        	
        }
        
        // Only "Nothing" in the list means no subtitle tracks exist, so no dialog opens.
        if (subtitleStreams.size() >= 2) {
        	
        	@SuppressWarnings("null")
			CharSequence[] cs = subtitleStreams.toArray(new CharSequence[subtitleStreams.size()]);

		 new DialogBuilder(getActivity()).setSingleChoiceItems(cs, defaultStream, new DialogInterface.OnClickListener() {
                
			 	@Override
                public void onClick(DialogInterface dialog, int which) {

			 		int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                    dialog.cancel();
                    VideoSession.getInstance().selectTrack(subtitleStreamsMap.get(selectedPosition));

                }
			 	
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                
               @Override
               public void onClick(DialogInterface dialog, int whichButton) {

                     dialog.cancel();

                }
               
            }).show();
        	
        }
        
	}
	
	/**
	 * Rebuilds the OSD text each time it is shown. The labels are reset to placeholders first, so
	 * nothing from an earlier channel or movie stays behind when there is no data.
	 */
	public void updateOSD() {
		
		TextView videoCurrentEventTimeLabel = (TextView) mView
				.findViewById(R.id.video_current_event_time);
		TextView videoCurrentEventTitleLabel = (TextView) mView
				.findViewById(R.id.video_current_event_title);
		TextView videoNextEventTimeLabel = (TextView) mView
				.findViewById(R.id.video_next_event_time);
		TextView videoNextEventTitleLabel = (TextView) mView
				.findViewById(R.id.video_next_event_title);
		TextView videoTitleLabel = (TextView) mView
				.findViewById(R.id.video_title_label);
		LinearLayout progressLayout = (LinearLayout) mView.findViewById(R.id.video_progress_box);
		LinearLayout eventsLayout = (LinearLayout) mView.findViewById(R.id.video_events_box);
		
		videoTitleLabel.setText("");

		videoCurrentEventTimeLabel.setText("-");
		videoCurrentEventTitleLabel.setText("No info available");
		videoNextEventTimeLabel.setText("-");
		videoNextEventTitleLabel.setText("No info available");
		Movie movie = VideoSession.getInstance().getCurrentMovieItem();
		Service service = VideoSession.getInstance().getCurrentServiceItem();
		// A movie shows the progress box, which the timer fills; a live service shows the now/next
		// events box instead.
		if (movie != null) {
			
			progressLayout.setVisibility(View.VISIBLE);
			eventsLayout.setVisibility(View.INVISIBLE);
			
		} else {
			
			progressLayout.setVisibility(View.INVISIBLE);
			eventsLayout.setVisibility(View.VISIBLE);
			
			if (service != null) {
				
				videoTitleLabel.setText(service.getName());
				// Old events are cleared first, so the first two list entries are the current and
				// next events.
				service.cleanOldEvents();
				List<com.obrovio.e2player.library.data.Event> events = service.getEvents();
				if (events != null && events.size() > 0) {
					
					com.obrovio.e2player.library.data.Event event = events.get(0);
					videoCurrentEventTitleLabel.setText(event.getTitle());
					Calendar calendar = Calendar.getInstance();
					TimeZone timezone = calendar.getTimeZone();
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
					simpleDateFormat.setTimeZone(timezone);
					// Event start and duration are in seconds, and the 1000L makes the millisecond
					// product a long. An event starting at 20:15 local time with a duration of
					// 5400 shows as "20:15 - 21:45" in the device's default time zone.
					videoCurrentEventTimeLabel.setText(simpleDateFormat.format(new Date(event.getStart() * 1000L)) + " - " 
					+ simpleDateFormat.format(new Date((event.getStart() + event.getDuration()) * 1000L)));
					
				}
				
				// The next event is shown only when a second entry exists; otherwise its
				// placeholders remain.
				if (events != null && events.size() > 1) {
					
					com.obrovio.e2player.library.data.Event event = events.get(1);
					videoNextEventTitleLabel.setText(event.getTitle());
					Calendar calendar = Calendar.getInstance();
					TimeZone timezone = calendar.getTimeZone();
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
					simpleDateFormat.setTimeZone(timezone);
					videoNextEventTimeLabel.setText(simpleDateFormat.format(new Date(event.getStart() * 1000L)) + " - " 
							+ simpleDateFormat.format(new Date((event.getStart() + event.getDuration()) * 1000L)));
					
				}
				
			}
			
		}
		
		// Track lists can change after the stream starts, so the track buttons are refreshed each
		// time the OSD opens.
		updateLanguageButton();
		updateSubtitlesButton();
		
	}
	
	/**
	 * The guard stops the fade-out from restarting when the OSD is already hidden.
	 */
	public void hideOSD() {
		
		if (mBarVisible) {
			
			mOsdLayout.startAnimation(mFadeOut);
			mBarVisible = false;
			
		}
		
	}
	
	/**
	 * Content is refreshed before the fade-in, and bringToFront draws the OSD above the video
	 * surface and the logo.
	 */
	public void showOSD() {
		
		if (!mBarVisible) {
			
			updateOSD();
			updateAspectIcon();
			mOsdLayout.bringToFront();
			mOsdLayout.startAnimation(mFadeIn);
			mBarVisible = true;
			
		}
		
	}
	
	/**
	 * Reacts to session state changes, and it is the only place that moves the logo and spinner
	 * after creation.
	 */
	private EventListener mEventListenerStatusChanged = new EventListener() {

		@Override
		public void onEvent(Event event) {
			
			// Posting to the view runs all view changes on the UI thread, whatever thread delivers
			// the event.
			mView.post(new Runnable() {
				
				@Override
				public void run() {
					
					// The OSD applies only during playback, so it closes on pause, stop or
					// loading.
					if (mBarVisible && !VideoSession.getInstance().isPlaying())
	        			hideOSD();
	        		
	        		// The logo fades out once the stream loads or plays and fades back in when
	        		// neither holds. The flag makes sure each fade runs only once per change.
	        		if (mLogoVisible && 
	        				(VideoSession.getInstance().isLoading() 
	        				|| VideoSession.getInstance().isPlaying())) {
	        			
	        			mLogoAreaLayout.startAnimation(mFadeOut);
	        			mLogoVisible = false;
	        			
	        		} else if (!mLogoVisible 
	        				&& !VideoSession.getInstance().isLoading()
	        				&& !VideoSession.getInstance().isPlaying()) {
	        			
	        			mLogoAreaLayout.startAnimation(mFadeIn);
	        			mLogoVisible = true;
	        			
	        		}
	        		
	        		// The spinner is shown on every loading event; it is hidden only when it was
	        		// visible, to skip redundant calls.
	        		if (VideoSession.getInstance().isLoading()) {
	        			
	        			mProgressBar.setVisibility(View.VISIBLE);
	        			mProgressVisible = true;
	        			
	        		} else if (mProgressVisible) {
	        			
	        			mProgressBar.setVisibility(View.INVISIBLE);
	        			mProgressVisible = false;
	        			
	        		}
				}
				
			});
			
		}
		
	};
	
	private boolean mTimerStarted = false;
	
	/**
	 * Created with no looper argument, so its callbacks run on the looper of the thread that
	 * constructs the fragment.
	 */
	private Handler mTimerHandler = new Handler();
    
    /**
     * Refreshes the time labels and seek bar once per second, rescheduling itself at the end of
     * each pass.
     */
    private Runnable mTimerRunnable = new Runnable() {
    	
    	@Override
        public void run() {
    		
            // Stops the one-second loop once no video view is left: returning here skips the
            // postDelayed at the end.
            if (mVideoView == null)
              return;
            
            // Streams with no movie item have no position or length to show, so this tick shows
            // nothing and the loop waits for a movie.
            if (VideoSession.getInstance().getCurrentMovieItem() == null) {
            	mTimerHandler.postDelayed(this, 1000L);
            	return;
            }
            
            // Views are looked up on each tick, so a missing label or seek bar in the layout is
            // simply skipped.
            TextView videoCurrentTime = (TextView) mView.findViewById(R.id.video_current_time);
            TextView videoTotalTime = (TextView) mView.findViewById(R.id.video_total_time);
            SeekBar videoSeekBar = (SeekBar) mView.findViewById(R.id.video_seek_bar);
            
            if (videoCurrentTime != null) {
            	
            	int currentTime = VideoSession.getInstance().getCurrentPosition() / 1000;
            	// Prints minutes and seconds from the position in milliseconds; 125000 ms becomes
            	// 125 s, shown as "02:05". Minutes are not capped at 59, so 3700 s shows as
            	// "61:40".
            	videoCurrentTime.setText(String.format("%02d:%02d", currentTime / 60, currentTime % 60));
            	
            }
            
            if (videoTotalTime != null) {
            	
            	// The length is shown as the movie item's own string, without parsing.
            	videoTotalTime.setText(VideoSession.getInstance().getCurrentMovieItem().getLength());
            	
            }
            
            if (videoSeekBar != null) {
            	
            	String length = VideoSession.getInstance().getCurrentMovieItem().getLength();
            	if (length != null && length.length() > 0) {
            		
            		// Only a "minutes:seconds" length is parsed; any other shape leaves the seek
            		// bar unchanged.
            		String [] tmp = length.split(":");
            		if (tmp.length == 2) {
            			
            			try {
            				
            				int minutes = Integer.parseInt(tmp[0]);
            				int seconds = Integer.parseInt(tmp[1]);
            				// The bar works in seconds: a length of "95:30" sets the max to 95 *
            				// 60 + 30 = 5730, and the position in milliseconds is divided by 1000
            				// to match.
            				videoSeekBar.setMax(minutes * 60 + seconds);
            				videoSeekBar.setProgress(VideoSession.getInstance().getCurrentPosition() / 1000);
            				
            			} catch (NumberFormatException e) {
            				
            				// Do nothing
            				
            			}
            			
            		}
            			
            	}
            	
            }
            
            // Check for updates in a second
            mTimerHandler.postDelayed(this, 1000L);
            
     }
    	
   };
    
}
