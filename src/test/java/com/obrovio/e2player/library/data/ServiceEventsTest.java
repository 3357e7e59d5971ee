/*
 * Checks Service's list of EPG events. addEvent keeps the list sorted by start and removes the
 * events that a new one overlaps, and cleanOldEvents removes the events that have ended by the
 * current time. The JSON parsers of Service and Bouquet skip entries that lack a start, a duration
 * or a title. Events are built with the event helper and compared through titles, which returns
 * the titles in list order.
 */
package com.obrovio.e2player.library.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The EPG list of a service: insertion, clean-up of ended events and the parsers' filter. */
@RunWith(RobolectricTestRunner.class)
public class ServiceEventsTest {
    /**
     * Two service references that differ in one field; parseEpgJSON assigns each event to the
     * service whose reference equals its sref.
     */
    private static final String ALPHA = "1:0:1:1:1:1:C00000:0:0:0:";
    private static final String BETA = "1:0:1:2:1:1:C00000:0:0:0:";

    private static Event event(String title, int start, int duration) {
        Event event = new Event();
        event.setTitle(title);
        event.setStart(start);
        event.setDuration(duration);
        return event;
    }

    private static List<String> titles(Service service) {
        List<String> titles = new ArrayList<String>();
        for (Event event : service.getEvents()) {
            titles.add(event.getTitle());
        }
        return titles;
    }

    @Test
    public void addEventKeepsStartOrderAndDropsLaterEventsItOverlaps() {
        Service service = new Service();
        service.addEvent(event("A", 1000, 60));
        service.addEvent(event("C", 1200, 60));
        service.addEvent(event("E", 1400, 60));
        // B, added last, is placed between A and C by its start.
        service.addEvent(event("B", 1100, 60));
        assertEquals(Arrays.asList("A", "B", "C", "E"), titles(service));

        // Runs 1090..1300: B and C go, A (ended before) and E (starts after) stay.
        service.addEvent(event("D", 1090, 210));
        assertEquals(Arrays.asList("A", "D", "E"), titles(service));

        // Same start: the new one replaces the old.
        service.addEvent(event("F", 1400, 30));
        assertEquals(Arrays.asList("A", "D", "F"), titles(service));
    }

    @Test
    public void cleanOldEventsDropsEndedEventsAndKeepsRunningOnes() {
        // Event times are seconds since the epoch, so they are built from the current clock; an
        // event ends at start plus duration.
        int now = (int) (System.currentTimeMillis() / 1000);
        Service service = new Service();
        service.addEvent(event("ended", now - 7200, 3600));
        // This event ends 600 seconds ago (now - 3600 + 3000) and goes with the older one; running
        // ends 600 seconds from now and stays.
        service.addEvent(event("just ended", now - 3600, 3000));
        service.addEvent(event("running", now - 600, 1200));
        service.addEvent(event("next", now + 600, 1200));
        service.cleanOldEvents();
        assertEquals(Arrays.asList("running", "next"), titles(service));

        // A service whose events have all ended is left with an empty list.
        Service past = new Service();
        past.addEvent(event("ended", now - 7200, 3600));
        past.addEvent(event("just ended", now - 3600, 3000));
        past.cleanOldEvents();
        assertEquals(0, past.getEvents().size());
    }

    @Test
    public void parsersDropEventsLackingStartDurationOrTitle() {
        Service service = new Service();
        // Only entries 1 and 5 have a start, a duration and a non-null title; a null longdesc does
        // not drop an event.
        service.parseJSON("{\"events\": ["
                + "{\"id\": 1, \"begin_timestamp\": 1000, \"duration_sec\": 600, \"title\": \"News\", \"longdesc\": \"Today.\"},"
                + "{\"id\": 2, \"duration_sec\": 600, \"title\": \"No start\"},"
                + "{\"id\": 3, \"begin_timestamp\": 1600, \"title\": \"No duration\"},"
                + "{\"id\": 4, \"begin_timestamp\": 1600, \"duration_sec\": 600, \"title\": null},"
                + "{\"id\": 5, \"begin_timestamp\": 2200, \"duration_sec\": 600, \"title\": \"Film\", \"longdesc\": null}]}");
        assertEquals(Arrays.asList("News", "Film"), titles(service));

        Bouquet bouquet = new Bouquet();
        bouquet.parseXML("<e2servicelist>"
                + "<e2service><e2servicereference>" + ALPHA + "</e2servicereference><e2servicename>Alpha One</e2servicename></e2service>"
                + "<e2service><e2servicereference>" + BETA + "</e2servicereference><e2servicename>Beta News</e2servicename></e2service>"
                + "</e2servicelist>");
        // The second entry has no title, the third no sref and so matches no service, and the
        // fourth no duration, so each service keeps only its one complete event.
        bouquet.parseEpgJSON("{\"events\": ["
                + "{\"begin_timestamp\": 1000, \"duration_sec\": 600, \"title\": \"Alpha now\", \"sref\": \"" + ALPHA + "\"},"
                + "{\"begin_timestamp\": 1600, \"duration_sec\": 600, \"sref\": \"" + ALPHA + "\"},"
                + "{\"begin_timestamp\": 1000, \"duration_sec\": 600, \"title\": \"Nowhere\"},"
                + "{\"begin_timestamp\": 1000, \"title\": \"Beta short\", \"sref\": \"" + BETA + "\"},"
                + "{\"begin_timestamp\": 1000, \"duration_sec\": 900, \"title\": \"Beta now\", \"sref\": \"" + BETA + "\"}]}");
        List<Service> services = bouquet.getServices();
        // Services are indexed in the order of the XML list.
        assertEquals(Arrays.asList("Alpha now"), titles(services.get(0)));
        assertEquals(Arrays.asList("Beta now"), titles(services.get(1)));
    }
}
