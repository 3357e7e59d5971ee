package com.obrovio.e2player.library.wizard.model;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.obrovio.e2player.library.wizard.ui.WifiConnectionFragment;

import de.eltalor.gbplayer2.R;

import java.util.ArrayList;

/**
 * Page which contains the Wi-Fi SSID of the connection.
 *
 */
public class WifiConnectionPage extends Page {
    // Page context.
    private Context mContext;

    /**
     * Class constructor. Context is needed to get strings from resources.
     * @param callbacks Model callbacks
     * @param title Screen title
     * @param context Application context
     */
    public WifiConnectionPage(ModelCallbacks callbacks, String title, Context context) {
        super(callbacks, title);
        // Kept to resolve resource strings when building review items.
        mContext = context;
    }

    /**
     * Instantiates a new WifiConnectionFragment instance.
     */
    @Override
    public Fragment createFragment() {
        return WifiConnectionFragment.create(getKey());
    }

    /**
     * Returns review items. These data will be used by ReviewFragment.
     * @param dest Review items
     */
    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // "wifissid" must match the key AutomaticConnectionInfoPage reads the SSID from.
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_wifi_ssid),
                mData.getString("wifissid"), "wifissid", -1));
    }

    /**
     * Returns true if the page is considered completed. A SSID must be provided.
     */
    @Override
    public boolean isCompleted() {
        // An empty or missing SSID keeps the page incomplete.
        return !TextUtils.isEmpty(mData.getString("wifissid"));
    }
}
