/*
 * Shows the global settings layout under the global title, and the home button finishes the
 * screen.
 */
package com.obrovio.e2player.library;

import android.os.Bundle;
import android.view.MenuItem;

import de.eltalor.gbplayer2.R;

public class SettingsGlobalActivity extends LogoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_global_activity);
        setCustomLogo(true);
        setTitle(R.string.settings_global);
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
