package com.obrovio.e2player.library.wizard.model;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.obrovio.e2player.library.wizard.ui.DynDNSInfoFragment;

import de.eltalor.gbplayer2.R;

import java.util.ArrayList;

/**
 * Page which contains the DynDNS address for manual connections.
 *
 */
public class DynDNSInfoPage extends Page {
    // Page context.
    private Context mContext;

    /**
     * Class constructor. Context is needed to get strings from resources.
     * @param callbacks Model callbacks
     * @param title Screen title
     * @param context Application context
     */
    public DynDNSInfoPage(ModelCallbacks callbacks, String title, Context context) {
        super(callbacks, title);
        // Kept to resolve resource strings when building review items.
        mContext = context;
    }

    /**
     * Instantiates a new DynDNSInfoFragment instance.
     */
    @Override
    public Fragment createFragment() {
        return DynDNSInfoFragment.create(getKey());
    }

    /**
     * Returns review items. These data will be used by ReviewFragment.
     * @param dest Review items
     */
    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // Uses ConnectionInfoPage's key, so the DynDNS address is stored under the same name as on
        // the manual connection pages.
        dest.add(new ReviewItem(mContext.getResources().
                getString(R.string.wizard_dydns_address),
                mData.getString(ConnectionInfoPage.DYNDNS_ADDRESS_DATA_KEY),
                ConnectionInfoPage.DYNDNS_ADDRESS_DATA_KEY, -1));
    }

    /**
     * Returns true if the page is considered completed. A DynDNS address must be provided.
     */
    @Override
    public boolean isCompleted() {
        // Completion here requires only the DynDNS address, unlike the manual pages, which require
        // an IP address.
        return !TextUtils.isEmpty(mData.getString(ConnectionInfoPage.DYNDNS_ADDRESS_DATA_KEY));
    }
}
