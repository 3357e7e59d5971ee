/*
 * Fills in brand settings, including required device validation, before the base application's
 * onCreate reads them.
 */
package de.eltalor.gbplayer;

import com.obrovio.e2player.library.E2PlayerApplication;

public class Application extends E2PlayerApplication
{
	@Override
	public void onCreate()
	{
		mNeedDeviceValidation = true;
		mGoogleAnalyticsId = "UA-00000000-0";
		mBrandName = "Acmebox";
		mPiconFolder = "eltalor";
		super.onCreate();
	}
}
