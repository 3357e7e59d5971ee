/*
 * Checks MainActivity's menu and tabs against local receivers: the choose-receiver dialog, the
 * about screen, and the screen names logged when tabs change. AppHost.follow returns the activity
 * a given one started, and idle runs the main looper's queue so that menu actions and dialog
 * clicks take effect before each check. The choose-receiver test starts a second Receiver and
 * stops it in finally, so it is shut down even when an assertion fails.
 */
package com.obrovio.e2player.library;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.database.Database;

import de.eltalor.gbplayer2.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import receiver.Receiver;

/** The main screen's menu: choose receiver (job 11), about (job 12); and its tabs' analytics (job 13). */
public class MainMenuTest extends ReceiverTestCase {
    @Test
    public void chooseReceiverMakesThePickedOneDefaultAndRestartsOnIt() throws Exception {
        // Port 0 lets the system pick a free port, read back through port().
        Receiver second = Receiver.start("127.0.0.1", 0, null, null);
        try {
            MainActivity main = AppHost.startMain(mReceiver);
            Database db = new Database(RuntimeEnvironment.getApplication());
            Address address = new Address();
            address.setDescription("Second receiver");
            address.setHost("127.0.0.1");
            address.setProtocol("HTTP");
            address.setHttpPort(second.port());
            // addAddress returns the new row's id as a long; picking this receiver must store it
            // as default_address.
            int secondId = (int) db.addAddress(address);

            ListView list = chooser(main);
            // Both stored addresses are listed by description; the first is the one startMain
            // stored.
            assertEquals(asList("Receiver 127.0.0.1", "Second receiver"), AppHost.visibleTexts(list));
            ((AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The positive button opens SettingsActivity instead of picking one.
            idle();
            assertTrue(AppHost.follow(main) instanceof SettingsActivity);

            list = chooser(main);
            // Row 1 is the second receiver.
            list.performItemClick(list.getChildAt(1), 1, 1);
            idle();
            // The preference holds the id as text; "-1" is returned only when it is unset.
            assertEquals(Integer.toString(secondId), db.getPreference("default_address", "-1"));
            assertTrue(main.isFinishing());
            Intent restart = shadowOf(main).peekNextStartedActivity();
            // CLEAR_TASK drops the old task, so the app starts over at the splash screen.
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            Activity splash = AppHost.follow(main);
            assertTrue(splash instanceof SplashScreenActivity);
            // The splash screen moves on to MainActivity, which then loads services from the
            // second receiver.
            assertTrue(AppHost.settleUntil(3000, () -> AppHost.follow(splash) instanceof MainActivity));
            assertTrue(AppHost.settleUntil(5000,
                    () -> second.requests().stream().anyMatch(r -> r.startsWith("/web/getservices"))));
        } finally {
            second.stop();
        }
    }

    @Test
    public void aboutShowsAppVersionAndModelAndOpensHelpAndContact() throws Exception {
        // The model is set before start so the about text includes it.
        ShadowBuild.setModel("Tablet 7");
        MainActivity main = AppHost.startMain(mReceiver);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        Activity about = AppHost.follow(main);
        String device = ((TextView) about.findViewById(R.id.about_device)).getText().toString();
        // Only the prefix is fixed; what follows the parenthesis is not checked.
        assertTrue(device, device.startsWith("Acmebox Player 1.0 - Tablet 7 ("));

        about.findViewById(R.id.about_help).performClick();
        Intent help = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(about.getString(R.string.about_website), help.getDataString());

        about.findViewById(R.id.about_contact).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels inside the chooser as EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // For a mailto URI the scheme-specific part is the address.
        assertEquals(about.getString(R.string.about_email), mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void eachTabSelectionSendsItsScreenName() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver); // statistics are on unless switched off
        ActionBar bar = main.getActionBar();
        // Tab 3 is never visited.
        for (int tab : new int[] {1, 2, 4, 0}) {
            bar.selectTab(bar.getTabAt(tab));
            AppHost.settle(300);
        }
        List<String> screens = new ArrayList<String>();
        // Each log under this tag is one hit, and its cd parameter holds the screen name.
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("GAv3")) {
            Matcher screen = Pattern.compile("&cd=([^,}]*)").matcher(hit.msg);
            assertTrue(hit.msg, screen.find());
            screens.add(screen.group(1));
        }
        // Five names for four selections: the first TV is logged by startMain's initial tab,
        // before the loop.
        assertEquals(asList("TV", "EPG", "Timers", "Virtual RCU", "TV"), screens);
    }

    private static ListView chooser(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_choose_stb));
        idle();
        AlertDialog dialog = (AlertDialog) AppHost.shownDialog();
        // The dialog's custom panel holds the receiver list as its first child.
        return (ListView) ((ViewGroup) dialog.findViewById(R.id.customPanel)).getChildAt(0);
    }

    private static void idle() {
        // Runs every task queued on the main looper that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
