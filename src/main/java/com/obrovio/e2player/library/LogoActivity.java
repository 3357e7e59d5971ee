/*
 * Base activity that applies a default font through Calligraphy to every activity built on it. It
 * can also replace the action bar title with a logo bitmap scaled to the bar's height.
 * attachBaseContext wraps the context before onCreate runs. setCustomLogo needs a window with an
 * action bar, since it sets the bar's icon and resizes its home view.
 */
package com.obrovio.e2player.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.eltalor.gbplayer2.R;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LogoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault("fonts/helveticaneue-webfont.ttf");
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    /**
     * back picks the logo variant with a back arrow and enables the home button, whose clicks
     * AboutActivity handles as android.R.id.home.
     */
    protected void setCustomLogo(boolean back) {
        super.setTitle("");
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        // Decodes at the resource's own pixel size with no density scaling; the bitmap is scaled
        // once below instead.
        dimensions.inScaled = false;

        Bitmap bitmap;
        if (back) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_actionbar_back, dimensions);
        } else {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_actionbar, dimensions);
        }
        TypedArray styledAttributes = getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        int actionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        actionBarSize += 2;
        // Keeps the aspect ratio at the bar height plus 2 pixels: a 56 px bar and a 200×100 logo
        // give a height of 58 and a width of 116.
        int width = (int)(actionBarSize * ((float)bitmap.getWidth() / bitmap.getHeight()));
        Bitmap resized = Bitmap.createBitmap(width, actionBarSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resized);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(false);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        Rect dst = new Rect(0, 0, width, actionBarSize);
        canvas.drawBitmap(bitmap , null, dst, paint);
        getActionBar().setIcon(new BitmapDrawable(getResources(), resized));
        ImageView homeView = (ImageView) findViewById(android.R.id.home);
        homeView.setPadding(0, 0, 20, 0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) homeView.getLayoutParams();
        //Setting all margins to 0 (they apply on top of the layout dimensions)
        lp.rightMargin = 0;
        lp.leftMargin = 0;
        lp.bottomMargin = 0;
        lp.topMargin = 0;
        lp.leftMargin = 0;
        // Widens the home view by the 20 px right padding so the logo keeps its full width.
        lp.width = width + 20;
        homeView.setLayoutParams(lp);
        if (back) {
            getActionBar().setHomeButtonEnabled(true);
        }

    }
}
