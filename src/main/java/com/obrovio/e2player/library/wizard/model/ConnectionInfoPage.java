package com.obrovio.e2player.library.wizard.model;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.obrovio.e2player.library.wizard.ui.ConnectionInfoFragment;

import de.eltalor.gbplayer2.R;

import java.util.ArrayList;

/**
 * Page which contains all connection data for manual connections.
 *
 */
public class ConnectionInfoPage extends Page {
    /**
     * Connection info keys.
     */
    public static final String IP_ADDRESS_DATA_KEY = "ipaddress";
    /**
     * DynDNSInfoPage reads and checks its value through this constant.
     */
    public static final String DYNDNS_ADDRESS_DATA_KEY = "dyndnsaddress";
    public static final String HTTP_PORT_DATA_KEY = "httport";
    public static final String STREAMING_PORT_DATA_KEY = "streamingport";

    // Page context.
    private Context mContext;

    /**
     * Class constructor. Context is needed to get strings from resources.
     * @param callbacks Model callbacks
     * @param title Screen title
     * @param context Application context
     */
    public ConnectionInfoPage(ModelCallbacks callbacks, String title, Context context) {
        super(callbacks, title);
        mContext = context;
    }

    /**
     * Instantiates a new ConnectionInfoFragment instance.
     */
    @Override
    public Fragment createFragment() {
        return ConnectionInfoFragment.create(getKey());
    }

    /**
     * Returns review items. These data will be used by ReviewFragment.
     * @param dest Review items
     */
    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // These are display-only defaults for empty ports; the stored data is left untouched.
        String httpPort = "80";
        String streamingPort = "8001";
        if(mData.getString(HTTP_PORT_DATA_KEY) != null &&
                mData.getString(HTTP_PORT_DATA_KEY).length() > 0)
            httpPort = mData.getString(HTTP_PORT_DATA_KEY);
        if(mData.getString(STREAMING_PORT_DATA_KEY) != null &&
                mData.getString(STREAMING_PORT_DATA_KEY).length() > 0)
            streamingPort = mData.getString(STREAMING_PORT_DATA_KEY);
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_ip_address),
                mData.getString(IP_ADDRESS_DATA_KEY), IP_ADDRESS_DATA_KEY, -1));
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_dydns_address),
                mData.getString(DYNDNS_ADDRESS_DATA_KEY), DYNDNS_ADDRESS_DATA_KEY, -1));
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_http_port), httpPort, HTTP_PORT_DATA_KEY, -1));
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_streaming_port),
                streamingPort, STREAMING_PORT_DATA_KEY, -1));
        // The transcoder port row is always present but always null here, so the review list has
        // the same rows as ConnectionInfo2Page. The literal must match TRANSCODER_PORT_DATA_KEY
        // there.
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_transcoder_port),
                null, "transcoderport", -1));
    }

    /**
     * Returns true if the page is considered completed. An IP address must be provided.
     */
    @Override
    public boolean isCompleted() {
        // Only the IP address decides completion. Empty ports only get display defaults, and the
        // DynDNS address is optional.
        return !TextUtils.isEmpty(mData.getString(IP_ADDRESS_DATA_KEY));
    }
}
