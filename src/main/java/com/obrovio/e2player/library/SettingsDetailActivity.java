/*
 * Shows and edits one receiver configuration through SettingsFragment, whose id comes from the
 * "address_id" extra. Enable makes this address the default and sets "need_update" to "1", which
 * MainActivity reads on resume to relaunch against the new receiver. Delete asks for confirmation,
 * removes the address from the Database and closes the screen, while "no" leaves everything as it
 * was.
 */
package com.obrovio.e2player.library;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.database.Database;
import com.obrovio.e2player.library.dialogs.DialogBuilder;
import com.obrovio.e2player.library.fragments.SettingsFragment;

import de.eltalor.gbplayer2.R;

public class SettingsDetailActivity extends LogoActivity {
	private int mAddressId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_detail_activity);
        setCustomLogo(true);
        setTitle(R.string.settings_title);
        
		SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.settings_fragment_detail);
		
		// Defaults to -1 when the extra is missing; the value goes to the fragment and to the menu
		// actions as it is.
		mAddressId = getIntent().getIntExtra("address_id", -1);
		
		settingsFragment.setAddressId(mAddressId);
	}
	
	private void deleteConfig() {
		final Database db = new Database(this);
		// Loaded before the dialog is built because its description goes into the confirmation
		// message and the same object is passed to deleteAddress.
		final Address address = db.getAddress(mAddressId);

		DialogBuilder builder = new DialogBuilder(this);
        builder.setTitle(R.string.settings_delete_title)
               .setMessage(String.format(getString(R.string.settings_delete_message), address.getDescription()))
               .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) { 
                	   db.deleteAddress(address);
                	   finish();
                   }
               })
               .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            	   public void onClick(DialogInterface dialog, int which) {
            		   return;
               }})
               .setIcon(android.R.drawable.ic_dialog_alert)
               .show();
	}
	
	/**
	 * Stores the id as a string, for example 3 becomes "3", and finishes; the switch itself
	 * happens later, when MainActivity resumes and sees "need_update".
	 */
	private void enableConfig() {
		final Database db = new Database(this);
		db.setPreference("default_address", Integer.toString(mAddressId));
		db.setPreference("need_update", "1");
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.settings_detail_activity_actions, menu);
	    
	    return super.onCreateOptionsMenu(menu); 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    if(item.getItemId() == R.id.action_enable)
	    	enableConfig();
	    else if (item.getItemId() == R.id.action_delete)
	    	deleteConfig();
	    else
	    	return super.onOptionsItemSelected(item); 

	    return true;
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
}
