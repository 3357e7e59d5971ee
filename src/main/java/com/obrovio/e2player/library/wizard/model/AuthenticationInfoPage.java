package com.obrovio.e2player.library.wizard.model;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.obrovio.e2player.library.wizard.ui.AuthenticationInfoFragment;

import de.eltalor.gbplayer2.R;

import java.util.ArrayList;

/**
 * Page which contains authentication data.
 *
 */
public class AuthenticationInfoPage extends Page {

    /**
     * Authentication data keys.
     */
    public static final String USERNAME_DATA_KEY = "username";
    /**
     * AutomaticConnectionInfoPage also reads these keys as the literal strings "username" and
     * "password", so both must stay in step.
     */
    public static final String PASSWORD_DATA_KEY = "password";

    // Page context.
    private Context mContext;

    /**
     * Class constructor. Context is needed to get strings from resources.
     * @param callbacks Model callbacks
     * @param title Screen title
     * @param context Application context
     */
    public AuthenticationInfoPage(ModelCallbacks callbacks, String title, Context context) {
        super(callbacks, title);
        mContext = context;
    }

    /**
     * Instantiates a new AuthenticationInfoFragment instance.
     */
    @Override
    public Fragment createFragment() {
        return AuthenticationInfoFragment.create(getKey());
    }

    /**
     * Returns review items. These data will be used by ReviewFragment.
     * @param dest Review items
     */
    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // Credentials are listed only when both are non-empty. If either is missing, the page
        // reports "False" and shows null for both, even a username that was typed.
        if( (mData.getString(USERNAME_DATA_KEY) != null &&
                mData.getString(USERNAME_DATA_KEY).length() > 0) &&
                (mData.getString(PASSWORD_DATA_KEY) != null &&
                        mData.getString(PASSWORD_DATA_KEY).length() > 0) ) {
            // The "authentication" key has no constant here; AutomaticConnectionInfoPage uses the
            // same literal.
            dest.add(new ReviewItem(mContext.getResources().
                    getString(R.string.wizard_authentication), "True",
                    "authentication", -1));
            dest.add(new ReviewItem(mContext.getResources().
                    getString(R.string.wizard_username), mData.getString(USERNAME_DATA_KEY),
                    USERNAME_DATA_KEY, -1));
            dest.add(new ReviewItem(mContext.getResources().
                    getString(R.string.wizard_password), mData.getString(PASSWORD_DATA_KEY),
                    PASSWORD_DATA_KEY, -1));
        } else {
            dest.add(new ReviewItem(mContext.getResources().
                    getString(R.string.wizard_authentication), "False",
                    "authentication", -1));
            dest.add(new ReviewItem(mContext.getResources().
                    getString(R.string.wizard_username), null,
                    USERNAME_DATA_KEY, -1));
            dest.add(new ReviewItem(mContext.getResources().
                    getString(R.string.wizard_password), null,
                    PASSWORD_DATA_KEY, -1));
        }
    }

    /**
     * Returns true if the page is considered completed. Both a username and a password must be set.
     */
    @Override
    public boolean isCompleted() {
        // This is the same test as the review check, so the page counts as complete exactly when
        // the review shows "True".
        return !TextUtils.isEmpty(mData.getString(USERNAME_DATA_KEY)) &&
                !TextUtils.isEmpty(mData.getString(PASSWORD_DATA_KEY));
    }
}
