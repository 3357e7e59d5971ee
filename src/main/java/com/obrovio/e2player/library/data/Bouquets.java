/*
 * Keeps the app-wide list of bouquets and keeps their now/next information current. parseXML turns
 * a bouquet-list XML reply into Bouquet objects and asks each one to fetch its services. It then
 * publishes the list with BOUQUETS_CHANGED and requests now/next data for each bouquet. A Handler
 * repeats the now/next request every five minutes, starting when the single instance is built.
 */
package com.obrovio.e2player.library.data;

import android.os.Handler;
import android.util.Xml;

import com.obrovio.e2player.library.events.EventDispatcher;
import com.obrovio.e2player.library.events.SimpleEvent;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Bouquets extends EventDispatcher {

    private List<Bouquet> mBouquets = new ArrayList<Bouquet>();
    private static Bouquets mInstance = null;
    /**
     * The no-argument constructor binds it to the Looper of the thread that first calls
     * getInstance. That thread must have a Looper, or construction throws.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            loadNowNext();
            // Reschedules itself every 300000 ms, which is five minutes; nothing in this class
            // removes the callback.
            handler.postDelayed(this, 300000);
        }
    };

    protected Bouquets() {
        // The first run happens while the list is still empty, so it only schedules the next tick.
        runnable.run();
    }

    public static Bouquets getInstance() {
        if (mInstance == null) {
            mInstance = new Bouquets();
        }
        return mInstance;
    }

    private void loadNowNext() {
        for (int i = 0; i < mBouquets.size(); i++) {
            Bouquet bouquet = mBouquets.get(i);
            // Sends one now/next request per bouquet, in list order.
            ConnectionManager.getInstance().getNowNext(bouquet);
        }
    }

    public void parseXML(String data) {
        List<Bouquet> bouquets = new ArrayList<Bouquet>();
        Bouquet bouquet = null;
        XmlPullParser parser = Xml.newPullParser();
        String name;
        try {
            parser.setInput(new StringReader(data));
            parser.nextTag();

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                name = parser.getName();
                if (name.equals("e2service")) {
                    if (bouquet != null && bouquet.isValid()) {
                        // Services are requested as each bouquet is committed, before the new list
                        // is published.
                        bouquet.readServices();
                        bouquets.add(bouquet);
                    }

                    bouquet = new Bouquet();
                } else if (name.equals("e2servicename")) {
                    if (bouquet != null) {
                        bouquet.setName(parser.nextText());
                    }
                } else if (name.equals("e2servicereference")) {
                    if (bouquet != null) {
                        bouquet.setReference(parser.nextText());
                    }
                }

            }
            if (bouquet != null && bouquet.isValid()) {
                bouquet.readServices();
                bouquets.add(bouquet);
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        synchronized (this) {
            mBouquets = bouquets;
            dispatchEvent(new Bouquets.ChangeEvent(ChangeEvent.BOUQUETS_CHANGED));

            // Refresh now/next information for the newly read bouquets.
            loadNowNext();
        }
    }

    public List<Bouquet> getBouquets() {
        synchronized (this) {
            return mBouquets;
        }
    }

    public Bouquet getBouquetFromReference(String sRef) {
        synchronized (this) {
            Iterator<Bouquet> iter = mBouquets.iterator();
            while (iter.hasNext()) {
                Bouquet bouquet = iter.next();
                // The first bouquet whose reference equals sRef is returned; null when none
                // matches.
                if (bouquet.getReference().equals(sRef)) {
                    return bouquet;
                }
            }
        }
        return null;
    }

    public void clear() {
        synchronized (this) {
            // Unlike parseXML, this empties the current list in place, so a list obtained earlier
            // from getBouquets becomes empty too.
            mBouquets.clear();

            dispatchEvent(new Bouquets.ChangeEvent(ChangeEvent.BOUQUETS_CHANGED));
        }
    }

    public static class ChangeEvent extends SimpleEvent {
        public static final String BOUQUETS_CHANGED = "bouquetsChanged";

        public ChangeEvent(String inType) {
            super(inType);
        }
    }
}
