/*
 * Drives the app against a local Receiver held in mReceiver and checks three kinds of result: the
 * paths the receiver logged, the singletons ConnectionManager, Bouquets, Timers and Locations
 * fill, and the dialogs shown. Tests that change the login or network write the Address through
 * Database before launching, so the launch connects with the new settings. The receiver only logs
 * paths, so sentUrls hooks the app's Volley queue to capture full URLs, which is how host versus
 * DynDNS choice is seen.
 */
package com.obrovio.e2player.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.Locations;
import com.obrovio.e2player.library.data.Service;
import com.obrovio.e2player.library.data.Timers;
import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.database.Database;
import com.obrovio.e2player.library.player.widget.VideoSession;

import de.eltalor.gbplayer2.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import receiver.Receiver;

/** Connecting to the stored receiver: what loads, the title-bar progress, errors, host and login. */
public class ConnectTest extends ReceiverTestCase {
    @Test
    public void connectValidatesTheDeviceThenLoadsEverythingWhileTheTitleBarSpins() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        // Expected order: device info, then the bouquet list, then each bouquet's services, then
        // each bouquet's now/next EPG, and finally timers and locations; only this prefix of the
        // log is compared, so later requests do not matter.
        List<String> expected = new ArrayList<String>(List.of("/web/deviceinfo", "/web/getservices"));
        List<Bouquet> bouquets = Bouquets.getInstance().getBouquets();
        // The query loop is outside the bouquet loop, so every service list is expected before any
        // EPG request; URLEncoder turns the reference's colons into %3A as the app sends them.
        for (String query : List.of("/web/getservices?sRef=", "/api/epgnownext?bRef=")) {
            for (Bouquet bouquet : bouquets) {
                expected.add(query + URLEncoder.encode(bouquet.getReference(), "UTF-8"));
            }
        }
        expected.addAll(List.of("/web/timerlist", "/web/getlocations"));
        // subList throws if fewer requests were made than expected, which fails the test too.
        assertEquals(expected, mReceiver.requests().subList(0, expected.size()));
        // These values come from the receiver's replies and check what the app parsed, not just
        // that it asked.
        assertEquals("Sport", bouquets.get(2).getName());
        assertEquals("Delta Cinema", bouquets.get(0).getServices().get(5).getName());
        assertEquals(2, bouquets.get(0).getServices().get(0).getEvents().size());
        assertEquals(2, Timers.getInstance().getTimers().size());
        assertEquals("/media/hdd/movie/archive/", Locations.getInstance().getLocations().get(1).getLocation());

        // the title bar's progress shows while a request runs
        View spinner = main.getWindow().getDecorView().findViewById(
                main.getResources().getIdentifier("progress_circular", "id", "android"));
        // After the initial load nothing is in flight, so the framework's title-bar progress is
        // hidden.
        assertFalse(spinner.isShown());
        // Refreshing timers must show the spinner at once, before the looper runs.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh_timers));
        assertTrue(spinner.isShown());
        // isWorking turning false marks the request as done; the spinner must hide with it.
        assertTrue(AppHost.settleUntil(5000, () -> !ConnectionManager.getInstance().isWorking()));
        assertFalse(spinner.isShown());
    }

    @Test
    public void aReceiverThatDoesNotAnswerLeadsToChoosingAnother() throws Exception {
        // The stopped receiver's port no longer answers, so the stored address leads nowhere.
        mReceiver.stop();
        AppHost.storeAddress("127.0.0.1", mReceiver.port());
        // Waits up to 10 s for MainActivity with a dialog open, which is the connection error.
        Activity main = AppHost.launch(10000, a -> a instanceof MainActivity && AppHost.shownDialog() != null);
        AlertDialog error = (AlertDialog) AppHost.shownDialog();
        List<String> shown = AppHost.visibleTexts(error.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Connection error") && shown.contains(
                main.getString(R.string.connection_error_message, "Receiver 127.0.0.1")));
        // A failed connect leaves no bouquets loaded.
        assertTrue(Bouquets.getInstance().getBouquets().isEmpty());

        // The negative button leads to choosing another receiver; 200 ms lets that dialog open.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle(200);
        shown = AppHost.visibleTexts(AppHost.shownDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Choose receiver") && shown.contains("Receiver 127.0.0.1"));
    }

    @Test
    public void onTheAddressesWifiTheHostIsUsedElsewhereTheDynDnsName() throws Exception {
        // Capture starts before launch so every request of the start is recorded.
        List<String> urls = sentUrls();
        String port = ":" + mReceiver.port() + "/";
        Address address = AppHost.storeAddress("127.0.0.1", mReceiver.port());
        // localhost reaches the same receiver, so both names get answers and only the URL shows
        // which was used.
        address.setDynDNS("localhost");
        address.setWifiSSID("HomeNet");
        new Database(RuntimeEnvironment.getApplication()).updateAddress(address);
        // The device's SSID matches the address's, which must make the app use the host.
        connectTo("HomeNet");
        AppHost.launch(20000, a -> a instanceof MainActivity && !Timers.getInstance().getTimers().isEmpty()
                && !ConnectionManager.getInstance().isWorking());
        // More than 10 URLs guards against allMatch passing on an empty list.
        assertTrue(urls.toString(), urls.size() > 10
                && urls.stream().allMatch(u -> u.startsWith("http://127.0.0.1" + port)));
        assertTrue(ConnectionManager.getInstance().getMovieStreamingURL("/media/hdd/movie/a.ts")
                .startsWith("http://127.0.0.1" + port + "file?file="));

        // another network: the DynDNS name, and the receiver still answers there
        connectTo("Cafe");
        // Index of the first URL sent after switching networks.
        int sent = urls.size();
        // Only the URL sent matters here, so no callback is given.
        ConnectionManager.getInstance().getTimers(null);
        assertTrue(AppHost.settleUntil(5000, () -> urls.size() > sent));
        assertEquals("http://localhost" + port + "web/timerlist", urls.get(sent));
        // Two timerlist requests reached the receiver, one at start and one now, so the localhost
        // URL was answered.
        assertEquals(2, Collections.frequency(mReceiver.requests(), "/web/timerlist"));
        assertTrue(ConnectionManager.getInstance().getMovieStreamingURL("/media/hdd/movie/a.ts")
                .startsWith("http://localhost" + port));

        // without a DynDNS name the host again
        VideoSession.getInstance().getAddress().setDynDNS("");
        // Clearing the session address's DynDNS name changes the streaming URL at once, with no
        // reconnect.
        assertTrue(ConnectionManager.getInstance().getMovieStreamingURL("/media/hdd/movie/a.ts")
                .startsWith("http://127.0.0.1" + port));
    }

    @Test
    public void basicAuthenticationLetsInOnlyWithTheRightPassword() throws Exception {
        // The replacement receiver demands user root with password secret.
        mReceiver.stop();
        mReceiver = Receiver.start("127.0.0.1", 0, "root", "secret");
        // Each launch follows a storeLogin, so the stored password decides the outcome.
        storeLogin("secret");
        AppHost.launch(20000, a -> a instanceof MainActivity && !Timers.getInstance().getTimers().isEmpty());
        // All 3 bouquets load only when the login is accepted.
        assertEquals(3, Bouquets.getInstance().getBouquets().size());

        storeLogin("wrong");
        // With the wrong password the launch ends on the connection error dialog.
        AppHost.launch(10000, a -> a instanceof MainActivity && AppHost.shownDialog() != null);
        assertTrue(Bouquets.getInstance().getBouquets().isEmpty());
        assertTrue(AppHost.visibleTexts(AppHost.shownDialog().getWindow().getDecorView()).contains("Connection error"));
    }

    @Test
    public void twoAsksForAChannelsProgrammeShareOneRequestAndBothAreAnswered() throws Exception {
        AppHost.startMain(mReceiver);
        // two screens ask for the same channel's programme at once
        Service service = Bouquets.getInstance().getBouquets().get(0).getServices().get(0);
        // Each counter must end at exactly 1: one callback per ask.
        AtomicInteger first = new AtomicInteger(), second = new AtomicInteger();
        // Both asks go out before the looper runs, so the second finds the first still pending.
        ConnectionManager.getInstance().getEPG(service, first::incrementAndGet);
        ConnectionManager.getInstance().getEPG(service, second::incrementAndGet);
        AppHost.settleUntil(5000, () -> first.get() == 1 && second.get() == 1);
        assertEquals(List.of(1, 1), List.of(first.get(), second.get()));
        String fetch = "/api/epgservice?sRef=" + URLEncoder.encode(service.getReference(), "UTF-8");
        // Only one epgservice request for that reference reached the receiver, though two asked.
        assertEquals(1, Collections.frequency(mReceiver.requests(), fetch));
    }

    // stores the receiver's address as the default one, with basic authentication as root
    private void storeLogin(String password) {
        Address address = AppHost.storeAddress("127.0.0.1", mReceiver.port());
        // The setters change only this object; updateAddress stores them for the next launch.
        address.setAuthenticationEnabled(true);
        address.setUsername("root");
        address.setPassword(password);
        new Database(RuntimeEnvironment.getApplication()).updateAddress(address);
    }

    // the device is on the Wi-Fi network with this SSID, which Android reports in quotes
    private static void connectTo(String ssid) {
        // WifiInfo has no public constructor, so the shadow creates one.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("\"" + ssid + "\"", wifi.getConnectionInfo().getSSID());
    }

    // the URL of every request the app's queue finishes, from now on
    private static List<String> sentUrls() {
        // Synchronized because the queue's listener writes the list while the test reads it.
        List<String> urls = Collections.synchronizedList(new ArrayList<String>());
        RequestQueue queue = E2PlayerApplication.getRequestQueue();
        // The listener stays on the app-wide queue for the rest of the test.
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                // getUrl holds scheme, host and port, which the receiver's path log lacks.
                urls.add(request.getUrl());
            }
        });
        return urls;
    }
}
