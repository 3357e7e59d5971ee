package com.obrovio.e2player.library.wizard.model;

import android.support.v4.app.Fragment;

import com.obrovio.e2player.library.wizard.ui.ConnectionTypeFragment;

import java.util.ArrayList;

/**
 * First wizard page: the receiver is either found on the network or entered by hand.
 */
public class ConnectionTypePage extends Page {
    /**
     * True for a receiver found on the network, false for one entered by hand; unset until chosen.
     */
    public static final String AUTOMATIC_DATA_KEY = "automatic";

    public ConnectionTypePage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return ConnectionTypeFragment.create(getKey());
    }

    /**
     * The choice is not part of the stored address, so it adds no review items.
     */
    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
    }

    @Override
    public boolean isCompleted() {
        return mData.containsKey(AUTOMATIC_DATA_KEY);
    }

    public boolean isAutomatic() {
        return mData.getBoolean(AUTOMATIC_DATA_KEY);
    }
}
