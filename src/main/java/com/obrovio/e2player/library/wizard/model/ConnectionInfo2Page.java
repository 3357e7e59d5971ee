package com.obrovio.e2player.library.wizard.model;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.obrovio.e2player.library.wizard.ui.ConnectionInfo2Fragment;

import de.eltalor.gbplayer2.R;

import java.util.ArrayList;

/**
 * Page which contains all connection data for manual connections. Unlike ConnectionInfoPage,
 * also contains transcoder port.
 *
 */
public class ConnectionInfo2Page extends Page {

    /**
     * Connection info keys.
     */
    public static final String IP_ADDRESS_DATA_KEY = "ipaddress";
    /**
     * These keys match ConnectionInfoPage's, and DynDNSInfoPage reads the DynDNS value through
     * that class's constant.
     */
    public static final String DYNDNS_ADDRESS_DATA_KEY = "dyndnsaddress";
    public static final String HTTP_PORT_DATA_KEY = "httport";
    public static final String STREAMING_PORT_DATA_KEY = "streamingport";
    public static final String TRANSCODER_PORT_DATA_KEY = "transcoderport";

    // Page context.
    private Context mContext;

    /**
     * Class constructor. Context is needed to get strings from resources.
     * @param callbacks Model callbacks
     * @param title Screen title
     * @param context Application context
     */
    public ConnectionInfo2Page(ModelCallbacks callbacks, String title, Context context) {
        super(callbacks, title);
        mContext = context;
    }

    /**
     * Instantiates a new ConnectionInfo2Fragment instance.
     */
    @Override
    public Fragment createFragment() {
        return ConnectionInfo2Fragment.create(getKey());
    }

    /**
     * Returns review items. These data will be used by ReviewFragment.
     * @param dest Review items
     */
    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // These defaults are used only for display when a port was left empty. They are not
        // written back into the page data, so mData still holds the empty value.
        String httpPort = "80";
        String streamingPort = "8001";
        String transcoderPort = "8002";
        if(mData.getString(HTTP_PORT_DATA_KEY) != null &&
                mData.getString(HTTP_PORT_DATA_KEY).length() > 0)
            httpPort = mData.getString(HTTP_PORT_DATA_KEY);
        if(mData.getString(STREAMING_PORT_DATA_KEY) != null &&
                mData.getString(STREAMING_PORT_DATA_KEY).length() > 0)
            streamingPort = mData.getString(STREAMING_PORT_DATA_KEY);
        if(mData.getString(TRANSCODER_PORT_DATA_KEY) != null &&
                mData.getString(TRANSCODER_PORT_DATA_KEY).length() > 0)
            transcoderPort = mData.getString(TRANSCODER_PORT_DATA_KEY);
        // The IP and DynDNS addresses are shown as stored, possibly null, with no defaults.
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
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_transcoder_port),
                transcoderPort, TRANSCODER_PORT_DATA_KEY, -1));
    }

    /**
     * Returns true if the page is considered completed. An IP address must be provided.
     */
    @Override
    public boolean isCompleted() {
        // Only the IP address decides completion; a DynDNS address alone does not complete this
        // page.
        return !TextUtils.isEmpty(mData.getString(IP_ADDRESS_DATA_KEY));
    }
}
