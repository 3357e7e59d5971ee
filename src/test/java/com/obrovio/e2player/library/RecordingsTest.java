/*
 * Drives the Recordings tab against the local receiver. Each test starts the main screen, and
 * openRecordings waits until the shared Locations singleton holds both locations with movies
 * before switching to tab 3. Rows are then read from the pager's current page. currentPage picks
 * that page by its position rather than by child order, because the pager keeps neighbouring pages
 * laid out as children too. The first test checks page titles, rows and the requests a refresh
 * makes; the second checks that the tab restores its page and its list adapters after being left.
 */
package com.obrovio.e2player.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import com.obrovio.e2player.library.data.Location;
import com.obrovio.e2player.library.data.Locations;

import de.eltalor.gbplayer2.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;


/** The Recordings tab: one page per location with its movies, and refresh. */
public class RecordingsTest extends ReceiverTestCase {
    @Test
    public void recordingsShowEachLocationsMoviesAndRefresh() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        ViewPager pager = openRecordings(main);
        // Two pages, one per location the receiver reports.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("/media/hdd/movie/", pager.getAdapter().getPageTitle(0));
        // Each movie gives two rows: the title, then date, channel and length. date() uses the
        // same pattern and the default locale, so the expected text follows the test machine's
        // time zone and locale.
        assertEquals(List.of("City Stories", date(1704484800L) + " - Alpha One - 30:00",
                "Football Live", date(1704574800L) + " - Gamma Sport - 60:00",
                "Headlines", date(1704654000L) + " - Beta News - 15:00"), AppHost.visibleTexts(currentPage(pager)));

        // Passing false skips the scroll animation, so the page is in place after the short
        // settle.
        pager.setCurrentItem(1, false);
        AppHost.settle(300);
        assertEquals("/media/hdd/movie/archive/", pager.getAdapter().getPageTitle(1));
        assertEquals(List.of("The Long Road", date(1703448900L) + " - Delta Cinema - 90:00",
                "Night Train", date(1704060000L) + " - Delta Cinema - 90:00"), AppHost.visibleTexts(currentPage(pager)));

        // refresh asks for the locations and their movies again, and the page shows the new ones
        int before = mReceiver.requests().size();
        // Keeps the old object so the wait below can tell that refresh replaced the location;
        // movies alone were already present before the refresh.
        Location archive = Locations.getInstance().getLocations().get(1);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh_movies));
        assertTrue(AppHost.settleUntil(5000, () -> moviesLoaded() && Locations.getInstance().getLocations().get(1) != archive));
        AppHost.settle(300);
        // Only requests made after the refresh are compared: one location list, then one movie
        // list per location in order, each with its dirname URL-encoded.
        assertEquals(List.of("/web/getlocations", "/web/movielist?dirname=%2Fmedia%2Fhdd%2Fmovie%2F",
                "/web/movielist?dirname=%2Fmedia%2Fhdd%2Fmovie%2Farchive%2F"),
                mReceiver.requests().subList(before, mReceiver.requests().size()));
        assertEquals(List.of("The Long Road", date(1703448900L) + " - Delta Cinema - 90:00",
                "Night Train", date(1704060000L) + " - Delta Cinema - 90:00"), AppHost.visibleTexts(currentPage(pager)));
    }

    @Test
    public void theTabComesBackOnThePageLeftWithItsRowsAndItsListsFollowOnlyWhileShown() throws Exception {
        MainActivity main = AppHost.startMain(mReceiver);
        ViewPager pager = openRecordings(main);
        // Animated this time, like a swipe, so the change goes through the pager's scrolling path.
        pager.setCurrentItem(1); // a swipe to the archive
        AppHost.settle(300);
        // Captures the adapters of the pages held now, before the tab is left.
        List<Adapter> lists = AppHost.pageLists(pager, R.id.recordings_list_view);
        main.getActionBar().setSelectedNavigationItem(0);
        AppHost.settle(300);

        // the lists left no longer follow their locations
        assertEquals(0, AppHost.changesOn(lists, Locations.getInstance().getLocations(), "moviesChanged"));

        // openRecordings first confirms the movies are still loaded, then selects the tab again.
        pager = openRecordings(main);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("The Long Road", AppHost.visibleTexts(currentPage(pager)).get(0));
        // every list the tab holds has its rows again, not only the pages made anew
        for (Fragment page : main.getSupportFragmentManager().findFragmentByTag("recordings")
                .getChildFragmentManager().getFragments()) {
            if (page != null && page.getView() != null) {
                assertNotNull(((ListView) page.getView().findViewById(R.id.recordings_list_view)).getAdapter());
            }
        }
    }

    // opens the Recordings tab once the movies are in
    private static ViewPager openRecordings(MainActivity main) throws Exception {
        // Waits up to 5 seconds and fails the test rather than opening a tab with no pages.
        assertTrue(AppHost.settleUntil(5000, RecordingsTest::moviesLoaded));
        main.getActionBar().setSelectedNavigationItem(3);
        AppHost.settle(300);
        return (ViewPager) main.findViewById(R.id.pager);
    }

    // the page the pager shows, not its neighbours laid out beside it
    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages sit side by side, so the shown page starts at the pager's scroll offset. For
            // example, with pages 320 wide and item 1 current, scrollX is 320, which matches the
            // second page's left edge.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        // Null when no child starts at the offset, as happens mid-scroll.
        return null;
    }

    private static boolean moviesLoaded() {
        List<Location> locations = Locations.getInstance().getLocations();
        // True once both locations are listed and the second has its movie list; both tests and
        // openRecordings use this as the ready signal.
        return locations.size() == 2 && locations.get(1).getMovies() != null;
    }

    private static String date(long seconds) {
        // Receiver times are seconds since the epoch, while Date takes milliseconds.
        return new SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(new Date(seconds * 1000));
    }
}
