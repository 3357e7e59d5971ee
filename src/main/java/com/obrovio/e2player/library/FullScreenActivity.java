/*
 * Plays video in a fullscreen activity built around a VideoFragment. Tapping the content while the
 * system bars are visible hides the on-screen display and, one second later, hides the bars again;
 * the bars coming back show the display. On small and normal screens it also reads the
 * rotation-vector sensor between onResume and onPause. It closes itself once the phone has been
 * held steady in landscape and then steady in portrait. It registers with ConnectionManager in
 * onCreate and unregisters in onDestroy.
 */
package com.obrovio.e2player.library;

import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.fragments.VideoFragment;

import de.eltalor.gbplayer2.R;

import java.util.Timer;
import java.util.TimerTask;

public class FullScreenActivity extends BaseActivity implements SensorEventListener{

    /**
     * True while the system bars are shown; set by the visibility listener and read by the click
     * listener.
     */
    private boolean mIsVisible = false;
    private VideoFragment mVideoFragment;
    private Timer mTimer = new Timer();
    private SensorManager mSensorManager;
    private Sensor mRotation;
    private int mLastOrientationState;
    /**
     * Number of consecutive readings since the last state change that matched it; it keeps growing
     * past 5, so each steady state acts only once per run.
     */
    private int mLastOrientationCount;
    /**
     * Set once landscape has been held steady; only then can a steady portrait close the activity.
     */
    private boolean mDidLandscape;

    /**
     * Roughly 180/π with the sign flipped, turning radians into degrees; the sign has no effect on
     * the state because the ±45 limits in update are symmetric.
     */
    private final static int FROM_RADS_TO_DEGS = -57;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(R.layout.full_screen_activity);

        // The sensor fields are only set here, so every later sensor use repeats the same
        // screen-size check.
        if (isSmallScreen()) {
            mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
            mRotation = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            mLastOrientationState = 0;
            mLastOrientationCount = 0;
            mDidLandscape = false;
        }
        // After a recreation the fragment manager has already restored the video fragment.
        FragmentManager fm = getSupportFragmentManager();
        // Without this lookup a recreated activity would add a second VideoFragment on top of the
        // restored one.
        mVideoFragment = (VideoFragment) fm.findFragmentById(R.id.video_fragment_container);
        if (mVideoFragment == null) {
            mVideoFragment = new VideoFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.video_fragment_container, mVideoFragment);
            ft.commit();
        }

        findViewById(android.R.id.content)
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // SYSTEM_UI_FLAG_VISIBLE means the system bars were brought back, so leave
                        // fullscreen and show the OSD with them.
                        mIsVisible = visibility == View.SYSTEM_UI_FLAG_VISIBLE;
                        if (mIsVisible) {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            mVideoFragment.showOSD();
                        }
                    }
                });
        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsVisible) {
                    hideOSD();
                }
            }
        });
        ConnectionManager.getInstance().registerActivity(this);
    }

    private boolean isSmallScreen() {
        // Masks the size bits of screenLayout and accepts the small and normal size classes, so
        // large and xlarge screens never use the sensor.
        return (getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL ||
                (getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (isSmallScreen()) {
            mSensorManager.registerListener(this, mRotation, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isSmallScreen()) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer drops any pending re-hide scheduled by hideOSD.
        mTimer.cancel();
        ConnectionManager.getInstance().unregisterActivity(this);
    }

    private void hideOSD() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mVideoFragment.hideOSD();
                // Timer tasks run on the timer's own thread, so the window changes are posted back
                // to the UI thread.
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getWindow().setFlags(
                                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                getWindow().getDecorView().setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                            }
                        });
                    }
                }, 1000);
            }
        });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (isSmallScreen() && event.sensor == mRotation) {
            if (event.values.length > 4) {
                // Keeps only the first four rotation-vector components (x, y, z and the scalar
                // part) for getRotationMatrixFromVector.
                float[] truncatedRotationVector = new float[4];
                System.arraycopy(event.values, 0, truncatedRotationVector, 0, 4);
                update(truncatedRotationVector);
            } else {
                update(event.values);
            }
        }
    }
    private void update(float[] vector) {
        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, vector);

        int worldAxisX = SensorManager.AXIS_X;
        int worldAxisZ = SensorManager.AXIS_Z;

        float[] adjustedRotationMatrix = new float[9];
        // Mapping X to X and Y to Z measures the angles relative to the device held upright rather
        // than lying flat.
        SensorManager.remapCoordinateSystem(rotationMatrix, worldAxisX, worldAxisZ,
                adjustedRotationMatrix);

        float[] orientation = new float[3];
        SensorManager.getOrientation(adjustedRotationMatrix, orientation);

        float pitch = orientation[1] * FROM_RADS_TO_DEGS;
        float roll = orientation[2] * FROM_RADS_TO_DEGS;

        int orientationState;
        // Example: pitch 0.5 rad gives −28.5 and roll 0.2 rad gives −11.4, both inside ±45, so
        // portrait; a roll of 1.0 rad gives −57 and makes it landscape.
        if (pitch >= -45 && pitch < 45 && roll < 45 && roll > -45) {
            orientationState = 0; // portrait
        } else {
            orientationState = 1; // landscape
        }

        // A state change restarts the count, so a state acts only after it is seen on six readings
        // in a row: the change itself plus five more.
        if (orientationState != mLastOrientationState) {
            mLastOrientationState = orientationState;
            mLastOrientationCount = 0;
        } else {
            mLastOrientationCount++;
            if (mLastOrientationCount == 5) {
                if (mLastOrientationState == 1) {
                    mDidLandscape = true;
                } else {
                    if (mDidLandscape) {
                        // Posted to the UI thread; this happens only when a steady portrait
                        // follows a steady landscape.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("test" , "FINISH");
                                finish();
                            }
                        });
                    }
                }
            }
        }
    }
}
