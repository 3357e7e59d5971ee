/*
 * Drives the setup wizard end to end under Robolectric. Each test starts one or more Receiver
 * servers on loopback addresses and launches the app until the wizard shows. It then clicks
 * through the pages with the choose, text and next helpers and reads the stored default address
 * back from Database. AppHost supplies launching, settling of pending work, and the texts and
 * dialogs currently on screen. The main screen met while opening the wizard is kept in mMain so
 * that, once the finished wizard is destroyed, backToMain can resume it and follow the splash
 * screen to a new main screen filled with bouquets. Every receiver started is tracked in
 * mReceivers and stopped after each test, together with the device search.
 */
package com.obrovio.e2player.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.database.Database;
import com.obrovio.e2player.library.wizard.model.DeviceFinder;

import de.eltalor.gbplayer2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.List;

import receiver.Receiver;

/** The setup wizard as the app opens it on a first start, with the stand-in receiver. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    /**
     * Holds every receiver a test starts through start(), so stop() can shut each one down even
     * when the test fails midway.
     */
    private final List<Receiver> mReceivers = new ArrayList<>();
    // The main screen that opened the wizard; it comes back when the wizard ends.
    private MainActivity mMain;

    @After
    public void stop() {
        DeviceFinder.getInstance().stop(); // in case a test failed before the wizard ended
        for (Receiver receiver : mReceivers)
            receiver.stop();
    }

    @Test
    public void aReceiverEnteredByHandIsStoredAndTheMainScreenLoadsIt() throws Exception {
        // Port 0 lets the receiver take any free port, which the test reads back with port() and
        // types into the wizard; no stream port is opened, because start() adds one only for port
        // 80.
        Receiver receiver = start("127.0.0.1", 0, null, null);
        WizardActivity wizard = openWizard();
        // The first page asks for the connection type; manual leads to the model list and then to
        // the address page.
        choose(wizard, wizard.getString(R.string.wizard_connection_manual));
        next(wizard);
        choose(wizard, "SR 4000");
        next(wizard);
        text(wizard, R.id.wizard_ip_address, "127.0.0.1");
        text(wizard, R.id.wizard_http_port, Integer.toString(receiver.port()));
        next(wizard); // authentication (optional)
        next(wizard); // Wi-Fi (optional)
        next(wizard); // review
        next(wizard); // Finish

        // Finish has stored the entry as the default address. Only host and HTTP port were typed,
        // so the streaming and transcoder ports and the flags checked below are values the wizard
        // filled in on its own.
        Address address = new Database(wizard).getDefaultAddress();
        assertEquals("SR 4000", address.getDescription());
        assertEquals("127.0.0.1", address.getHost());
        assertEquals("HTTP", address.getProtocol());
        assertEquals(receiver.port(), address.getHttpPort());
        assertEquals(8001, address.getStreamingPort());
        assertEquals(8002, address.getTranscoderPort());
        assertFalse(address.getTranscoderEnabled());
        assertTrue(address.getZapBeforeStream());
        assertFalse(address.getAuthenticationEnabled());

        // The wizard finished itself on Finish; destroy checks that and runs its onDestroy before
        // the main screen comes back.
        destroy(wizard);
        MainActivity main = backToMain();
        // The bouquet name and the channel text come from the receiver's answers, and its request
        // log shows that the main screen asked it for services.
        assertEquals("Favourites (TV)", Bouquets.getInstance().getBouquets().get(0).getName());
        assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains("Alpha One HD"));
        assertTrue(receiver.requests().toString(), receiver.requests().stream()
                .anyMatch(r -> r.startsWith("/web/getservices")));
    }

    @Test
    public void nextStaysOffUntilTheRequiredFieldIsFilled() throws Exception {
        // Next starts disabled because no connection type is chosen yet.
        WizardActivity wizard = openWizard();
        Button next = (Button) wizard.findViewById(R.id.wizard_next);
        assertFalse(next.isEnabled());
        choose(wizard, wizard.getString(R.string.wizard_connection_manual));
        next(wizard);
        // Next is still disabled on the model page, since no model has been chosen.
        assertFalse(next.isEnabled());
        // A model with a transcoder of type 1 gets the page that also asks the transcoder port.
        choose(wizard, "SR 4000 T");
        next(wizard);
        assertNotNull(page(wizard).findViewById(R.id.wizard_transcoder_port));
        assertFalse(next.isEnabled());
        // The address alone is enough to enable Next, and clearing it disables Next again, so the
        // button follows the field's content rather than the first edit.
        text(wizard, R.id.wizard_ip_address, "127.0.0.1");
        assertTrue(next.isEnabled());
        text(wizard, R.id.wizard_ip_address, "");
        assertFalse(next.isEnabled());
    }

    @Test
    public void aReceiverFoundOnTheNetworkIsListedByItsProfileNameAndStored() throws Exception {
        // The automatic search asks port 80, and start() also opens stream port 8001 for this
        // receiver.
        Receiver receiver = start("127.0.0.23", 80, null, null);
        WizardActivity wizard = openAutomaticPage();
        // A found receiver is listed as its model name followed by its address in brackets.
        String row = "SR 4000 (127.0.0.23)";
        // The search runs in the background, so the test settles for up to twenty seconds until
        // the row shows.
        assertTrue(AppHost.settleUntil(20000, () -> AppHost.visibleTexts(page(wizard)).contains(row)));
        choose(wizard, row);
        next(wizard); // DynDNS (optional)
        next(wizard); // review
        next(wizard); // Finish
        Address address = new Database(wizard).getDefaultAddress();
        assertEquals("SR 4000", address.getDescription());
        assertEquals("127.0.0.23", address.getHost());
        assertEquals(80, address.getHttpPort());

        // The search ends with the wizard: after the scan under way, no more probes come.
        destroy(wizard);
        // The first wait lets any probe already sent reach the receiver. The count taken after it
        // must not grow during the longer second wait, which shows that the search stopped when
        // the wizard was destroyed.
        AppHost.settle(1500);
        int probes = receiver.requests().size();
        AppHost.settle(2500);
        assertEquals(probes, receiver.requests().size());

        MainActivity main = backToMain();
        assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains("Alpha One HD"));
    }

    @Test
    public void aProtectedReceiverIsSelectedOnlyWithTheRightCredentials() throws Exception {
        // This receiver requires user root with password secret, so the search lists it under the
        // password-protected label instead of its model name.
        start("127.0.0.24", 80, "root", "secret");
        WizardActivity wizard = openAutomaticPage();
        String locked = wizard.getString(R.string.wizard_password_protected) + " (127.0.0.24)";
        assertTrue(AppHost.settleUntil(20000, () -> AppHost.visibleTexts(page(wizard)).contains(locked)));

        choose(wizard, locked);
        // Wrong credentials bring up a dialog with the authentication error title, and Next stays
        // disabled after it is dismissed because no receiver was selected.
        logIn("root", "wrong");
        assertTrue(AppHost.settleUntil(5000, () -> AppHost.shownDialog() != null));
        Dialog error = AppHost.shownDialog();
        assertTrue(AppHost.visibleTexts(error.getWindow().getDecorView())
                .contains(wizard.getString(R.string.wizard_authentication_error_title)));
        error.dismiss();
        assertFalse(wizard.findViewById(R.id.wizard_next).isEnabled());

        // Choosing the row again reopens the credentials dialog; with the right password the row
        // changes to the model name and address.
        choose(wizard, locked);
        logIn("root", "secret");
        assertTrue(AppHost.settleUntil(5000,
                () -> AppHost.visibleTexts(page(wizard)).contains("SR 4000 (127.0.0.24)")));
        next(wizard); // DynDNS (optional)
        next(wizard); // review
        next(wizard); // Finish
        // The credentials typed at login are stored with the address and mark it as protected.
        Address address = new Database(wizard).getDefaultAddress();
        assertEquals("127.0.0.24", address.getHost());
        assertTrue(address.getAuthenticationEnabled());
        assertEquals("root", address.getUsername());
        assertEquals("secret", address.getPassword());
        destroy(wizard);
    }

    @Test
    public void closingTheWizardBeforeTheLoginIsAnsweredIsHarmless() throws Exception {
        start("127.0.0.25", 80, "root", "secret"); // found devices stay known: an address of its own
        // A rejected and an accepted login are each left unanswered in turn; each round opens a
        // fresh wizard and waits for the search to list the receiver again.
        for (String password : List.of("wrong", "secret")) {
            WizardActivity wizard = openAutomaticPage();
            String locked = wizard.getString(R.string.wizard_password_protected) + " (127.0.0.25)";
            assertTrue(AppHost.settleUntil(20000, () -> AppHost.visibleTexts(page(wizard)).contains(locked)));
            // the user logs in, then closes the wizard before the receiver answers
            choose(wizard, locked);
            logIn("root", password);
            // Finishing and destroying right after the login click makes the answer arrive after
            // the wizard is gone; the settle lets it arrive, and the test passes as long as
            // nothing throws.
            wizard.finish();
            destroy(wizard);
            AppHost.settle(1000);
        }
    }

    /**
     * Starts a receiver on host and port that requires user and password (tests wanting no login
     * pass null for both) and records it for stop().
     */
    private Receiver start(String host, int port, String user, String password) throws Exception {
        Receiver receiver = Receiver.start(host, port, user, password);
        mReceivers.add(receiver);
        if (port == 80)
            receiver.startStreamPort(8001); // DeviceFinder probes 8001 before asking port 80
        return receiver;
    }

    /** Starts the app with no stored address, which opens the wizard from the main screen. */
    private WizardActivity openWizard() throws Exception {
        // Waits up to ten seconds for a WizardActivity; the MainActivity seen on the way is kept
        // in mMain for backToMain.
        Activity wizard = AppHost.launch(10000, a -> {
            if (a instanceof MainActivity)
                mMain = (MainActivity) a;
            return a instanceof WizardActivity;
        });
        return (WizardActivity) wizard;
    }

    /** Connects Wi-Fi as 127.0.0.2/24 and opens the wizard's page of receivers found there. */
    private WizardActivity openAutomaticPage() throws Exception {
        // The search is given a Wi-Fi address and mask through the shadowed WifiManager, so the
        // network it scans covers the 127.0.0.x hosts that the tests start receivers on.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0200007f; // 127.0.0.2, first byte lowest as Android gives it
        // In the same byte order as the address, this mask is the /24 named above.
        dhcp.netmask = 0x00ffffff;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setDhcpInfo(dhcp);
        WizardActivity wizard = openWizard();
        choose(wizard, wizard.getString(R.string.wizard_connection_automatic));
        next(wizard);
        return wizard;
    }

    /**
     * Widget lookups go through the page container, so ids are found on the current page only.
     */
    private static View page(WizardActivity wizard) {
        return wizard.findViewById(R.id.wizard_page_container);
    }

    /** Clicks the row of the page's list that reads text. */
    private static void choose(WizardActivity wizard, String text) {
        ListView list = (ListView) page(wizard).findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(list.getItemAtPosition(i))) {
                // getChildAt counts only the rows laid out on screen, so the list position is
                // shifted by the first visible position to get the row's view.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i,
                        list.getItemIdAtPosition(i));
                // The short settle lets the click's handlers, and any dialog they open, run before
                // the test goes on.
                AppHost.settle(100);
                return;
            }
        }
        // No matching row means the page shows something else, which fails the test.
        throw new AssertionError("no row " + text);
    }

    private static void text(WizardActivity wizard, int id, String text) {
        ((EditText) page(wizard).findViewById(id)).setText(text);
    }

    private static void next(WizardActivity wizard) {
        Button next = (Button) wizard.findViewById(R.id.wizard_next);
        // Asserting that Next is enabled makes a test fail at the step where the wizard would not
        // let a user go on.
        assertTrue(next.isEnabled());
        next.performClick();
        // Lets the page change and its new views settle before the next helper call.
        AppHost.settle(200);
    }

    /** Fills in the shown credentials dialog and confirms it. */
    private static void logIn(String user, String password) {
        // The shown dialog is taken to be the wizard's credentials AlertDialog, holding username
        // and password fields.
        AlertDialog dialog = (AlertDialog) AppHost.shownDialog();
        ((EditText) dialog.findViewById(R.id.wizard_username)).setText(user);
        ((EditText) dialog.findViewById(R.id.wizard_password)).setText(password);
        // No settle follows, so callers wait for the receiver's answer themselves.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** What the system does to the finished wizard. */
    private static void destroy(WizardActivity wizard) {
        assertTrue(wizard.isFinishing());
        // onDestroy is run through the instrumentation; as the search test shows, this is where
        // the wizard's device search ends.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(wizard);
    }

    /**
     * The main screen, on top again, resumes; the new address makes it restart through the splash
     * screen, which opens a main screen that loads the receiver's bouquets.
     */
    private MainActivity backToMain() throws Exception {
        // Resuming the main screen with a stored address makes it start the splash screen, which
        // follow returns.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(mMain);
        Activity splash = AppHost.follow(mMain);
        assertTrue(splash instanceof SplashScreenActivity);
        // The splash screen starts its successor later, so the test waits until a started intent
        // is queued before following it.
        assertTrue(AppHost.settleUntil(5000, () -> shadowOf(splash).peekNextStartedActivity() != null));
        MainActivity main = (MainActivity) AppHost.follow(splash);
        // Loading counts as done when bouquets exist, the last one has services and
        // ConnectionManager is idle; checking the last bouquet keeps the wait going while later
        // bouquets are still being fetched.
        assertTrue(AppHost.settleUntil(20000, () -> {
            List<Bouquet> bouquets = Bouquets.getInstance().getBouquets();
            return !bouquets.isEmpty() && !bouquets.get(bouquets.size() - 1).getServices().isEmpty()
                    && !ConnectionManager.getInstance().isWorking();
        }));
        AppHost.settle(300);
        return main;
    }
}
