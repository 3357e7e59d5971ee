/*
 * Holds one bouquet's channel list and attaches programme-guide events to those channels. parseXML
 * turns a service-list XML reply into Service objects and swaps them in as one new list.
 * parseEpgJSON matches each event in a JSON reply to those services by reference, so it only has
 * an effect after a service list has been parsed. Both parsers end by dispatching
 * SERVICES_CHANGED. readServices hands this bouquet to ConnectionManager to request its services.
 */
package com.obrovio.e2player.library.data;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Xml;

import com.obrovio.e2player.library.events.SimpleEvent;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Bouquet extends Service {

    /**
     * This class replaces the list rather than changing it, so a list a reader obtained earlier
     * keeps its contents after a new parse.
     */
    private List<Service> mServices = new ArrayList<Service>();

    public Bouquet() {
        super();
    }

    public void readServices() {
        ConnectionManager.getInstance().getServices(this);
    }

    public void parseEpgJSON(String data) {

        JsonReader reader = new JsonReader(new StringReader(data));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Top-level keys other than "events" are skipped, so the reply may carry extra
                // fields.
                if (name.equals("events")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Event e2event = new Event();
                        String sref = null;

                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name2 = reader.nextName();
                            // Skip null values
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                                continue;
                            }

                            if (name2.equals("begin_timestamp")) {
                                e2event.setStart(reader.nextInt());
                            } else if (name2.equals("duration_sec")) {
                                e2event.setDuration(reader.nextInt());
                            } else if (name2.equals("id")) {
                                e2event.setId(reader.nextInt());
                            } else if (name2.equals("title")) {
                                e2event.setTitle(reader.nextString());
                            } else if (name2.equals("longdesc")) {
                                e2event.setDescription(reader.nextString());
                            } else if (name2.equals("sref")) {
                                // The reference is kept until the object closes because the key
                                // may arrive before or after the event fields.
                                sref = reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        if (e2event.isValid()) {
                            // The event goes to every service whose reference equals sref, so two
                            // entries with one reference share the same Event object. An event
                            // with no sref matches none, because equals(null) is false.
                            for (int j = 0; j < mServices.size(); j++) {
                                Service s = mServices.get(j);
                                if (s.getReference().equals(sref)) {
                                    s.addEvent(e2event);
                                }
                            }
                        }
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        dispatchEvent(new Bouquet.ChangeEvent(ChangeEvent.SERVICES_CHANGED));
    }

    @Override
    public void parseXML(String data) {
        List<Service> services = new ArrayList<Service>();
        Service service = null;
        XmlPullParser parser = Xml.newPullParser();
        String name;
        try {
            parser.setInput(new StringReader(data));
            parser.nextTag();

            // A service is committed when the next e2service opens or after the loop, so its name
            // and reference may come in either order. Example: one e2service holding name "A" and
            // reference "R" becomes one Service when the document ends, if isValid passes.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                name = parser.getName();
                if (name.equals("e2service")) {
                    if (service != null && service.isValid()) {
                        services.add(service);
                    }
                    service = new Service();
                } else if (name.equals("e2servicename")) {
                    // Name or reference tags before the first e2service are ignored because no
                    // service exists yet.
                    if (service != null) {
                        service.setName(parser.nextText());
                    }
                } else if (name.equals("e2servicereference")) {
                    if (service != null) {
                        service.setReference(parser.nextText());
                    }
                }
            }
            if (service != null && service.isValid()) {
                services.add(service);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // getServices takes the same lock, so another thread cannot read the list between the swap
        // and the dispatch.
        synchronized (this) {
            mServices = services;
            dispatchEvent(new Bouquet.ChangeEvent(ChangeEvent.SERVICES_CHANGED));
        }
    }

    public List<Service> getServices() {
        synchronized (this) {
            return mServices;
        }
    }

    /**
     * Builds a new list in the original order with section entries left out; the stored list is
     * read without the lock.
     */
    public List<Service> getServicesWithoutSections() {
        List<Service> services = new ArrayList<Service>();
        Iterator<Service> iter = mServices.iterator();
        while (iter.hasNext()) {
            Service service = iter.next();
            if (!service.isSection()) {
                services.add(service);
            }
        }
        return services;
    }

    public static class ChangeEvent extends SimpleEvent {
        public static final String SERVICES_CHANGED = "servicesChanged";

        public ChangeEvent(String inType) {
            super(inType);
        }
    }

}
