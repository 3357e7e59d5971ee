package com.obrovio.e2player.library.rate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.obrovio.e2player.library.dialogs.DialogBuilder;

import de.eltalor.gbplayer2.R;

/**
 * The "rate this app" prompt. with() starts a new configuration that the static
 * showRateDialogIfMeetsConditions uses; monitor() counts the launches. The state is kept in
 * SharedPreferences.
 */
public class AppRate {
    private static final String PREF_FILE = "app_rate";
    private static final String PREF_INSTALL_DATE = "install_date";
    private static final String PREF_LAUNCH_TIMES = "launch_times";
    private static final String PREF_REMIND_DATE = "remind_date";
    private static final String PREF_SHOW = "show";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static AppRate sInstance;

    private final SharedPreferences mPreferences;
    private int mInstallDays;
    private int mLaunchTimes;
    private int mRemindInterval;
    private boolean mShowNeutralButton;
    private boolean mDebug;
    private OnClickButtonListener mListener;

    private AppRate(Context context) {
        mPreferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static AppRate with(Context context) {
        sInstance = new AppRate(context);
        return sInstance;
    }

    public AppRate setInstallDays(int installDays) {
        mInstallDays = installDays;
        return this;
    }

    public AppRate setLaunchTimes(int launchTimes) {
        mLaunchTimes = launchTimes;
        return this;
    }

    /**
     * In days after "remind me later".
     */
    public AppRate setRemindInterval(int remindInterval) {
        mRemindInterval = remindInterval;
        return this;
    }

    public AppRate setShowNeutralButton(boolean showNeutralButton) {
        mShowNeutralButton = showNeutralButton;
        return this;
    }

    /**
     * In debug the dialog shows whatever the conditions.
     */
    public AppRate setDebug(boolean debug) {
        mDebug = debug;
        return this;
    }

    public AppRate setOnClickButtonListener(OnClickButtonListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Records the first launch date once and counts this launch.
     */
    public void monitor() {
        SharedPreferences.Editor editor = mPreferences.edit();
        if (!mPreferences.contains(PREF_INSTALL_DATE)) {
            editor.putLong(PREF_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(PREF_LAUNCH_TIMES, mPreferences.getInt(PREF_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    /**
     * Shows the dialog once the launches, the days since the first launch and the days since
     * "remind me later" reach the configured values, unless the user has rated or declined.
     */
    public static void showRateDialogIfMeetsConditions(Activity activity) {
        if (sInstance.mDebug || sInstance.meetsConditions()) {
            sInstance.showRateDialog(activity);
        }
    }

    private boolean meetsConditions() {
        long now = System.currentTimeMillis();
        return mPreferences.getBoolean(PREF_SHOW, true)
                && mPreferences.getInt(PREF_LAUNCH_TIMES, 0) >= mLaunchTimes
                && now - mPreferences.getLong(PREF_INSTALL_DATE, now) >= mInstallDays * DAY_MILLIS
                && now - mPreferences.getLong(PREF_REMIND_DATE, 0) >= mRemindInterval * DAY_MILLIS;
    }

    /**
     * Rating and declining both end the prompts; "later" starts the remind interval. Each button
     * reports its DialogInterface.BUTTON_* value to the listener.
     */
    private void showRateDialog(final Activity activity) {
        DialogBuilder builder = new DialogBuilder(activity);
        builder.setTitle(R.string.rate_title);
        builder.setMessage(R.string.rate_message);
        builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPreferences.edit().putBoolean(PREF_SHOW, false).apply();
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
                mListener.onClickButton(which);
            }
        });
        if (mShowNeutralButton) {
            builder.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mPreferences.edit().putLong(PREF_REMIND_DATE, System.currentTimeMillis()).apply();
                    mListener.onClickButton(which);
                }
            });
        }
        builder.setNegativeButton(R.string.rate_no_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPreferences.edit().putBoolean(PREF_SHOW, false).apply();
                mListener.onClickButton(which);
            }
        });
        builder.show();
    }
}
