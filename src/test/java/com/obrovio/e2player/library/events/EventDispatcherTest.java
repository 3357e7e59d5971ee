/*
 * Registers four SERVICES_CHANGED listeners and one BOUQUETS_CHANGED listener on a Bouquet, then
 * makes parseXML fire the change twice. During the first dispatch, one listener removes itself and
 * another removes a later one, yet all four still run in registration order. Both removed
 * listeners are gone from the second dispatch, and the listener of the other type never runs.
 */
package com.obrovio.e2player.library.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.Bouquets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Listeners of a bouquet's SERVICES_CHANGED, as the adapters and fragments register them. */
@RunWith(RobolectricTestRunner.class)
public class EventDispatcherTest {
    /**
     * A one-service list, enough for parseXML to fire SERVICES_CHANGED on each call.
     */
    private static final String SERVICES = "<e2servicelist><e2service>"
            + "<e2servicereference>1:0:1:1:1:1:C00000:0:0:0:</e2servicereference>"
            + "<e2servicename>Alpha One</e2servicename></e2service></e2servicelist>";

    @Test
    public void listenersRemovedDuringADispatchGetNoLaterEvents() {
        final Bouquet bouquet = new Bouquet();
        final String type = Bouquet.ChangeEvent.SERVICES_CHANGED;
        final List<String> calls = new ArrayList<String>();
        final List<Object> sources = new ArrayList<Object>();
        // The victim is kept in a variable so the remover passes that same instance to
        // removeListener.
        final EventListener victim = e -> calls.add("victim");
        // An anonymous class rather than a lambda, so that this refers to the listener itself.
        bouquet.addListener(type, new EventListener() {
            @Override
            public void onEvent(Event event) {
                calls.add("quitter");
                bouquet.removeListener(type, this);
            }
        });
        bouquet.addListener(type, e -> {
            calls.add("remover");
            bouquet.removeListener(type, victim);
        });
        bouquet.addListener(type, e -> {
            calls.add("stayer");
            sources.add(e.getSource());
        });
        bouquet.addListener(type, victim);
        // Never appears in calls, so only listeners of the fired type are called.
        bouquet.addListener(Bouquets.ChangeEvent.BOUQUETS_CHANGED, e -> calls.add("other type"));

        // The dispatch that removes them still reaches everyone registered when it began.
        bouquet.parseXML(SERVICES);
        assertEquals(Arrays.asList("quitter", "remover", "stayer", "victim"), calls);

        calls.clear();
        // Second dispatch: quitter and victim are gone, and stayer recorded the bouquet as the
        // source both times.
        bouquet.parseXML(SERVICES);
        assertEquals(Arrays.asList("remover", "stayer"), calls);
        assertEquals(2, sources.size());
        assertSame(bouquet, sources.get(1));
    }
}
