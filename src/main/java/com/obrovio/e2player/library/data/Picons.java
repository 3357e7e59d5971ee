package com.obrovio.e2player.library.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Xml;

import com.obrovio.e2player.library.database.Address;

import de.eltalor.gbplayer2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Holds picon folder entries read from assets picons/picons.xml, and resolves or draws the logo
 * shown for a service.
 */
@SuppressWarnings("deprecation")
public class Picons {
    private Context mContext;
    private List<Picon> mPicons;
    /**
     * Shared by every caller. getPicon reads its picon path, so setAddress has to run before any
     * getPicon call.
     */
    private static Address mCurrentAddress;
    private static Typeface mTypeface = null;
    private static Typeface mTypefaceBold = null;
    /**
     * Decoded once on first use, then reused for every picon built afterwards.
     */
    private static Bitmap mHDBadgeBitmap = null;

    public Picons(Context context) {
        mContext = context;
        mPicons = new ArrayList<>();
        parseXML(getXml("picons/picons.xml"));
    }

    /**
     * Turns a service reference into a picon file name: every ':' becomes '_' and one trailing '_'
     * is dropped, so "1:0:1:ABC:" gives "1_0_1_ABC". Only one is removed, so "A::" gives "A_".
     */
    public static String getPiconReference(String serviceReference) {
        String tmpRef = serviceReference.replace(':', '_');
        if (tmpRef.endsWith("_")) {
            tmpRef = tmpRef.substring(0, tmpRef.length() - 1);
        }
        return tmpRef;
    }

    public static void setAddress(Address address) {
        mCurrentAddress = address;
    }

    /**
     * Tries the configured folder first, then the first repository entry, then "<reference>.png"
     * inside it. When none of these yields a drawable, it draws a text picon sized from the
     * default picon dimensions.
     */
    public static Drawable getPicon(Context context, Service service) {
        //resolving path to PICON file
        //trying to get path from settings
        String path = mCurrentAddress.getPiconPath();
        // A blank setting falls back to the first entry of getPiconsPaths. Bundled XML entries
        // come before external-storage folders there.
        if (path == null || path.trim().isEmpty()) {
            //trying to get first file from picon repository
            List<Picon> picons = getPiconsPaths(context);
            if (picons.size() > 0) {
                path = picons.get(0).getPath();
            }
        }

        //got path, trying get PICON file
        if (path.startsWith("assets://")) {

            //trying to open file from assets
            InputStream ims = null;
            try {
                String assetsPath = path.substring(9) + "/" + getPiconReference(service.getReference()) + ".png";
                ims = context.getAssets().open(assetsPath);
            } catch (IOException ignored) {}
            if (ims != null) {
                Drawable drawable = Drawable.createFromStream(ims, null);
                try {
                    ims.close();
                } catch (IOException ignored) {}
                // A file that is no image falls through to the drawn default.
                if (drawable != null) {
                    return drawable;
                }
            }
        } else {

            //trying to open file from external storage
            File file = new File(path + "/" + getPiconReference(service.getReference()) + ".png");
            try {
                // A missing file, or one that is no image, also falls through to the drawn default.
                FileInputStream stream = new FileInputStream(file);
                Drawable drawable = Drawable.createFromStream(stream, null);
                stream.close();
                if (drawable != null) {
                    return drawable;
                }
            } catch (IOException ignored) {}
        }

        // create default picon
        return new BitmapDrawable(context.getResources(), buildPicon(context, service,
                context.getResources().getDimensionPixelSize(R.dimen.e2player_picon_default_width),
                context.getResources().getDimensionPixelSize(R.dimen.e2player_picon_default_height)));
    }

    /**
     * Re-reads picons.xml on every call through a new Picons instance. It then appends every entry
     * found directly under e2player on external storage, files as well as folders. listFiles
     * returns null when that directory is absent, and then nothing is appended.
     */
    public static List<Picon> getPiconsPaths(Context context) {
        Picons picons = new Picons(context);
        List<Picon> paths = picons.getPicons();
        String root_sd = Environment.getExternalStorageDirectory().toString();
        File file = new File(root_sd + "/e2player");
        File[] list = file.listFiles();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                Picon picon = new Picon();
                picon.setName(list[i].getName());
                picon.setPath(list[i].getPath());
                paths.add(picon);
            }
        }
        return paths;
    }

    /**
     * The first entry whose trimmed path equals the trimmed argument wins. Returns "" when nothing
     * matches or path is null.
     */
    public static String getNameFromPath(Context context, String path) {
        List<Picon> paths = getPiconsPaths(context);
        for (int i = 0; i < paths.size(); i++) {
            if (paths.get(i) != null && paths.get(i).getPath() != null &&
                    path != null && paths.get(i).getPath().trim().equals(path.trim())) {
                return paths.get(i).getName();
            }
        }
        return "";
    }

    /**
     * Draws a text logo: the name on one or two rows, an optional "+N" time shift at the bottom
     * right, and an HD badge at the top right.
     */
    private static Bitmap buildPicon(Context context, Service service, int piconWidth, int piconHeight) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setTextAlign(Paint.Align.CENTER);

        // Reloaded on every call and kept in the statics. The bold variant is used only for the
        // time-shift text.
        mTypeface = TypefaceUtils.load(context.getAssets(), "fonts/helveticaneuebold-webfont.ttf");
        mTypefaceBold = Typeface.create(mTypeface, Typeface.BOLD);
        paint.setTypeface(mTypeface);

        Bitmap output = Bitmap.createBitmap(piconWidth, piconHeight, Bitmap.Config.ARGB_8888);
        // Inset 1 px at the top and left, and 6 px at the right and bottom. A 220x132 bitmap gives
        // a backRect 213 wide and 125 high, and every position below derives from it.
        Rect backRect = new Rect(1, 1, output.getWidth() - 6, output.getHeight() - 6);
        Canvas canvas = new Canvas(output);

        //Load HD badge
        if (mHDBadgeBitmap == null) {
            mHDBadgeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.picon_hd_badge);
        }

        // The base font is 30% of backRect height, so a height of 125 gives 37.
        int baseFontSize = (int) (backRect.height() * 0.3);
        int fontSize = baseFontSize;
        int textX;
        String firstRow, secondRow, plusValue = null;
        boolean twoRows = false, ishd = false;

        // check is string end with HD
        String serviceName = service.getName().toUpperCase(Locale.getDefault()).trim();

        //check presence of "HD" on service name
        if (serviceName.length() > 2 && serviceName.substring(
                serviceName.length() - 2, serviceName.length()).equals("HD")) {
            // A trailing "HD" is stripped. The length check keeps a name of exactly "HD"
            // unchanged.
            ishd = true;
            serviceName = serviceName.substring(0, serviceName.length() - 2).trim();
        } else if (serviceName.length() > 3 && serviceName.indexOf(" HD ") >= 0) {
            // An inner " HD " collapses to a single space.
            ishd = true;
            serviceName = serviceName.replace(" HD ", " ");
        } else if (serviceName.length() > 3 && serviceName.indexOf("HD ") >= 0) {
            // Matches "HD " anywhere in the name, including at its start.
            ishd = true;
            serviceName = serviceName.replace("HD ", " ");
        }

        //check presence of "+" on service name
        if (serviceName.lastIndexOf(" +") > 0) {
            // Splits at the first '+', so "SKY ONE +1" gives plusValue "+1" and the name "SKY
            // ONE". A leading " +" at index 0 is not treated as a shift.
            plusValue = serviceName.substring(serviceName.indexOf('+')).trim();
            serviceName = serviceName.substring(0, serviceName.indexOf('+')).trim();
        }

        //split service name to rows
        if (serviceName.indexOf(' ') > 0) {
            // Splits at the first space only, so "SKY ONE NEWS" gives "SKY" and "ONE NEWS".
            firstRow = serviceName.substring(0, serviceName.indexOf(' ')).trim();
            secondRow = serviceName.substring(serviceName.indexOf(' ') + 1).trim();
            // A second row of one character is not worth its own row. Both rows are cleared, and
            // the whole name, for example "CHANNEL 4", is drawn on one row.
            if (secondRow.length() > 1) {
                twoRows = true;
            } else {
                firstRow = "";
                secondRow = "";
            }
        } else {
            firstRow = "";
            secondRow = "";
        }

        //in case when there is no spaces in the name, only one row will be shown
        if (firstRow.isEmpty()) {
            firstRow = serviceName;
        }

        //make font big.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xff222222);         //define color
        paint.setTextSize(fontSize);        //define size

        //reduce font size one more, if picon WIDTH less then major name
        while (paint.measureText(firstRow) > backRect.width() * 0.9 && fontSize > 10) {
            // Shrinks until the row fits 90% of the width, stopping at 10 px, so very long names
            // can still overflow.
            paint.setTextSize(--fontSize);
        }

        //draw first row, position define by picon HEIGHT and number of rows
        canvas.drawText(firstRow, backRect.width() / 2 + 1,
                (int) (backRect.height() * (twoRows ? 0.4 : 0.5) + fontSize / 3 + 2), paint);

        //if service name has two rows, we need make second row smaller than first
        if (twoRows) {
            // Centred by default. With a time shift, the row is left-aligned at 10%
            // so the right side stays free for plusValue.
            textX = backRect.width() / 2 + 1;
            // The second row uses 70% of the base size, so 37 gives 25.
            fontSize = (int) (baseFontSize * 0.7); //small font size
            //when PLUS value is present, major name must be shifter to the left
            if (plusValue != null) {
                paint.setTextAlign(Paint.Align.LEFT);
                textX = (int) (backRect.width() * 0.1);
            }
            paint.setTextSize(fontSize);
            //reduce font size one more, if picon WIDTH less then major name
            while (paint.measureText(secondRow) > backRect.width() * 0.8 && fontSize > 10) {
                // The second row must fit 80% of the width, again with 10 px as the lower limit.
                paint.setTextSize(--fontSize);
            }
            paint.setColor(Color.DKGRAY);
            //draw second row, position define by picon HEIGHT
            canvas.drawText(secondRow, textX,
                    (int) (backRect.height() / 3 * 2.3 + fontSize / 3 + 2), paint);
        }

        //show time shift, if need
        if (plusValue != null) {
            // The time shift is drawn bold and right-aligned at 95% of the width, at 90% of the
            // base size, and the regular typeface is restored afterwards.
            fontSize = (int) (baseFontSize * 0.9);
            textX = (int) (0.95 * backRect.width());
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTypeface(mTypefaceBold);
            paint.setTextSize(fontSize);
            // Same baseline as the second row. height / 3 is integer division, so 125 gives 41 *
            // 2.3 = 94.3, plus fontSize / 3 + 2.
            canvas.drawText(plusValue, textX, (int) (backRect.height() / 3 * 2.3 + fontSize / 3 + 2), paint);
            paint.setTypeface(mTypeface);
        }

        //show HD badge if HD word present in service name
        if (ishd) {
            // The badge is 40% of backRect width and 90% of that in height; a width of 213 gives
            // 85x76. Its left edge is 85% of the badge width in from the right of backRect, so it
            // reaches into the right margin.
            int iconWidth = (int) (backRect.width() * 0.4);
            int iconHeight = (int) (iconWidth * 0.9);
            Rect badgeRect = new Rect((int) (backRect.width() - iconWidth * 0.85), 0,
                    (int) (backRect.width() - iconWidth * 0.85) + iconWidth, iconHeight);
            // Clears the shadow and resets alpha so the badge is drawn fully opaque with the paint
            // used for text.
            paint.setShadowLayer(0, 0, 0, 0);
            paint.setAlpha(255);
            canvas.drawBitmap(mHDBadgeBitmap, null, badgeRect, paint);
        }
        return output;
    }

    /**
     * Reads the whole asset into one string with the platform default charset. Returns "" when the
     * file can't be read, and parsing that yields no entries.
     */
    private String getXml(String filename) {
        String xml = "";
        try {
            InputStream asset = mContext.getAssets().open(filename);
            int size = asset.available();
            byte[] buffer = new byte[size];
            asset.read(buffer);
            asset.close();
            xml = new String(buffer);
        } catch (IOException ignored) {
        }
        return xml;
    }

    /**
     * Each <picon> starts a new entry. The previous entry is stored when the next one starts, and
     * the last one is stored after the loop. <name> and <folder> seen before the first <picon> are
     * ignored, and entries lacking either tag are still kept. On a parse error, the entry in
     * progress is dropped.
     */
    private void parseXML(String xml) {
        XmlPullParser xmlParser = Xml.newPullParser();
        try {
            xmlParser.setInput(new StringReader(xml));
            // Consumes the root element, so it is never taken as an entry, whatever its name.
            xmlParser.nextTag();
            Picon picon = null;
            while (xmlParser.next() != XmlPullParser.END_DOCUMENT) {
                if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = xmlParser.getName();
                if (name.equals("picon")) {
                    if (picon != null) {
                        mPicons.add(picon);
                    }
                    picon = new Picon();
                } else if (name.equals("name")) {
                    if (picon != null) {
                        picon.setName(xmlParser.nextText().trim());
                    }
                } else if (name.equals("folder")) {
                    if (picon != null) {
                        picon.setPath(xmlParser.nextText().trim());
                    }
                }
            }
            if (picon != null) {
                mPicons.add(picon);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public List<Picon> getPicons() {
        return mPicons;
    }
}
