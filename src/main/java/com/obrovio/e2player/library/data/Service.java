/*
 * Represents one service by its name and reference, and keeps a list of Event objects that
 * addEvent and cleanOldEvents treat as sorted by start. parseJSON and parseXML each build a new
 * list and swap it in under the instance lock, keeping events in source order. addEvent inserts a
 * single event by start time and removes the events that follow it and overlap it. isSection reads
 * a flag from the reference.
 */
package com.obrovio.e2player.library.data;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Xml;

import com.obrovio.e2player.library.events.EventDispatcher;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Service extends EventDispatcher{
    /**
     * Guarded by this instance's lock in each method shown. The parsers replace the whole list
     * rather than edit it.
     */
    List<Event> mEvents = new ArrayList<>();
    private String mName = null;
    private String mReference = null;

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getReference() {
        return mReference;
    }

    public void setReference(String mReference) {
        this.mReference = mReference;
    }

    public boolean isValid() {
        // A service counts as valid once both name and reference are set, even if they are empty
        // strings.
        return mName != null && mReference != null;
    }

    public boolean isSection() {
        boolean isSection = false;
        if (mReference != null) {
            // The reference is split on colons and its second field checked. For example, 1:64:0
            // gives true, while a reference with only one field gives false.
            String[] refArray = mReference.split(":");
            if (refArray.length >= 2 && refArray[1].equals("64")) {
                isSection = true;
            }
        }
        return isSection;
    }

    public List<Event> getEvents() {
        // Returns the live list, not a copy. Later addEvent or cleanOldEvents calls change what
        // the caller holds, while a parser call swaps in a new list that the caller no longer
        // sees.
        synchronized (this) {
            return mEvents;
        }
    }

    /**
     * Drops events from the head while they ended before now, measured in epoch seconds. It stops
     * at the first event still running or upcoming, so it relies on start order. An event ending
     * exactly now is kept. Holds the lock of addEvent and the parsers.
     */
    public synchronized void cleanOldEvents() {
        while (mEvents != null && mEvents.size() > 0) {
            Event event = mEvents.get(0);
            if (event.getStart() + event.getDuration() >= System.currentTimeMillis() / 1000) {
                break;
            }
            mEvents.remove(0);
        }
    }

    public void addEvent(Event newEvent) {
        synchronized (this) {
            int insertPos = -1;
            // Finds the first event that starts at or after the new one. If there is none, the new
            // event goes at the end.
            for (int i = 0; i < mEvents.size(); i++) {
                Event event = mEvents.get(i);
                if (newEvent.getStart() <= event.getStart()) {
                    insertPos = i;
                    break;
                }
            }

            if (insertPos == -1) {
                insertPos = mEvents.size();
            }

            // Removes the following events that start before the new one ends. For example, with
            // starts 100, 200 and 300 and a new event at 150 lasting 100, position 1 is chosen.
            // The event at 200 is removed because 200 < 250, the one at 300 stays, and the result
            // is 100, 150, 300. An earlier event that runs into the new one is kept. An event with
            // the same start is replaced unless the new duration is zero.
            while (mEvents.size() > insertPos) {
                Event event = mEvents.get(insertPos);
                if (event.getStart() < newEvent.getStart() + newEvent.getDuration()) {
                    mEvents.remove(insertPos);
                } else {
                    break;
                }
            }

            mEvents.add(insertPos, newEvent);
        }
    }

    public void parseJSON(String json) {
        // Events are collected in a local list first, so readers never see a half-built list.
        // Events that fail isValid are dropped.
        List<Event> eventsList = new ArrayList<>();
        JsonReader reader = new JsonReader(new StringReader(json));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equals("events")) {
                    reader.beginArray();

                    while (reader.hasNext()) {
                        Event event = new Event();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name = reader.nextName();

                            // A JSON null for any key is skipped, so that field is left unset.
                            if(reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                            } else if (name.equals("begin_timestamp")) {
                                event.setStart(reader.nextInt());
                            } else if (name.equals("duration_sec")) {
                                event.setDuration(reader.nextInt());
                            } else if (name.equals("id")) {
                                event.setId(reader.nextInt());
                            } else if (name.equals("title")) {
                                event.setTitle(reader.nextString());
                            } else if (name.equals("longdesc")) {
                                event.setDescription(reader.nextString());
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();

                        if (event.isValid()) {
                            eventsList.add(event);
                        }

                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        synchronized (this) {
            mEvents = eventsList;
        }
    }

    public void parseXML(String xml) {
        List<Event> eventsList = new ArrayList<>();
        XmlPullParser xmlParser = Xml.newPullParser();
        try {
            xmlParser.setInput(new StringReader(xml));
            xmlParser.nextTag();
            Event event = null;

            while (xmlParser.next() != XmlPullParser.END_DOCUMENT) {
                if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = xmlParser.getName();
                // Each e2event start tag adds the previous event, if it is valid, and opens a new
                // one. The id, start and duration tags are parsed as int from their raw text.
                if (name.equals("e2event")) {
                    if (event != null && event.isValid()) {
                        eventsList.add(event);
                    }
                    event = new Event();
                } else if (name.equals("e2eventid")) {
                    if (event != null) {
                        event.setId(Integer.parseInt(xmlParser.nextText()));
                    }
                } else if (name.equals("e2eventstart")) {
                    if (event != null) {
                        event.setStart(Integer.parseInt(xmlParser.nextText()));
                    }
                } else if (name.equals("e2eventduration")) {
                    if (event != null) {
                        event.setDuration(Integer.parseInt(xmlParser.nextText()));
                    }
                } else if (name.equals("e2eventtitle")) {
                    if (event != null) {
                        event.setTitle(xmlParser.nextText());
                    }
                } else if (name.equals("e2eventdescriptionextended")) {
                    if (event != null) {
                        event.setDescription(xmlParser.nextText());
                    }
                }
            }

            // Adds the final event, since no later e2event tag will add it.
            if (event != null && event.isValid()) {
                eventsList.add(event);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs even after a parse error, so a failed parse replaces the list with the events read
        // before the error, which may be none.
        synchronized (this) {
            mEvents = eventsList;
        }
    }

    /**
     * Compares by reference only, so names may differ. A null argument, or a reference not set,
     * gives false.
     */
    public boolean isEqualTo(Service serviceItem) {
        return serviceItem != null && mReference != null && mReference.equals(serviceItem.getReference());
    }
}
