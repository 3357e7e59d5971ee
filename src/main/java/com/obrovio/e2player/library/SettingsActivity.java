/*
 * Lists the configured receivers through SettingsListFragment and turns an "itemChecked" event
 * into navigation. A null address opens the global settings; a real one opens
 * SettingsDetailActivity with its id in the "address_id" extra. The add action starts the wizard,
 * and the list is refreshed on every resume so that changes made in those screens appear. Home and
 * Back both just finish.
 */
package com.obrovio.e2player.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.fragments.SettingsListFragment;

import de.eltalor.gbplayer2.R;

public class SettingsActivity extends LogoActivity {
	
	/**
	 * Looked up from the layout in onCreate; onResume uses it, so it must be found before the
	 * first resume.
	 */
	SettingsListFragment mSettingsListFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
        setCustomLogo(true);
        setTitle(R.string.settings_title);
        
		mSettingsListFragment = (SettingsListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.settings_fragment_list);
		
		mSettingsListFragment.addListener("itemChecked", new EventListener() {

			@Override
			public void onEvent(Event ev) {
				// The cast requires every "itemChecked" event from the fragment to be a
				// SettingsListEvent.
				SettingsListFragment.SettingsListEvent checkEvent = (SettingsListFragment.SettingsListEvent)ev;
				openSettingsDetail(checkEvent.getAddress());
			}
		});
	}
	
	public void openSettingsDetail(Address address) {
		if (address == null) {
			Intent intent = new Intent(this, SettingsGlobalActivity.class);
			startActivity(intent);			
		}
		else {
			Intent intent = new Intent(this, SettingsDetailActivity.class);
			intent.putExtra("address_id", address.getId());
			startActivity(intent);
		}
	}
	
	public void newSettingsDetail() {
		Intent intent = new Intent(this, WizardActivity.class);
		startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.settings_activity_actions, menu);
	    
	    return super.onCreateOptionsMenu(menu); 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    if(item.getItemId() == R.id.action_add)
	    	newSettingsDetail();
	    else
	    	return super.onOptionsItemSelected(item); 

	    return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads the list after returning from the detail or wizard screens, where addresses may
		// have been added, changed or deleted.
		mSettingsListFragment.refresh();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    // Handle item selection
	    if (item.getItemId() == android.R.id.home)
	    	finish();
	    else
	    	return super.onMenuItemSelected(featureId, item);

	    return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
}
