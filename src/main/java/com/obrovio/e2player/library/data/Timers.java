/*
 * Holds the receiver's timer list as one shared instance. parseXML turns an XML timer document
 * into Timer objects, swaps them in as the current list and fires a TIMERS_CHANGED ChangeEvent to
 * listeners registered through EventDispatcher. The query methods then split that list by
 * comparing each timer's begin and end times with the current time in seconds. Reading, replacing
 * and clearing the list all happen under the instance monitor.
 */
package com.obrovio.e2player.library.data;

import android.util.Xml;

import com.obrovio.e2player.library.events.EventDispatcher;
import com.obrovio.e2player.library.events.SimpleEvent;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Timers extends EventDispatcher {
    /**
     * Created lazily by getInstance on first call; later calls return the same object.
     */
    private static Timers mInstance = null;

    /**
     * parseXML replaces this with a new list rather than editing it, so a list obtained earlier
     * from getTimers keeps its old contents; clear is the one method that empties it in place.
     */
    private List<Timer> mTimers = new ArrayList<Timer>();

    protected Timers() {}

    public static Timers getInstance() {
        if(mInstance == null) {
            mInstance = new Timers();
        }
        return mInstance;
    }

    /**
     * Builds the new list locally and publishes it only at the end. Each e2timer start tag flushes
     * the timer collected so far and starts a new one, and field tags before the first e2timer are
     * ignored because timer is still null. On an XmlPullParserException or IOException the timer
     * in progress is dropped and the rest is still published, e.g. a failure inside the third
     * e2timer leaves two timers.
     */
    public void parseXML(String xmlData)
    {
        List<Timer> timers = new ArrayList<Timer>();
        XmlPullParser xpp = Xml.newPullParser();
        try {
            xpp.setInput(new StringReader(xmlData));
            // Steps onto the root element, so the loop below begins after it.
            xpp.nextTag();
            Timer timer = null;
            while (xpp.next() != XmlPullParser.END_DOCUMENT) {
                if(xpp.getEventType() == XmlPullParser.START_TAG) {
                    String name = xpp.getName();
                    if (name.equals("e2timer")) {
                        if(timer != null) {
                            timers.add(timer);
                        }
                        timer = new Timer();
                    }
                    else if(name.equals("e2servicereference")) {
                        if(timer != null) {
                            timer.setServiceReference(xpp.nextText());
                        }
                    }
                    else if(name.equals("e2servicename")) {
                        if(timer != null) {
                            timer.setServiceName(xpp.nextText());
                        }
                    }
                    else if(name.equals("e2name")) {
                        if(timer != null) {
                            timer.setName(xpp.nextText());
                        }
                    }
                    else if(name.equals("e2description")) {
                        if(timer != null) {
                            timer.setDescription(xpp.nextText());
                        }
                    }
                    else if(name.equals("e2disabled")) {
                        if(timer != null) {
                            // Numeric fields other than e2repeated have no local catch, so a
                            // non-numeric value throws NumberFormatException out of parseXML past
                            // both outer catches, leaving the current list unchanged and firing no
                            // event.
                            timer.setDisabled(Integer.parseInt(xpp.nextText()));
                        }
                    }
                    else if(name.equals("e2timebegin")) {
                        if(timer != null) {
                            timer.setTimeBegin(Double.parseDouble(xpp.nextText()));
                        }
                    }
                    else if(name.equals("e2timeend")) {
                        if(timer != null) {
                            timer.setTimeEnd(Double.parseDouble(xpp.nextText()));
                        }
                    }
                    else if(name.equals("e2duration")) {
                        if(timer != null) {
                            timer.setDuration(Double.parseDouble(xpp.nextText()));
                        }
                    }
                    else if(name.equals("e2startprepare")) {
                        if(timer != null) {
                            timer.setStartPrepare(Double.parseDouble(xpp.nextText()));
                        }
                    }
                    else if(name.equals("e2justplay")) {
                        if(timer != null) {
                            timer.setJustPlay(Integer.parseInt(xpp.nextText()));
                        }
                    }
                    else if(name.equals("e2afterevent")) {
                        if(timer != null) {
                            timer.setAfterEvent(Integer.parseInt(xpp.nextText()));
                        }
                    }
                    else if(name.equals("e2repeated")) {
                        if(timer != null) {
                            // A non-numeric repeat value becomes 0 instead of aborting the whole
                            // parse.
                            try {
                                timer.setRepeated(Integer.parseInt(xpp.nextText()));
                            }
                            catch (Exception e)
                            {
                                timer.setRepeated(0);
                            }
                        }
                    }
                    else if(name.equals("e2state")) {
                        if(timer != null) {
                            timer.setState(Integer.parseInt(xpp.nextText()));
                        }
                    }
                }
            }
            // The last timer has no following e2timer tag to flush it, so it is added here.
            if(timer != null) {
                timers.add(timer);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The swap and the dispatch share one lock, so listeners run while it is held.
        synchronized(this) {
            mTimers = timers;
            dispatchEvent(new ChangeEvent(ChangeEvent.TIMERS_CHANGED));
        }
    }

    public List<Timer> getTimers() {
        synchronized(this) {
            // Returns the shared list itself, not a copy.
            return mTimers;
        }
    }

    public List<Timer> getQueuedTimers() {
        synchronized(this) {
            long now = System.currentTimeMillis() / 1000;
            List<Timer> timers = new ArrayList<Timer>();
            for(Timer timer : mTimers) {
                // Strictly greater: a timer beginning exactly now, e.g. begin 1000 at now 1000, is
                // reported by getActiveTimers instead.
                if(timer.getTimeBegin() > now) {
                    timers.add(timer);
                }
            }
            return timers;
        }
    }

    public List<Timer> getDoneTimers() {
        synchronized(this) {
            long now = System.currentTimeMillis() / 1000;
            List<Timer> timers = new ArrayList<Timer>();
            for(Timer timer : mTimers) {
                // Strictly less, so a timer ending exactly now still counts as active.
                if(timer.getTimeEnd() < now) {
                    timers.add(timer);
                }
            }
            return timers;
        }
    }

    public List<Timer> getActiveTimers() {
        synchronized(this) {
            long now = System.currentTimeMillis() / 1000;
            List<Timer> timers = new ArrayList<Timer>();
            for(Timer timer : mTimers) {
                // Both bounds are inclusive, e.g. at now 1000 a timer from 900 to 1000 is active.
                if(timer.getTimeBegin() <= now && timer.getTimeEnd() >= now) {
                    timers.add(timer);
                }
            }
            return timers;
        }
    }

    public void clear() {
        synchronized(this) {
            // Callers still holding this list from getTimers see it emptied too.
            mTimers.clear();
            dispatchEvent(new ChangeEvent(ChangeEvent.TIMERS_CHANGED));
        }
    }

    /**
     * Event sent to listeners when the timer list is replaced or cleared.
     */
    public static class ChangeEvent extends SimpleEvent {
        public static final String TIMERS_CHANGED = "timersChanged";

        public ChangeEvent(String type) {
            super(type);
        }
    }
}
