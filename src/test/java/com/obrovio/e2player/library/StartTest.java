/*
 * Starts the app the way a launcher does and expects the setup wizard within ten seconds when no
 * address was added. It also starts it through AppHost.startMain with the local receiver, checking
 * the main screen's tabs and that the bouquets and channel names come from that receiver.
 */
package com.obrovio.e2player.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.Activity;

import com.obrovio.e2player.library.data.Bouquets;

import org.junit.Test;

import java.util.List;


/** The app started as a launcher does. */
public class StartTest extends ReceiverTestCase {
    @Test
    public void firstStartWithoutAddressOpensTheWizard() throws Exception {
        Activity activity = AppHost.launch(10000, a -> a instanceof WizardActivity);
        assertTrue(activity instanceof WizardActivity);
    }

    @Test
    public void storedAddressOpensTheMainScreenWithTheReceiversBouquets() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        ActionBar bar = main.getActionBar();
        // Five action bar tabs, with TV first.
        assertEquals(5, bar.getTabCount());
        assertEquals("TV", bar.getTabAt(0).getText());
        // The bouquet list is filled from the receiver's answer.
        assertEquals("Favourites (TV)", Bouquets.getInstance().getBouquets().get(0).getName());
        List<String> shown = AppHost.visibleTexts(main.getWindow().getDecorView());
        // On failure, the message shows every visible text.
        assertTrue(shown.toString(), shown.contains("Alpha One HD"));
    }
}
