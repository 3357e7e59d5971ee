/*
 * Shows an about screen with a line giving the app name, its installed version and the device
 * model, board and maker. Two tappable texts open the web page and start an email to the address,
 * both held in string resources. The action bar's up button closes the screen.
 */
package com.obrovio.e2player.library;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.eltalor.gbplayer2.R;

public class AboutActivity extends LogoActivity {

    private TextView mHelpButton;
    private TextView mContactButton;
    private TextView mDeviceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        setCustomLogo(true);
        setTitle(R.string.about_title);

        mHelpButton = (TextView) findViewById(R.id.about_help);
        mContactButton = (TextView) findViewById(R.id.about_contact);
        mDeviceText = (TextView) findViewById(R.id.about_device);

        try {
            // Looks up this app's own package for its version name; if the lookup throws, the
            // device line keeps whatever text the layout gives it.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mDeviceText.setText(getResources().getString(R.string.app_name)  + " " + pInfo.versionName +
                    " - " + Build.MODEL + " (" + Build.BOARD + " - " +
                    Build.MANUFACTURER + ")");
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getResources().getString(R.string.about_website);
                // An ACTION_VIEW intent with the parsed address lets the system choose which app
                // opens it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        mContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SENDTO with a mailto address limits the choice to email apps, and the chooser
                // asks every time instead of using a default.
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", getResources().getString(R.string.about_email), null));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Contact request");
                startActivity(Intent.createChooser(intent, "Send email..."));
            }
        });
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The home item is the logo icon enabled by setCustomLogo(true); tapping it just closes
        // this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }


}
