/*
 * Keeps the app-wide list of recording directories. parseXML creates a Location for each
 * e2location tag, has it request its movies at once, and then publishes the new list with
 * LOCATIONS_CHANGED. refresh requests movies again for the current list. getLocation looks up one
 * entry by path.
 */
package com.obrovio.e2player.library.data;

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

public class Locations extends EventDispatcher {

    private List<Location> mLocations = new ArrayList<Location>();
    private static Locations mInstance = null;

    public static Locations getInstance()
    {
        // Creates the instance on the first call and returns the same object on every later call.
        if( mInstance == null) {
            mInstance = new Locations();
        }

        return mInstance;
    }

    public void parseXML(String data) {
        List<Location> locations = new ArrayList<Location>();
        Location location = null;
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
                if (name.equals("e2location")) {
                    // Each entry is added without a validity check. Its movie request goes out
                    // before the list below is published.
                    location = new Location();
                    location.setLocation(parser.nextText());
                    location.readMovies();
                    locations.add(location);
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the XML was cut short, the locations read before the error are still published.
        synchronized (this) {
            mLocations = locations;
            dispatchEvent(new Locations.ChangeEvent(ChangeEvent.LOCATIONS_CHANGED));
        }
    }

    public List<Location> getLocations() {
        synchronized (this) {
            return mLocations;
        }
    }

    /**
     * Empties the current list in place, unlike parseXML, which swaps in a new one. Lists already
     * returned by getLocations are emptied too.
     */
    public void clear() {
        synchronized (this) {
            mLocations.clear();

            dispatchEvent(new Locations.ChangeEvent(ChangeEvent.LOCATIONS_CHANGED));
        }
    }

    /**
     * Only requests movies again; the set of locations stays the same until parseXML runs again.
     */
    public void refresh() {
        synchronized (this) {
            Iterator<Location> iter = mLocations.iterator();
            while (iter.hasNext()) {
                Location location = iter.next();
                location.readMovies();
            }
        }
    }

    public Location getLocation(String pLocation) {
        synchronized (this) {
            Iterator<Location> iter = mLocations.iterator();
            while (iter.hasNext()) {
                Location location = iter.next();
                // Needs an exact string match on the path. The first match is returned, or null if
                // none matches.
                if (location.getLocation().equals(pLocation)) {
                    return location;
                }
            }
        }
        return null;
    }

    public static class ChangeEvent extends SimpleEvent {
        public static final String LOCATIONS_CHANGED = "locationsChanged";

        public ChangeEvent(String inType) {
            super(inType);
        }
    }

}
