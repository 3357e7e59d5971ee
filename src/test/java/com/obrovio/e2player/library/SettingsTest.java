/*
 * Exercises the settings list, the per-receiver editor and the global settings against a Database
 * opened on the test application, with receiver addresses added straight into it. Helpers find
 * rows by their title text among the list's laid-out children and click them through the ListView,
 * so the screen's own item handler runs; other helpers drive the dialogs a row opens. The edit,
 * toggle and pick helpers set the need_update preference to "0" before each change and require it
 * to read "1" afterwards, so each accepted change is also shown to flag the update. The main
 * looper is idled after clicks so that posted work and dialogs are in place before the next check.
 */
package com.obrovio.e2player.library;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovio.e2player.library.analytics.Analytics;
import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.database.Database;

import de.eltalor.gbplayer2.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import receiver.Receiver;

/** Settings (job 9) and global settings (job 10), opened from the main menu. */
@Config(qualifiers = "w320dp-h1200dp") // tall enough to lay out every settings row
public class SettingsTest extends ReceiverTestCase {
    /**
     * Row titles as the editor shows them, used both to click rows and to check which rows are
     * visible.
     */
    private static final String DESCRIPTION = "Description";
    private static final String HOST = "Host name or IP address";
    private static final String DYNDNS = "DynDNS address";
    private static final String PROTOCOL = "Protocol";
    private static final String HTTP_PORT = "HTTP port";
    private static final String STREAMING_PORT = "Streaming port";
    private static final String TRANSCODER = "Transcoder";
    private static final String TRANSCODER_TYPE = "Transcoder type";
    private static final String TRANSCODER_PORT = "Transcoder port";
    private static final String AUTHENTICATION = "Authentication";
    private static final String USER = "User name";
    private static final String PASSWORD = "Password";
    private static final String ZAP = "Zap before stream";
    private static final String PICONS = "Picon folder";
    private static final String WIFI = "Wi-Fi network (SSID)";
    private static final String STATISTICS = "Send anonymous statistics";
    private static final String PLAYER = "Video player";

    /**
     * Opened on the application context the app runs in, so reads here see what the screens save.
     */
    private Database mDb;

    @Before
    public void openDatabase() throws Exception {
        mDb = new Database(RuntimeEnvironment.getApplication());
    }

    @Test
    public void listShowsGlobalThenAddressesAndTheEditorSavesEachChange() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        // The new address points at the local receiver's port, so the editor works against a
        // reachable host.
        int officeId = addAddress("Office", mReceiver.port());
        ListView list = openSettings(main);
        // Global settings come first; each address then shows its description and its host, the
        // address present at start first.
        assertEquals(asList("Global settings", "Receiver 127.0.0.1", "127.0.0.1", "Office", "127.0.0.1"),
                AppHost.visibleTexts(list));
        // Only the default receiver's row shows its flag.
        assertEquals(View.VISIBLE, row(list, "Receiver 127.0.0.1").findViewById(R.id.flag).getVisibility());
        assertEquals(View.GONE, row(list, "Office").findViewById(R.id.flag).getVisibility());
        // The add item opens the setup wizard.
        assertTrue(menu((Activity) list.getContext(), R.id.action_add) instanceof WizardActivity);

        ListView rows = open(list, "Office");
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration keeps SSIDs in quotes; the picker below offers this network as Home
        // and saves it without the quotes.
        home.SSID = "\"Home\"";
        ((WifiManager) rows.getContext().getSystemService(Context.WIFI_SERVICE)).addNetwork(home);
        edit(rows, DESCRIPTION, "Living room");
        edit(rows, HOST, "localhost");
        edit(rows, DYNDNS, "box.example.org");
        pick(rows, PROTOCOL, "HTTPS");
        edit(rows, HTTP_PORT, "8080");
        edit(rows, STREAMING_PORT, "8011");
        toggle(rows, ZAP);
        // pick returns every item offered, so this also checks that Built-in is the only picon
        // choice here.
        assertEquals(asList("Built-in"), pick(rows, PICONS, "Built-in"));
        assertEquals(asList("Home"), pick(rows, WIFI, "Home"));

        Address office = mDb.getAddress(officeId);
        assertEquals("Living room", office.getDescription());
        assertEquals("localhost", office.getHost());
        assertEquals("box.example.org", office.getDynDNS());
        assertEquals("HTTPS", office.getProtocol());
        assertEquals(8080, office.getHttpPort());
        assertEquals(8011, office.getStreamingPort());
        assertTrue(office.getZapBeforeStream());
        // The Built-in choice is stored as this asset path, not as its label.
        assertEquals("assets://picons", office.getPiconPath());
        assertEquals("Home", office.getWifiSSID());
        // Each saved value is shown back in the editor's rows.
        assertTrue(AppHost.visibleTexts(rows).containsAll(asList("Living room", "localhost",
                "box.example.org", "HTTPS", "8080", "8011", "Built-in", "Home")));
        assertTrue(checkbox(rows, ZAP).isChecked());

        // A port that is no number is not saved.
        mDb.setPreference("need_update", "0");
        // Uses enter, not edit, because no change is expected: an empty text must leave both the
        // stored port and the update flag untouched.
        enter(rows, HTTP_PORT, "");
        assertEquals(8080, mDb.getAddress(officeId).getHttpPort());
        assertEquals("0", mDb.getPreference("need_update", "0"));
    }

    @Test
    public void transcoderAndAuthenticationRowsShowAndHideByTheSlotRules() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        int officeId = addAddress("Office", mReceiver.port());
        ListView rows = open(openSettings(main), "Office");
        // The rows shown while transcoder and authentication are off. titles lists only laid-out
        // rows, and the tall screen qualifier keeps them all laid out.
        List<String> plain = asList(DESCRIPTION, HOST, DYNDNS, PROTOCOL, HTTP_PORT, STREAMING_PORT,
                TRANSCODER, AUTHENTICATION, ZAP, PICONS, WIFI);
        assertEquals(plain, titles(rows));

        toggle(rows, TRANSCODER); // the type reads as the stream proxy until another is chosen
        // Index 6 is the first row after the six address rows; the type and port rows appear right
        // after the transcoder row.
        assertEquals(asList(TRANSCODER, TRANSCODER_TYPE, TRANSCODER_PORT, AUTHENTICATION),
                titles(rows).subList(6, 10));
        edit(rows, TRANSCODER_PORT, "8010");
        toggle(rows, AUTHENTICATION);
        assertEquals(asList(TRANSCODER, TRANSCODER_TYPE, TRANSCODER_PORT, AUTHENTICATION, USER, PASSWORD,
                ZAP, PICONS, WIFI), titles(rows).subList(6, 15));
        edit(rows, USER, "root");
        edit(rows, PASSWORD, "secret");
        // The password is shown masked.
        assertTrue(AppHost.visibleTexts(rows).containsAll(asList("Stream proxy", "8010", "root", "******")));

        // the port only serves the stream proxy
        assertEquals(asList("Stream proxy", "Embedded transcoder"),
                pick(rows, TRANSCODER_TYPE, "Embedded transcoder"));
        // Choosing the embedded transcoder hides the port row, so each row after it moves up by
        // one.
        assertEquals(asList(TRANSCODER, TRANSCODER_TYPE, AUTHENTICATION, USER, PASSWORD, ZAP),
                titles(rows).subList(6, 12));
        assertTrue(AppHost.visibleTexts(rows).contains("Embedded transcoder"));
        toggle(rows, ZAP); // a click below the hidden port still reaches its own row

        Address office = mDb.getAddress(officeId);
        assertTrue(office.getTranscoderEnabled());
        // The embedded transcoder is stored as type 2, and the port entered earlier stays saved
        // even though its row is hidden.
        assertEquals(2, office.getTranscoderType());
        assertEquals(8010, office.getTranscoderPort());
        assertTrue(office.getAuthenticationEnabled());
        assertEquals("root", office.getUsername());
        assertEquals("secret", office.getPassword());
        assertTrue(office.getZapBeforeStream());

        // Turning both off again restores the original row list.
        toggle(rows, AUTHENTICATION);
        toggle(rows, TRANSCODER);
        assertEquals(plain, titles(rows));
        assertFalse(checkbox(rows, TRANSCODER).isChecked());
    }

    @Test
    public void enableMakesTheAddressDefaultAndTheMainScreenRestartsOnIt() throws Exception {
        // A second receiver, so the restart can be seen reaching the newly enabled address and not
        // the one the main screen started on.
        Receiver office = Receiver.start("127.0.0.1", 0, null, null);
        try {
            MainActivity main = AppHost.startMain(mReceiver);
            // This address points at the second receiver's port.
            int officeId = addAddress("Office", office.port());
            Activity detail = (Activity) open(openSettings(main), "Office").getContext();
            detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_enable));
            // Enable closes the editor and stores the address id as the default.
            assertTrue(detail.isFinishing());
            assertEquals(Integer.toString(officeId), mDb.getPreference("default_address", "-1"));

            // When the main screen resumes it sees the new default, finishes, and starts the
            // splash screen.
            Activity next = returnTo(main);
            assertTrue(main.isFinishing());
            assertTrue(next instanceof SplashScreenActivity);
            assertTrue(AppHost.settleUntil(3000, () -> AppHost.follow(next) instanceof MainActivity));
            assertTrue(AppHost.settleUntil(5000,
                    () -> office.requests().stream().anyMatch(r -> r.startsWith("/web/getservices"))));
        } finally {
            // The base class stops only mReceiver, so this receiver is stopped here, even when an
            // assertion fails.
            office.stop();
        }
    }

    @Test
    public void deleteAsksAndOnlyYesRemovesTheAddress() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        int officeId = addAddress("Office", mReceiver.port());
        ListView list = openSettings(main);
        Activity detail = (Activity) open(list, "Office").getContext();

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        AlertDialog ask = (AlertDialog) AppHost.shownDialog();
        assertTrue(AppHost.visibleTexts(ask.getWindow().getDecorView())
                .contains("Delete the receiver \"Office\"?"));
        // No keeps the address and leaves the editor open.
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(mDb.getAddress(officeId));
        assertFalse(detail.isFinishing());

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        press((AlertDialog) AppHost.shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(mDb.getAddress(officeId));
        assertTrue(detail.isFinishing());
        // Back on the list, resuming reloads the rows without the deleted address.
        returnTo((Activity) list.getContext());
        assertEquals(asList("Global settings", "Receiver 127.0.0.1", "127.0.0.1"),
                AppHost.visibleTexts(list));
    }

    @Test
    public void statisticsSwitchDecidesWhetherTheNextStartSendsScreens() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        ListView rows = open(openSettings(main), "Global settings");
        assertEquals(asList("Usage", STATISTICS, "System", PLAYER, "Embedded player"),
                AppHost.visibleTexts(rows));
        // Statistics are on by default.
        assertTrue(checkbox(rows, STATISTICS).isChecked());

        toggle(rows, STATISTICS);
        // The switch stores its state in the analytics preference as "0" or "1".
        assertEquals("0", mDb.getPreference("analytics", "1"));
        assertFalse(checkbox(rows, STATISTICS).isChecked());
        // With statistics off, a fresh start logs no screens; with them on, it logs exactly one.
        assertEquals(asList(), screensOfNewStart());

        toggle(rows, STATISTICS);
        assertEquals("1", mDb.getPreference("analytics", "1"));
        assertTrue(checkbox(rows, STATISTICS).isChecked());
        assertEquals(1, screensOfNewStart().size());
    }

    @Test
    public void playerIsTheEmbeddedOneOrAnyInstalledVideoPlayer() throws Exception {
        ComponentName other = new ComponentName("org.example.player", "org.example.player.PlayerActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers another app's activity with a label, so the player choice has it to list.
        packages.addActivityIfNotPresent(other).nonLocalizedLabel = "Other Player";
        IntentFilter video = new IntentFilter(Intent.ACTION_VIEW);
        // With this view filter on content URIs, the player list shown below includes the
        // activity.
        video.addDataScheme("content");
        packages.addIntentFilterForActivity(other, video);
        MainActivity main = AppHost.startMain(mReceiver);
        ListView rows = open(openSettings(main), "Global settings");

        assertEquals(asList("Embedded player", "Other Player"), pick(rows, PLAYER, "Other Player"));
        // The chosen player is stored by its package name.
        assertEquals("org.example.player", mDb.getPreference("default_player", null));
        assertTrue(AppHost.visibleTexts(rows).contains("Other Player"));
        pick(rows, PLAYER, "Embedded player");
        // The embedded player stores the app's own package name.
        assertEquals("com.obrovio.e2player", mDb.getPreference("default_player", null));
        assertTrue(AppHost.visibleTexts(rows).contains("Embedded player"));
    }

    private int addAddress(String description, int port) {
        Address address = new Address();
        address.setDescription(description);
        address.setHost("127.0.0.1");
        address.setProtocol("HTTP");
        address.setHttpPort(port);
        address.setStreamingPort(8001);
        return (int) mDb.addAddress(address);
    }

    private static Activity menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        // Returns the screen that the menu item opened.
        return AppHost.follow(activity);
    }

    /** Opens Settings from the main menu; returns its list. */
    private static ListView openSettings(MainActivity main) {
        // The list is looked up right away; idling afterwards lets its rows be filled and laid
        // out.
        ListView list = menu(main, R.id.action_settings).findViewById(R.id.settings_list_view);
        idle();
        return list;
    }

    /** Taps the Settings row; returns the list of the screen it opens. */
    private static ListView open(ListView list, String title) {
        click(list, title);
        // Every screen opened from the settings list shows its rows in android.R.id.list.
        ListView rows = AppHost.follow((Activity) list.getContext()).findViewById(android.R.id.list);
        idle();
        return rows;
    }

    /** Pauses and resumes the activity as a return from the screen above does; returns what it started. */
    private static Activity returnTo(Activity activity) {
        // Pause then resume, as happens when a screen on top finishes, without a real screen on
        // top.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        idle();
        return AppHost.follow(activity);
    }

    /** The screens that a new process's start sends, its Analytics set up as the Application does. */
    private List<String> screensOfNewStart() throws Exception {
        // Clears Analytics' singleton so that getInstance builds a new one, which reads the
        // analytics preference now stored, as a fresh process would.
        Field instance = Analytics.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Analytics.getInstance().initialize(RuntimeEnvironment.getApplication());
        // Clearing the log first means only screens logged by this start are counted.
        ShadowLog.clear();
        // Waits up to 5 seconds for a launch to bring up a main screen.
        AppHost.launch(5000, a -> a instanceof MainActivity);
        List<String> hits = new ArrayList<String>();
        // Each message logged under this tag counts as one screen sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv3")) {
            hits.add(item.msg);
        }
        return hits;
    }

    private static void idle() {
        // Runs every task queued on the main looper now, so clicks and dialogs finish before the
        // next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        // Takes only laid-out children, so rows scrolled off are missing; a title's index here
        // equals its child index.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static View row(ListView list, String title) {
        int index = titles(list).indexOf(title);
        // On failure, the message lists the titles present, which shows what was on screen.
        assertTrue(title + " in " + titles(list), index >= 0);
        return list.getChildAt(index);
    }

    private static CheckBox checkbox(ListView list, String title) {
        return row(list, title).findViewById(R.id.checkbox);
    }

    private static void click(ListView list, String title) {
        View row = row(list, title);
        // The child index differs from the adapter position once the list has scrolled, so this
        // converts it.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    private void toggle(ListView list, String title) {
        mDb.setPreference("need_update", "0");
        click(list, title);
        // The title serves as the failure message, naming the row that did not flag the update.
        assertEquals(title, "1", mDb.getPreference("need_update", "0"));
    }

    private static void enter(ListView list, String title, String text) {
        click(list, title);
        AlertDialog dialog = (AlertDialog) AppHost.shownDialog();
        // Types into the first text field found in the dialog, then confirms with the positive
        // button.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private void edit(ListView list, String title, String text) {
        mDb.setPreference("need_update", "0");
        enter(list, title, text);
        assertEquals(title, "1", mDb.getPreference("need_update", "0"));
    }

    /** Opens the row's choice dialog and picks the item; returns every item it offered. */
    private List<String> pick(ListView list, String title, String item) {
        mDb.setPreference("need_update", "0");
        click(list, title);
        ListView choices = find(AppHost.shownDialog().getWindow().getDecorView(), ListView.class);
        List<String> items = new ArrayList<String>();
        // getCount counts every item in the adapter, whether shown or not.
        for (int i = 0; i < choices.getCount(); i++) {
            items.add(choices.getItemAtPosition(i).toString());
        }
        int position = items.indexOf(item);
        assertTrue(item + " in " + items, position >= 0);
        // The position doubles as the child index, which holds only while the choice list shows
        // its items from the first.
        choices.performItemClick(choices.getChildAt(position), position, position);
        idle();
        assertEquals(title, "1", mDb.getPreference("need_update", "0"));
        // Picking an item closes the dialog.
        assertNull(AppHost.shownDialog());
        return items;
    }

    private static void press(AlertDialog dialog, int which) {
        // performClick runs the dialog's button handler; idling lets the dismissal and any save
        // finish.
        dialog.getButton(which).performClick();
        idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first, the root before its children in order; returns the first match, or
        // null when the tree has none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
