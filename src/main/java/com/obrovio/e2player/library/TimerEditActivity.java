/*
 * A screen that edits an existing timer or builds a new one, then sends it to the server through
 * ConnectionManager. onCreate loads a copy of the timer picked by index from the Timers list, or
 * fills in defaults, and shows it as an eleven-row list from TimerEditAdapter. Tapping a row opens
 * a dialog that writes into mTimer and refreshes the adapter. The channel row opens
 * ServicesDialogFragment, and selectService applies the chosen service and closes it. On back, a
 * changed or new timer leads to save, which posts it, parses the XML reply in
 * processTimerResponse, and on success reloads the timers before finishing.
 */
package com.obrovio.e2player.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovio.e2player.library.adapters.BouquetsPagerAdapter;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.Service;
import com.obrovio.e2player.library.data.Timer;
import com.obrovio.e2player.library.data.Timers;
import com.obrovio.e2player.library.dialogs.DialogBuilder;
import com.obrovio.e2player.library.dialogs.DialogCalendarBuilder;
import com.obrovio.e2player.library.dialogs.DialogProgressBuilder;
import com.obrovio.e2player.library.dialogs.DialogTimeBuilder;
import com.viewpagerindicator.TitlePageIndicator;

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

public class TimerEditActivity extends LogoActivity
{
	/**
	 * Renders the rows from mTimer. Every edit below calls notifyDataSetChanged on it so the new
	 * value shows.
	 */
	private TimerEditAdapter 			mTimerEditAdapter 			= null;	
	/**
	 * The open channel picker, if any. selectService needs it to be set, either by
	 * showServicesDialog or by the lookup in onCreate.
	 */
	private ServicesDialogFragment 		mServicesDialogFragment 	= null;
	/**
	 * The timer being edited. The adapter holds this same object, so setter calls here are what
	 * the rows display.
	 */
	private Timer						mTimer						= null;
	/**
	 * Null when a new timer is being created. It decides whether save adds or updates, and whether
	 * back can finish without asking.
	 */
	private Timer						mOriginalTimer				= null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.timer_edit_activity);

        setCustomLogo(true);
        
        // After a recreation (a rotation) the channel picker may be back already; selectService
        // dismisses it through this field.
        mServicesDialogFragment = (ServicesDialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
        
        // An index into Timers.getInstance().getTimers(), not a server id. The default of -1 means
        // create a new timer.
        int			timerId 	= getIntent().getIntExtra("timer_id", -1);

        // An index at or past the end of the list, for example after the list was reloaded with
        // fewer entries, also falls back to a new timer.
        if ((timerId != -1) && (timerId < Timers.getInstance().getTimers().size()))
        {
        	// mTimer is a copy, so the list keeps the receiver's values until it is reloaded. The
        	// second clone keeps the values as they were loaded.
        	mTimer 			= Timers.getInstance().getTimers().get(timerId).clone();
        	mOriginalTimer	= mTimer.clone();
        }
        else
        {
        	mTimer = new Timer();
        	// Empty strings rather than nulls keep the later getName().isEmpty() checks and the
        	// adapter's setText calls working on a fresh timer.
        	mTimer.setServiceReference("");
        	mTimer.setServiceName("");
        	mTimer.setName("");
        	mTimer.setDescription("");
        	// Code 3 is the fourth after-event entry, the "auto" string in both the after-event
        	// dialog and the adapter.
        	mTimer.setAfterEvent(3);
            // Start time in whole seconds, rounded down to the minute. For example, 1000000123
            // leaves a remainder of 43, giving 1000000080.
            long timeBegin = System.currentTimeMillis() / 1000;
            timeBegin = timeBegin - (timeBegin % 60);
            mTimer.setTimeBegin((int)timeBegin);
            // A new timer lasts one hour by default: the end is the start plus 3600 seconds.
            mTimer.setTimeEnd(mTimer.getTimeBegin()+3600);
        }
        
        // The title shows the timer's name, or the generic edit title when the name is empty. The
        // name dialog's OK handler repeats the same choice.
        if ((mTimer != null) && (!mTimer.getName().isEmpty()))
        {
        	setTitle(mTimer.getName());
        }
        else
        {
        	this.setTitle(R.string.timer_edit_title);
        }
        
        mTimerEditAdapter = new TimerEditAdapter(this, mTimer);

        ListView 	listview 	= (ListView) findViewById(R.id.timer_edit_list);

        listview.setAdapter(mTimerEditAdapter);

        // Lets the anonymous listeners below pass this activity as the Context for the dialogs
        // they build.
        final TimerEditActivity 	activity = this;
        
        // Positions must match the row order in TimerEditAdapter.getView: 0 channel, 1 name, 2
        // description, 3 and 4 start date and time, 5 and 6 end date and time, 7 repeat days, 8
        // after event, 9 disabled, 10 just play.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
            	if (position == 0)
            	{
            		showServicesDialog();
            	}
            	else if (position == 1)
            	{
                    DialogBuilder 	dialog 		= new DialogBuilder(activity);
                    // The field is created on each tap and prefilled with the current name. The
                    // name changes only when OK is pressed.
                    final EditText 	inputText 	= new EditText(activity);

                    inputText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                    inputText.setText(mTimer.getName());

                    dialog.setCustomView(inputText);

                    dialog.setTitle(R.string.timer_edit_name);

                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        	// Stored as typed, with no trimming, so a name of only spaces is not
                        	// empty and still becomes the title.
                        	String 			value 		= inputText.getText().toString();
                        	
                        	mTimer.setName(value);
                        	
                            mTimerEditAdapter.notifyDataSetChanged();

                			if (!mTimer.getName().isEmpty())
                			{
                				TimerEditActivity.this.setTitle(mTimer.getName());
                			}
                			else
                			{
                				TimerEditActivity.this.setTitle(R.string.timer_edit_title);
                			}
                        }
                    }
                    );

                    // Cancel leaves mTimer untouched; only the positive button writes back.
                    dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        	// Ignore
                        }
                    }
                    );

                    dialog.show();
            	}
            	else if (position == 2)
            	{
                    DialogBuilder 	dialog 		= new DialogBuilder(activity);
                    final EditText 	inputText 	= new EditText(activity);

                    // Both flags are OR-ed together, and setSingleLine(false) below is also needed
                    // so the description field can wrap over several lines.
                    inputText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                    inputText.setText(mTimer.getDescription());

                    inputText.setSingleLine(false);

                    dialog.setCustomView(inputText);

                    dialog.setTitle(R.string.timer_edit_description);

                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        	String 			value 		= inputText.getText().toString();
                        	
                        	mTimer.setDescription(value);
                        	
                            mTimerEditAdapter.notifyDataSetChanged();
                        }
                    }
                    );

                    dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        	// Ignore
                        }
                    }
                    );

                    dialog.show();
            	}
            	else if (position == 3)
            	{
                    // Seeded from the start time, which is converted from seconds to milliseconds.
                    // The long cast keeps the multiply by 1000 from overflowing int.
                    Calendar 					calendar 		= Calendar.getInstance();
                    final DialogCalendarBuilder calendarDialog 	= new DialogCalendarBuilder(activity);
            		
            		calendar.setTime(new Date((long)mTimer.getTimeBegin() * 1000));
            		
            		calendarDialog.setCalendar(calendar);
            		calendarDialog.setTitle(R.string.timer_edit_start_date);
            		
                    calendarDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        	// The calendar result replaces the whole start value. Milliseconds are
                        	// divided by 1000 and narrowed back to int seconds, so any sub-second
                        	// part is dropped. The end time is not touched here.
                        	mTimer.setTimeBegin((int)(calendarDialog.getCalendar().getTime().getTime() / 1000));
                            mTimerEditAdapter.notifyDataSetChanged();
                        }
                    }
                    );

                    calendarDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        	// Ignore
                        }
                    }
                    );

                    calendarDialog.show();
            	}
            	else if (position == 4)
            	{
                    Calendar 				calendar 		= Calendar.getInstance();
                    final DialogTimeBuilder timeDialog 	= new DialogTimeBuilder(activity);
            		
            		// Same seeding as the start date row. The date and the time of one timestamp
            		// are edited by separate dialogs, each writing the full value it returns.
            		calendar.setTime(new Date((long)mTimer.getTimeBegin() * 1000));
            		
            		timeDialog.setCalendar(calendar);
            		timeDialog.setTitle(R.string.timer_edit_start_time);
            		
                    timeDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        	mTimer.setTimeBegin((int)(timeDialog.getCalendar().getTime().getTime() / 1000));
                            mTimerEditAdapter.notifyDataSetChanged();
                        }
                    }
                    );

                    timeDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        	// Ignore
                        }
                    }
                    );

                    timeDialog.show();
            	}
            	else if (position == 5)
            	{
                    Calendar 					calendar 		= Calendar.getInstance();
                    final DialogCalendarBuilder calendarDialog 	= new DialogCalendarBuilder(activity);
            		
            		// The end-time rows work like the start rows above but read and write
            		// getTimeEnd and setTimeEnd.
            		calendar.setTime(new Date((long)mTimer.getTimeEnd() * 1000));
            		
            		calendarDialog.setCalendar(calendar);
            		calendarDialog.setTitle(R.string.timer_edit_end_date);
            		
                    calendarDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        	mTimer.setTimeEnd((int)(calendarDialog.getCalendar().getTime().getTime() / 1000));
                            mTimerEditAdapter.notifyDataSetChanged();
                        }
                    }
                    );

                    calendarDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        	// Ignore
                        }
                    }
                    );

                    calendarDialog.show();
            	}
            	else if (position == 6)
            	{
                    Calendar 				calendar 		= Calendar.getInstance();
                    final DialogTimeBuilder timeDialog 	= new DialogTimeBuilder(activity);
            		
            		calendar.setTime(new Date((long)mTimer.getTimeEnd() * 1000));
            		
            		timeDialog.setCalendar(calendar);
            		timeDialog.setTitle(R.string.timer_edit_end_time);
            		
                    timeDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        	mTimer.setTimeEnd((int)(timeDialog.getCalendar().getTime().getTime() / 1000));
                            mTimerEditAdapter.notifyDataSetChanged();
                        }
                    }
                    );

                    timeDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        	// Ignore
                        }
                    }
                    );

                    timeDialog.show();
            	}
            	else if (position == 7)
            	{
                    DialogBuilder 					dialog 		= new DialogBuilder(activity);

                    // The adapter keeps its own copy of the repeat bitmask. Toggling rows changes
                    // only that copy, so Cancel discards the changes and OK copies the value back
                    // into mTimer.
                    final TimerRepeatAdapter	 	adapter 	= new TimerRepeatAdapter(activity, mTimer.getRepeated());

                    ListView 						listView 	= new ListView(activity);
                    
                    listView.setAdapter(adapter);

                    dialog.setCustomView(listView);

                    dialog.setTitle(R.string.timer_edit_repeated);

                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        	mTimer.setRepeated(adapter.getValue());
                            mTimerEditAdapter.notifyDataSetChanged();
                        }
                    }
                    );

                    dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        	// Ignore
                        }
                    }
                    );

                    // Built with create() rather than show(), so the row listener can be attached
                    // to listView before the dialog appears.
                    final AlertDialog 	alertDialog 	= dialog.create();
                    
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                        	// Each tap flips that weekday's bit and redraws the check marks. The
                        	// dialog stays open until OK or Cancel.
                        	adapter.toggleValue(position);
                        	adapter.notifyDataSetChanged();
                        }
                    }
                    );

                    alertDialog.show();
            	}
            	else if (position == 8)
            	{
                    DialogBuilder 	dialog 		= new DialogBuilder(activity);
                    ListView 		listView 	= new ListView(activity);
                    
                    // The order here is the after-event code. Position 0 to 3 is stored as-is by
                    // setAfterEvent, matching how TimerEditAdapter maps codes back to these
                    // strings.
                    String[] 					values 	= new String[]
                    			    			{
                    									getString(R.string.timer_edit_after_event_nothing), 
                    									getString(R.string.timer_edit_after_event_standby), 
                    									getString(R.string.timer_edit_after_event_shutdown), 
                    									getString(R.string.timer_edit_after_event_auto)
                    			    			};

                    final ArrayAdapter<String>	 	adapter 	= new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, values);

                    listView.setAdapter(adapter);

                    dialog.setCustomView(listView);

                    dialog.setTitle(R.string.timer_edit_after_event);

                    // No OK button is needed: tapping an entry stores it and closes the dialog.
                    dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        	// Ignore
                        }
                    }
                    );

                    // Created before the listener so the listener can capture alertDialog and
                    // dismiss it after a choice.
                    final AlertDialog 	alertDialog 	= dialog.create();
                    
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                        	mTimer.setAfterEvent(position);
                            mTimerEditAdapter.notifyDataSetChanged();
                            alertDialog.dismiss();
                        }
                    }
                    );

                    alertDialog.show();
            	}
            	else if (position == 9)
            	{
                    // A flip between 0 and 1. Any stored value other than 1 becomes 1, and the
                    // checkbox row shows checked only for exactly 1.
                    mTimer.setDisabled(mTimer.getDisabled() == 1 ? 0 : 1);
                    
                    mTimerEditAdapter.notifyDataSetChanged();
            	}
            	else if (position == 10)
            	{
                    // Same flip for the just-play flag, shown by the checkbox in row 10.
                    mTimer.setJustPlay(mTimer.getJustPlay() == 1 ? 0 : 1);
                    
                    mTimerEditAdapter.notifyDataSetChanged();
            	}
			}
        }
        );
    }
    
    private void showServicesDialog()
    {
        // A new fragment per tap. The "dialog" tag is what onCreate uses to find it again after
        // the activity is recreated.
        mServicesDialogFragment = ServicesDialogFragment.newInstance();
        mServicesDialogFragment.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * The home or up button goes through onBackPressed, so it gets the same unsaved-changes
     * prompt.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        boolean ret = false;
        
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            ret = true;
        }
        else
        {
            ret = super.onMenuItemSelected(featureId, item);
        }
        
        return ret;
    }

    /**
     * Dismisses the picker through the field first, then copies the service's name and reference
     * into the timer. The name is what row 0 shows.
     */
    public void selectService(Service service)
    {
        mServicesDialogFragment.dismiss();
        
    	mTimer.setServiceName(service.getName());
    	mTimer.setServiceReference(service.getReference());
    	mTimerEditAdapter.notifyDataSetChanged();
    }	
    
    @Override
    public void onBackPressed()
    {
    	// Only an existing timer whose copy still equals the loaded values closes without asking.
    	// A new timer has no original, so leaving always prompts, even when nothing was entered.
    	if ((mOriginalTimer != null) && (mOriginalTimer.equals(mTimer)))
    	{
    		finish();	
    	}
    	else
    	{
        	new DialogBuilder(this)
        		.setTitle(R.string.timer_edit_save_title)
        		.setMessage(R.string.timer_edit_save_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
           			@Override
           			public void onClick(DialogInterface dialog, int which)
           			{
           				// Yes starts the save and keeps the activity open until
           				// processTimerResponse decides. No closes without sending anything.
           				save();
           			}
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                })
                .show();
    	}
    }
    
    public void save()
    {
    	// Not cancelable, so the user can't leave the screen while the request is pending. It is
    	// built before the request so both callbacks can capture it and processTimerResponse can
    	// dismiss it.
    	final Dialog 	dialog 		= new DialogProgressBuilder(this)
    			                            .setTitle(R.string.timer_edit_save_title)
    	                                    .setMessage(R.string.timer_edit_save_wait)
    	                                    .setCancelable(false)
    	                                    .create();

    	// An existing timer is sent with both its loaded and its edited values. A new timer goes
    	// through addTimer with only the edited one. Both replies are handled the same way.
    	if (mOriginalTimer != null)
    	{
        	ConnectionManager.getInstance().saveTimer(mOriginalTimer, mTimer, new ConnectionManager.RunnableWithResponse()
	        {
	            @Override
	            public void run(String response)
	            {
	            	processTimerResponse(response, dialog);
	            }
	        }
	    	);
    	}
    	else
    	{
        	ConnectionManager.getInstance().addTimer(mTimer, new ConnectionManager.RunnableWithResponse()
	        {
	            @Override
	            public void run(String response)
	            {
	            	processTimerResponse(response, dialog);
	            }
	        }
	    	);
    	}
 	
    	dialog.show();
    }
    
    /**
     * Scans the reply for e2state and e2statetext elements at any depth. nextTag skips to the
     * first start tag, then each next() event is checked. The status counts as success only when
     * its text, lowercased, is "true", so "True" passes but "yes" does not. If a tag appears more
     * than once, the last one wins. nextText moves the parser to that element's end tag, and the
     * loop continues from there.
     */
    private void processTimerResponse(String response, final Dialog dialog)
    {
    	String				message			= "";
    	boolean 			status 			= false;
    	XmlPullParser 		parser 			= Xml.newPullParser();

    	try
    	{
    		parser.setInput(new StringReader(response));

			for (parser.nextTag(); parser.next() != XmlPullParser.END_DOCUMENT;)
			{
				if (parser.getEventType() == XmlPullParser.START_TAG)
				{
					String name = parser.getName();
					
		    		if (name.equals("e2state"))
		    		{
		    			status = parser.nextText().toLowerCase().equals("true");
		    		}

		    		if (name.equals("e2statetext"))
		    		{
		    			message = parser.nextText();
		    		}
				}
			}
    	}
    	catch (XmlPullParserException e)
    	{
			e.printStackTrace();
		}
    	catch (IOException e)
    	{
			e.printStackTrace();
		}

    	if (status)
    	{
        	// On success the timer list is reloaded first. Only in that callback is the progress
        	// dialog dismissed and the activity finished, so the screen isn't closed while the
        	// reload is still pending.
        	ConnectionManager.getInstance().getTimers(new Runnable()
        	{
                @Override
                public void run()
                {
        			dialog.dismiss();
        			finish();
                }
        	}
        	);
    	}
    	else
    	{
			// On failure the progress dialog is closed and the editor stays open with the unsaved
			// changes, so the user can correct them and save again.
			dialog.dismiss();

        	// Shows the server's e2statetext as the message. OK only closes this error dialog.
        	new DialogBuilder(this)
            	.setTitle(R.string.timer_edit_error_title)
            	.setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
        			@Override
        			public void onClick(DialogInterface dialog, int which)
        			{
        			}
                })
                .show();
    	}
    }

    /**
     * Seven weekday rows, Monday to Sunday, over a bitmask where row i is bit 1 << i: Monday 1,
     * Tuesday 2 and so on up to Sunday 64. The same layout is decoded by TimerEditAdapter row 7.
     */
    private class TimerRepeatAdapter extends ArrayAdapter<String>
    {
    	private Context mContext = null;
    	/**
    	 * A working copy of the repeat bitmask passed in. It is read back with getValue when the
    	 * dialog's OK is pressed.
    	 */
    	private int		mValue	 = 0;
    	
        public TimerRepeatAdapter(Context context, int value)
        {
            // No item list is given to the base class; getCount and getView below supply the seven
            // rows on their own.
            super(context, android.R.layout.simple_list_item_multiple_choice);
            
            mContext = context;
            mValue   = value;
        }

        public void toggleValue(int id)
        {
        	// Sets the bit if clear and clears it if set. Example: id 2 gives mask 4; with mValue
        	// 5 (Monday and Wednesday) the bit is set, so mValue becomes 5 & (4 ^ 0x7F) = 5 & 123
        	// = 1. Clearing this way also drops any bits above the seventh.
        	int mask = 1 << id;
        	
        	if ((mValue & mask) == 0)
        	{
        		mValue |= mask;
        	}
        	else
        	{
        		mValue &= mask ^ 0x7F;
        	}
        }
        
        public int getValue()
        {
        	return mValue;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row when the list offers one. All seven rows share one layout, so
            // any recycled view fits.
            if (convertView == null)
            {
                LayoutInflater 	vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = vi.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
            }

            // text1 is the checkable text view inside the platform's multiple-choice row layout.
            CheckedTextView	shortcut = (CheckedTextView) convertView.findViewById(android.R.id.text1);

            if (position == 0)
            {
            	shortcut.setText(R.string.timer_edit_repeated_monday);
            	shortcut.setChecked((mValue & 1) != 0);
            }
            else if (position == 1)
            {
            	shortcut.setText(R.string.timer_edit_repeated_tuesday);
            	shortcut.setChecked((mValue & 2) != 0);
            }
            else if (position == 2)
            {
            	shortcut.setText(R.string.timer_edit_repeated_wednesday);
            	shortcut.setChecked((mValue & 4) != 0);
            }
            else if (position == 3)
            {
            	shortcut.setText(R.string.timer_edit_repeated_thursday);
            	shortcut.setChecked((mValue & 8) != 0);
            }
            else if (position == 4)
            {
            	shortcut.setText(R.string.timer_edit_repeated_friday);
            	shortcut.setChecked((mValue & 16) != 0);
            }
            else if (position == 5)
            {
            	shortcut.setText(R.string.timer_edit_repeated_saturday);
            	shortcut.setChecked((mValue & 32) != 0);
            }
            else if (position == 6)
            {
            	shortcut.setText(R.string.timer_edit_repeated_sunday);
            	shortcut.setChecked((mValue & 64) != 0);
            }

            return convertView;
        }

        @Override
        public int getCount()
        {
            return 7;
        }
    }

    /**
     * The eleven-row editor list. Rows 0 to 8 are title-and-value rows and rows 9 and 10 are
     * checkbox rows. Each call inflates a fresh row and ignores the recycled view, so a row of the
     * wrong layout is never reused. All values are read from the shared timer on each call.
     */
    private class TimerEditAdapter extends ArrayAdapter<String>
    {
    	private Context mContext = null;
    	/**
    	 * Shadows the activity's field but holds the same object, passed in from onCreate.
    	 */
    	private Timer	mTimer	 = null;
    	
        public TimerEditAdapter(Context context, Timer timer)
        {
            super(context, R.layout.settings_row_simple);
            mContext 	= context;
            mTimer   = timer;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent)
        {
            View 				ret			= v;
            LayoutInflater 		vi 			= (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (position < 9)
            {
            	ret = vi.inflate(R.layout.settings_row_simple, parent, false);

            	TextView 	title 		= (TextView) ret.findViewById(R.id.title);
            	TextView 	shortcut 	= (TextView) ret.findViewById(R.id.shortcut);
            	
            	if (position == 0)
            	{
            		title.setText(R.string.timer_edit_channel);
            		
            		if (mTimer != null)
            		{
                		shortcut.setText(mTimer.getServiceName());            			
            		}
            	}
            	else if (position == 1)
            	{
            		title.setText(R.string.timer_edit_name);
            		
            		if (mTimer != null)
            		{
                		shortcut.setText(mTimer.getName());
            		}
            	}
            	else if (position == 2)
            	{
            		title.setText(R.string.timer_edit_description);
            		
            		if (mTimer != null)
            		{
                		shortcut.setText(mTimer.getDescription());
            		}
            	}
            	else if (position == 3)
            	{
            		title.setText(R.string.timer_edit_start_date);
            		
            		if (mTimer != null)
            		{
            			Calendar 			calendar 			= Calendar.getInstance();
            			// The device's default zone from Calendar is set on the formatter, so the
            			// stored seconds show as local wall-clock time.
            			TimeZone			timezone			= calendar.getTimeZone();
            			// Full weekday, day of month, stand-alone month name and year in the
            			// device locale. The first letter is then uppercased for locales that
            			// write weekday names in lowercase. For the "HH:mm" rows that step has no
            			// effect on digits.
            			SimpleDateFormat 	simpleDateFormat	= new SimpleDateFormat("EEEE d LLLL yyyy", Locale.getDefault());
            			
            			simpleDateFormat.setTimeZone(timezone);
            			
            			String 				dateString 			= simpleDateFormat.format(new Date((long) mTimer.getTimeBegin() * 1000));
                		shortcut.setText(dateString.substring(0, 1).toUpperCase(Locale.getDefault()) + dateString.substring(1));
            		}
            	}
            	else if (position == 4)
            	{
            		title.setText(R.string.timer_edit_start_time);
            		
            		if (mTimer != null)
            		{
            			Calendar 			calendar 			= Calendar.getInstance();
            			TimeZone			timezone			= calendar.getTimeZone();
            			SimpleDateFormat 	simpleDateFormat	= new SimpleDateFormat("HH:mm", Locale.getDefault());
            			
            			simpleDateFormat.setTimeZone(timezone);
            			
            			String 				dateString 			= simpleDateFormat.format(new Date((long) mTimer.getTimeBegin() * 1000));
                		shortcut.setText(dateString.substring(0, 1).toUpperCase(Locale.getDefault()) + dateString.substring(1));
            		}
            	}
            	else if (position == 5)
            	{
            		title.setText(R.string.timer_edit_end_date);
            		
            		if (mTimer != null)
            		{
            			Calendar 			calendar 			= Calendar.getInstance();
            			TimeZone			timezone			= calendar.getTimeZone();
            			SimpleDateFormat 	simpleDateFormat	= new SimpleDateFormat("EEEE d LLLL yyyy", Locale.getDefault());
            			
            			simpleDateFormat.setTimeZone(timezone);
            			
            			String 				dateString 			= simpleDateFormat.format(new Date((long) mTimer.getTimeEnd() * 1000));
                		shortcut.setText(dateString.substring(0, 1).toUpperCase(Locale.getDefault()) + dateString.substring(1));
            		}
            	}
            	else if (position == 6)
            	{
            		title.setText(R.string.timer_edit_end_time);
            		
            		if (mTimer != null)
            		{
            			Calendar 			calendar 			= Calendar.getInstance();
            			TimeZone			timezone			= calendar.getTimeZone();
            			SimpleDateFormat 	simpleDateFormat	= new SimpleDateFormat("HH:mm", Locale.getDefault());
            			
            			simpleDateFormat.setTimeZone(timezone);
            			
            			String 				dateString 			= simpleDateFormat.format(new Date((long) mTimer.getTimeEnd() * 1000));
                		shortcut.setText(dateString.substring(0, 1).toUpperCase(Locale.getDefault()) + dateString.substring(1));
            		}
            	}
            	else if (position == 7)
            	{
            		title.setText(R.string.timer_edit_repeated);
            		
            		if (mTimer != null)
            		{
            			// Zero means no repeat days.
            			if (mTimer.getRepeated() == 0)
            			{
                    		shortcut.setText(R.string.timer_edit_repeated_never);
            			}
            			else
            			{
            				// Each set bit appends its day name and ", ", and the trailing ", " is
            				// cut below. For example, 5 (bits 1 and 4) gives the Monday and
            				// Wednesday names joined by one comma.
            				String repeatedAsText = "";
            				
            				if ((mTimer.getRepeated() & 1) != 0)
            				{
            					repeatedAsText+=getString(R.string.timer_edit_repeated_monday)+", ";
            				}

            				if ((mTimer.getRepeated() & 2) != 0)
            				{
            					repeatedAsText+=getString(R.string.timer_edit_repeated_tuesday)+", ";
            				}

            				if ((mTimer.getRepeated() & 4) != 0)
            				{
            					repeatedAsText+=getString(R.string.timer_edit_repeated_wednesday)+", ";
            				}

            				if ((mTimer.getRepeated() & 8) != 0)
            				{
            					repeatedAsText+=getString(R.string.timer_edit_repeated_thursday)+", ";
            				}

            				if ((mTimer.getRepeated() & 16) != 0)
            				{
            					repeatedAsText+=getString(R.string.timer_edit_repeated_friday)+", ";
            				}

            				if ((mTimer.getRepeated() & 32) != 0)
            				{
            					repeatedAsText+=getString(R.string.timer_edit_repeated_saturday)+", ";
            				}

            				if ((mTimer.getRepeated() & 64) != 0)
            				{
            					repeatedAsText+=getString(R.string.timer_edit_repeated_sunday)+", ";
            				}
            				
            				// Guards a value that has only bits above 64 set: nothing was
            				// appended, so the text stays empty instead of failing on substring.
            				if (repeatedAsText.length() > 0)
            				{
            					repeatedAsText = repeatedAsText.substring(0, repeatedAsText.length() - 2); 
            				}
                    		shortcut.setText(repeatedAsText);
            			}
            		}
            	}
            	else if (position == 8)
            	{
            		title.setText(R.string.timer_edit_after_event);
            		
            		if (mTimer != null)
            		{
            			// Codes outside 0 to 3 leave the value text as the layout provides it.
            			if (mTimer.getAfterEvent() == 0)
            			{
                    		shortcut.setText(R.string.timer_edit_after_event_nothing);
            			}
            			else if (mTimer.getAfterEvent() == 1)
            			{
                    		shortcut.setText(R.string.timer_edit_after_event_standby);
            			}
            			else if (mTimer.getAfterEvent() == 2)
            			{
                    		shortcut.setText(R.string.timer_edit_after_event_shutdown);
            			}
            			else if (mTimer.getAfterEvent() == 3)
            			{
                    		shortcut.setText(R.string.timer_edit_after_event_auto);
            			}
            		}
            	}
            }
            else
            {
            	// Checkbox rows only display state. Taps reach the activity's row listener, which
            	// flips the flag and refreshes.
            	ret = vi.inflate(R.layout.settings_row_checkbox, parent, false);

            	TextView 	title 		= (TextView) ret.findViewById(R.id.title);
            	CheckBox 	cbox 		= (CheckBox) ret.findViewById(R.id.checkbox);
            	
            	if (position == 9)
            	{
            		title.setText(R.string.timer_edit_disabled);
            		
            		if (mTimer != null)
            		{
            			cbox.setChecked(mTimer.getDisabled() == 1);
            		}
            	}
            	else if (position == 10)
            	{
            		title.setText(R.string.timer_edit_just_play);
            		
            		if (mTimer != null)
            		{
            			cbox.setChecked(mTimer.getJustPlay() == 1);
            		}
            	}
            }

            return ret;
        }

        @Override
        public int getCount()
        {
            // Must stay in step with the positions handled in onItemClick and getView.
            return 11;
        }
    }
    
    /**
     * A public static nested class so the fragment manager can recreate it after rotation. That is
     * why onCreate looks it up by tag.
     */
    public static class ServicesDialogFragment extends DialogFragment
    {
        private BouquetsPagerAdapter mAdapter;

    	public static ServicesDialogFragment newInstance()
        {
            return new ServicesDialogFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Must be called before any content is attached. The platform title bar is dropped
            // because dialog_layout provides its own title and divider.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            View 			root 	= inflater.inflate(R.layout.dialog_layout, container);
            // Holds the bouquet pager and its title indicator. Below it is placed into
            // dialog_layout's customPanel.
            View 			content = inflater.inflate(R.layout.dialog_services, container);
            
            // Uses the child fragment manager because the pager's pages are nested inside this
            // dialog fragment.
            this.mAdapter = new BouquetsPagerAdapter(this.getChildFragmentManager(), BouquetsPagerAdapter.SERVICES_SMALL);
            // Registered for each created view and paired with the unregister in onDestroyView, so
            // each view lifetime has exactly one observer.
            this.mAdapter.registerDataSetObserver();

            ViewPager 				pager 		= (ViewPager) content.findViewById(R.id.dialog_pager);
            TitlePageIndicator 		indicator 	= (TitlePageIndicator) content.findViewById(R.id.dialog_indicator);
            
            pager.setAdapter(this.mAdapter);
            indicator.setViewPager(pager);

            TextView 	title 	= (TextView) root.findViewById(R.id.alertTitle);
            View 		divider	= root.findViewById(R.id.titleDivider);
            
            // The divider and title use the app's dialog colour to match the other dialogs.
            divider.setBackgroundColor(this.getActivity().getResources().getColor(R.color.e2player_dialog));
            title.setTextColor(this.getActivity().getResources().getColor(R.color.e2player_dialog));
            title.setText(R.string.timer_edit_choose_channel);
            
            FrameLayout customPanel = (FrameLayout) root.findViewById(R.id.customPanel);
            
            customPanel.addView(content);

            return root;
        }

        @Override
        public void onDestroyView()
        {
            // Unregisters after the view is torn down, balancing the registration in onCreateView.
            super.onDestroyView();
            this.mAdapter.unregisterDataSetObserver();
        }
    }
}
