/*
 * Runs the app's main screen: five action-bar tabs (TV, EPG, Timers, Recordings, Remote), each
 * wired to a TabListener that shows its fragment when the tab is picked. On the first creation in
 * the process, tracked by the static firstBoot flag, it empties the cached singletons and loads
 * the default Address from the Database. It points ConnectionManager, VideoSession and Picons at
 * that address, optionally checks the device, and then fetches bouquets, and after them timers and
 * locations; with no address it opens the wizard. Later creations, and every resume, check the
 * "need_update" preference, which openChooseSTB and SettingsDetailActivity set to "1", and
 * relaunch from SplashScreenActivity when it is set. A ConnectionManager "statusChanged" listener
 * drives the progress spinner, and the options menu depends on the selected tab and on whether
 * VideoSession is loading or playing.
 */
package com.obrovio.e2player.library;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.DeviceInfo;
import com.obrovio.e2player.library.data.Locations;
import com.obrovio.e2player.library.data.Picons;
import com.obrovio.e2player.library.data.Timers;
import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.database.Database;
import com.obrovio.e2player.library.dialogs.DialogBuilder;
import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.fragments.EPGFragment;
import com.obrovio.e2player.library.fragments.RecordingsFragment;
import com.obrovio.e2player.library.fragments.RemoteFragment;
import com.obrovio.e2player.library.fragments.TVFragment;
import com.obrovio.e2player.library.fragments.TimersFragment;
import com.obrovio.e2player.library.player.widget.VideoSession;
import com.obrovio.e2player.library.rate.AppRate;
import com.obrovio.e2player.library.rate.OnClickButtonListener;

import de.eltalor.gbplayer2.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
	/**
	 * Static, so it is shared by every instance in the process: false means the next onCreate does
	 * the full connection setup, it turns true as soon as that setup starts, and
	 * checkAndRestartIfNeeded sets it back to false before relaunching.
	 */
	private static boolean firstBoot = false;
    /**
     * Bundle key under which onSaveInstanceState stores the selected tab position and onCreate
     * reads it back.
     */
    private static String SELETED_TAB_INDEX = "tabIndex";
    
	private ActionBar.Tab mTVTab = null;
    private ActionBar.Tab mEPGTab = null;
    private ActionBar.Tab mTimersTab = null;
    private ActionBar.Tab mRecordingsTab = null;
    private ActionBar.Tab mRemoteTab = null;
    
    /**
     * Taken from the application in onCreate; decides whether refreshConnectionData asks for
     * device info before connecting.
     */
    private boolean mCheckDevice = true;
    private EventListener mStatusChangedListener = null;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This indeterminate progress feature is what startSpinner and stopSpinner switch on and
        // off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setCustomLogo(false);

		mCheckDevice = E2PlayerApplication.getNeedDeviceValidation();
        
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Each tag string equals the TabListener fragment tag, and onCreateOptionsMenu compares
        // the selected tab's tag with "tv", "timers" and "recordings", so the strings must stay in
        // step.
        mTVTab = actionBar.newTab().setText(R.string.tab_tv).setTag("tv")
            .setTabListener(new TabListener<TVFragment>(
                    this, "tv", TVFragment.class));
        mEPGTab = actionBar.newTab().setText(R.string.tab_epg).setTag("epg")
            .setTabListener(new TabListener<EPGFragment>(
                    this, "epg", EPGFragment.class));
        mTimersTab = actionBar.newTab().setText(R.string.tab_timers).setTag("timers")
            .setTabListener(new TabListener<TimersFragment>(
                    this, "timers", TimersFragment.class));
        mRecordingsTab = actionBar.newTab().setText(R.string.tab_recordings).setTag("recordings")
                .setTabListener(new TabListener<RecordingsFragment>(
                        this, "recordings", RecordingsFragment.class));
        mRemoteTab = actionBar.newTab().setText(R.string.tab_remote).setTag("remote")
                .setTabListener(new TabListener<RemoteFragment>(
                        this, "remote", RemoteFragment.class));

        // The order of addTab sets the positions 0 to 4; the saved tab index and the full-screen
        // check below, which treats index 0 as TV, both rely on this order.
        actionBar.addTab(mTVTab);
        actionBar.addTab(mEPGTab);
        actionBar.addTab(mTimersTab);
        actionBar.addTab(mRecordingsTab);
        actionBar.addTab(mRemoteTab);

        // Restores the tab stored by onSaveInstanceState; for example, a saved index of 2
        // reselects Timers after a rotation.
        if (savedInstanceState != null) {
            int index = savedInstanceState.getInt(SELETED_TAB_INDEX);
        	actionBar.setSelectedNavigationItem(index);
        }
        
        // Only on a first creation or after a relaunch are bouquets, timers, connection state and
        // locations emptied, so data cached for an earlier address is not shown for the new one.
        if (!firstBoot) {
			Bouquets.getInstance().clear();
			Timers.getInstance().clear();
			ConnectionManager.getInstance().clear();
			Locations.getInstance().clear();
		}
        
		// Registered on every creation and unregistered in onDestroy, like the listener, which
		// mirrors the connection's working state in the progress indicator.
		ConnectionManager.getInstance().registerActivity(this);
		ConnectionManager.getInstance().addListener("statusChanged", mStatusChangedListener = new EventListener() {

			@Override
			public void onEvent(Event e) {
				if (ConnectionManager.getInstance().isWorking())
					startSpinner();
				else
					stopSpinner();
			}
			
		});
		
		// The first creation connects; a re-creation, such as after rotation, keeps the loaded
		// data and only checks whether a receiver switch is pending.
		if (!firstBoot) {
			firstBoot = true;
			refreshConnectionData();
        }
		else
			checkAndRestartIfNeeded();
		
		// On a small or normal screen in landscape, with the TV tab selected and a video loading
		// or playing, it goes straight to FullScreenActivity, so turning the device during
		// playback continues in full screen.
		if (isSmallScreen() && actionBar.getSelectedNavigationIndex() == 0 &&
				getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
				(VideoSession.getInstance().isLoading() || VideoSession.getInstance().isPlaying()))
			showFullScreen();
    }
	
	private boolean isSmallScreen() {
		// Masks screenLayout down to its size bits; SMALL and NORMAL both count as small here,
		// while LARGE and XLARGE do not.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL ||
				(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the menu so the full-screen action matches the current VideoSession state after
		// returning from another screen.
		invalidateOptionsMenu();
		checkAndRestartIfNeeded();
	}
	
	/**
	 * When "need_update" is "1", it first stores "0" so the relaunch does not loop. It then
	 * finishes, clears firstBoot so the next MainActivity runs the full setup, and starts
	 * SplashScreenActivity with NEW_TASK and CLEAR_TASK, which drops the existing back stack.
	 */
	private void checkAndRestartIfNeeded() {
		Database db = new Database(this);
		if (db.getPreference("need_update", "0").equals("1")) {
			db.setPreference("need_update", "0");
			Intent intent = new Intent(this, SplashScreenActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			finish();
			firstBoot = false;
			startActivity(intent);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration and listener added in onCreate, so a destroyed activity no
		// longer gets status events or stays registered.
		ConnectionManager.getInstance().unregisterActivity(this);
		ConnectionManager.getInstance().removeListener("statusChanged", mStatusChangedListener);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SELETED_TAB_INDEX, getActionBar().getSelectedTab().getPosition());
	}
	
	/**
	 * Reads the default address. If there is none, only the wizard is opened; otherwise every
	 * connection singleton gets the address before any request is made, and then either the device
	 * check or initConnection runs.
	 */
	private void refreshConnectionData() {
		final Database db = new Database(this);
		 
		final Address address = db.getDefaultAddress();

		if (address != null) {
			ConnectionManager.getInstance().setAddress(address);
			VideoSession.getInstance().setAddress(address);
			Picons.setAddress(address);
			// Any pending switch is already handled by connecting to this address, so the flag is
			// cleared.
			db.setPreference("need_update", "0");
			
			if (mCheckDevice) {
				// Kept in a final local so the callback can use it as the dialog context.
				final Context activity = this;
				ConnectionManager.getInstance().getDeviceInfo(new ConnectionManager.RunnableWithDeviceInfo() {
					@Override
					public void run(DeviceInfo device) {
				        // No device info means the receiver could not be reached; the dialog
				        // cannot be cancelled, so the user must press OK, which opens the receiver
				        // chooser.
				        if (device == null) {
				        	DialogBuilder alertDialogBuilder = new DialogBuilder(activity);
				        	alertDialogBuilder.setTitle(R.string.connection_error_title);
							alertDialogBuilder.setMessage(String.format(MainActivity.this.getResources().getString(R.string.connection_error_message),
										address.getDescription()))
									.setCancelable(false)
									.setNegativeButton(android.R.string.ok,new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											dialog.cancel();
											openChooseSTB();
										}
									  });
				    		AlertDialog alertDialog = alertDialogBuilder.create();
				    		alertDialog.show();
				        }
				        else {
							checkRate();
							initConnection(address, activity);
				        }
					}
				});
			}
			else {
				checkRate();
				initConnection(address, this);
			}
				
		}
		else {
			Intent intent = new Intent(this, WizardActivity.class);
			startActivity(intent);
		}
	}
	
	private void checkRate() {
        // Passes AppRate its thresholds, has monitor() record this launch, and then lets
        // showRateDialogIfMeetsConditions decide whether to show the rating prompt; the button
        // callback only logs which button was pressed.
        AppRate.with(this)
		        .setInstallDays(7)
		        .setLaunchTimes(5)
		        .setRemindInterval(1)
		        .setShowNeutralButton(true)
		        .setDebug(false)
		        .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
		            @Override 
		            public void onClickButton(int which) {
		                Log.d(MainActivity.class.getName(), Integer.toString(which));
		            }
		        })
		        .monitor();

        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);
	}
	
	/**
	 * Fetches bouquets first; only on success are timers and locations requested, with null
	 * callbacks, so nothing here waits on them. On failure it shows the same blocking error dialog
	 * as the device check, with the address description in the message.
	 */
	private void initConnection(final Address address, final Context context) {
		Runnable onSuccess = new Runnable() {
			public void run() {
				ConnectionManager.getInstance().getTimers(null);
				ConnectionManager.getInstance().getLocations(null);
			}
		};
		
		Runnable onError = new Runnable() {
			public void run() {
				DialogBuilder alertDialogBuilder = new DialogBuilder(context);
	
				alertDialogBuilder.setTitle(R.string.connection_error_title);
	
				alertDialogBuilder.setMessage(String.format(MainActivity.this.getResources().getString(R.string.connection_error_message),
							address.getDescription()))
						.setCancelable(false)
						.setNegativeButton(android.R.string.ok,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
								openChooseSTB();
							}
						  });
		 
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
		 
					// show it
					alertDialog.show();
			}
		};
        ConnectionManager.getInstance().getBouquets(onSuccess, onError);
	    
	}
	
	public void openSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}
	
	public void openAbout() {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}
	
	public void openNewTimer() {
		Intent intent = new Intent(this, TimerEditActivity.class);
		startActivity(intent);
	}

	/**
	 * Builds the description list in the same order as addresses, so a tapped list position maps
	 * straight to addresses.get(position).
	 */
	public void openChooseSTB() {
		final Database db = new Database(this);
		final List<Address> addresses = db.getAllAddresses();
		final List<String> items = new ArrayList<String>();
		
		for (Address address : addresses) {
			items.add(address.getDescription());
		}
		
		DialogBuilder dialog = new DialogBuilder(this);
		final ListView listView = new ListView(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1,
                items);
        listView.setAdapter(adapter);
        dialog.setCustomView(listView);
		dialog.setTitle(R.string.action_choose_stb);
		dialog.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.setPositiveButton(R.string.action_settings,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						openSettings();
					}
		});
			
		// Created before the item listener is set so that the listener can dismiss it.
		final AlertDialog alertDialog = dialog.create();
			
		// Selecting a receiver stores its id as "default_address" and sets "need_update" to "1",
		// and checkAndRestartIfNeeded then relaunches from the splash screen at once; for example,
		// id 4 is stored as "4".
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Address address = addresses.get(position);
				if (address != null) {
					db.setPreference("default_address", Integer.toString(address.getId()));
					db.setPreference("need_update", "1");
					checkAndRestartIfNeeded();
				}
				alertDialog.dismiss();
			}
		});
		
		alertDialog.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_activity_actions, menu);

	    // Adds extra actions for the selected tab; the tag comparisons depend on the tags set in
	    // onCreate.
	    if (getActionBar().getSelectedTab().getTag().toString().equals("timers"))
	    	inflater.inflate(R.menu.timer_actions, menu);

	    if (getActionBar().getSelectedTab().getTag().toString().equals("recordings"))
	    	inflater.inflate(R.menu.recordings_actions, menu);

	    // The full-screen action appears only while a video is loading or playing, and then on any
	    // tab other than TV, or on TV when the screen is small and in landscape.
	    if ((VideoSession.getInstance().isLoading() || VideoSession.getInstance().isPlaying()) &&
	    		(!getActionBar().getSelectedTab().getTag().toString().equals("tv") ||
	    				(isSmallScreen() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)))
	    	inflater.inflate(R.menu.fullscreen_actions, menu);
	    
	    return super.onCreateOptionsMenu(menu); 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    if(item.getItemId() == R.id.action_settings)
	    	openSettings();
	    else if (item.getItemId() == R.id.action_about)
			openAbout();
	    else if (item.getItemId() == R.id.action_choose_stb)
			openChooseSTB();
	    else if (item.getItemId() == R.id.action_add)
			openNewTimer();
	    else if (item.getItemId() == R.id.action_fullscreen)
			showFullScreen();
	    else if (item.getItemId() == R.id.action_refresh_movies)
	    	ConnectionManager.getInstance().getLocations(null);
	    else if (item.getItemId() == R.id.action_refresh_timers)
			ConnectionManager.getInstance().getTimers(null);    	
	    else
	    	return super.onOptionsItemSelected(item); 

	    return true;
	}

	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    Window window = getWindow();
	    // Asks for a 32-bit RGBA window surface.
	    window.setFormat(PixelFormat.RGBA_8888);
	}
	
	public void showFullScreen() {
		Intent intent = new Intent(this, FullScreenActivity.class);
		startActivity(intent);
	}
	
	public void startSpinner() {
		setProgressBarIndeterminateVisibility(true);
	}
	
	public void stopSpinner() {
		setProgressBarIndeterminateVisibility(false);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back stops any loading or playing video before finishing, so playback held by the
	    // VideoSession singleton does not keep running after this screen closes.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (VideoSession.getInstance().isLoading() || VideoSession.getInstance().isPlaying())
	    		VideoSession.getInstance().stop();
			finish();
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
