/*
 * A wizard page that holds the settings of an automatically found connection in its data bundle.
 * createFragment builds the page's screen from the page key alone, getReviewItems lists every
 * stored value for the review screen, and isCompleted gates the page on the IP address only.
 */
package com.obrovio.e2player.library.wizard.model;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.obrovio.e2player.library.wizard.ui.AutomaticConnectionInfoFragment;

import de.eltalor.gbplayer2.R;

import java.util.ArrayList;

/**
 * Page which contains all connection data for automatic connections.
 *
 */
public class AutomaticConnectionInfoPage extends Page {
    // Page context.
    private Context mContext;

    /**
     * Class constructor. Context is needed to get strings from resources.
     * @param callbacks Model callbacks
     * @param title Screen title
     * @param context Application context
     */
    public AutomaticConnectionInfoPage(ModelCallbacks callbacks, String title, Context context) {
        super(callbacks, title);
        // Kept so that getReviewItems can resolve its label strings from resources each time it
        // runs.
        mContext = context;
    }

    /**
     * Instantiates a new AutomaticConnectionInfoFragment instance.
     */
    @Override
    public Fragment createFragment() {
        return AutomaticConnectionInfoFragment.create(getKey());
    }

    /**
     * Returns review items. These data will be used by ReviewFragment.
     * @param dest Review items
     */
    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // Items are added in this fixed order, and an unset key is listed with a null value rather
        // than skipped, so every call adds exactly eleven items.
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_description),
                mData.getString("description"), "description", -1));
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_ip_address),
                mData.getString("ipaddress"), "ipaddress", -1));
        // The key "httport" must match HTTP_PORT_DATA_KEY in ConnectionInfoPage and
        // ConnectionInfo2Page; spelling it differently here would read a different bundle entry.
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_http_port),
                mData.getString("httport"), "httport", -1));
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_streaming_port),
                mData.getString("streamingport"), "streamingport", -1));
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_transcoder_enabled),
                mData.getString("transcoderenabled"), "transcoderenabled", -1));
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_transcoder_port),
                mData.getString("transcoderport"), "transcoderport", -1));
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_transcoder_type),
                mData.getString("transcodertype"), "transcodertype", -1));
        // Same key that AuthenticationInfoPage uses for its "True"/"False" review item.
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_authentication),
                mData.getString("authentication"), "authentication", -1));
        // "username" and "password" match the key constants of AuthenticationInfoPage, so a rename
        // there must be repeated here.
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_username),
                mData.getString("username"), "username", -1));
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_password),
                mData.getString("password"), "password", -1));
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_zapbeforestream),
                mData.getString("zapbeforestream"), "zapbeforestream", -1));
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_wifi_ssid),
                mData.getString("wifissid"), "wifissid", -1));
    }

    /**
     * Returns true if the page is considered completed. An IP address must be provided.
     */
    @Override
    public boolean isCompleted() {
        // TextUtils.isEmpty treats null and "" alike, and missing ports or a missing description
        // still leave the page complete.
        return !TextUtils.isEmpty(mData.getString("ipaddress"));
    }
}
