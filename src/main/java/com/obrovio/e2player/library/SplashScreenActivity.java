package com.obrovio.e2player.library;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import de.eltalor.gbplayer2.R;

/**
 * Launcher screen: shows the logo for a moment, then opens MainActivity and finishes, so Back
 * from the main screen does not return here. MainActivity also restarts through this screen.
 */
public class SplashScreenActivity extends LogoActivity {

    private static final int SPLASH_DURATION = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_actionbar);
        setContentView(logo);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                finish();
            }
        }, SPLASH_DURATION);
    }
}
