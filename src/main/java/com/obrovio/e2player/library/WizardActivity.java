/*
 * Collects the fields of a new receiver address through a series of page objects and saves them to
 * the Database. Page data lives in each page's Bundle, and that data alone decides the branch:
 * getPageSequence rebuilds the taken pages from it on every call, and mStep indexes into that
 * fresh list, one past its end being the review. showStep swaps in the fragment for mStep, and
 * updateButtons sets Prev and Next from the same sequence; the page callbacks rerun updateButtons
 * whenever a page's data or tree changes. Page data and mStep are saved in the instance state and
 * put back before super.onCreate.
 */
package com.obrovio.e2player.library;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.obrovio.e2player.library.data.STB;
import com.obrovio.e2player.library.data.STBs;
import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.database.Database;
import com.obrovio.e2player.library.wizard.model.AuthenticationInfoPage;
import com.obrovio.e2player.library.wizard.model.AutomaticConnectionInfoPage;
import com.obrovio.e2player.library.wizard.model.ConnectionInfo2Page;
import com.obrovio.e2player.library.wizard.model.ConnectionInfoPage;
import com.obrovio.e2player.library.wizard.model.ConnectionTypePage;
import com.obrovio.e2player.library.wizard.model.DeviceFinder;
import com.obrovio.e2player.library.wizard.model.DynDNSInfoPage;
import com.obrovio.e2player.library.wizard.model.ModelCallbacks;
import com.obrovio.e2player.library.wizard.model.Page;
import com.obrovio.e2player.library.wizard.model.ReviewItem;
import com.obrovio.e2player.library.wizard.model.STBFixedChoicePage;
import com.obrovio.e2player.library.wizard.model.WifiConnectionPage;
import com.obrovio.e2player.library.wizard.ui.PageFragmentCallbacks;
import com.obrovio.e2player.library.wizard.ui.ReviewFragment;

import de.eltalor.gbplayer2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds a receiver address. After the Automatic / Manual choice come either the found-device page
 * and the DynDNS page, or the model, connection, authentication and Wi-Fi pages; a review of the
 * pages taken ends the wizard and Finish stores the address.
 */
public class WizardActivity extends LogoActivity implements ModelCallbacks, PageFragmentCallbacks {
    /**
     * Key for mStep in the saved state; each page's data Bundle is saved beside it under the
     * page's own key.
     */
    private static final String STEP = "step";

    private ConnectionTypePage mConnectionTypePage;
    private AutomaticConnectionInfoPage mAutomaticPage;
    private DynDNSInfoPage mDynDNSPage;
    private STBFixedChoicePage mSTBPage;
    private ConnectionInfoPage mConnectionPage;
    private ConnectionInfo2Page mConnection2Page;
    private AuthenticationInfoPage mAuthenticationPage;
    private WifiConnectionPage mWifiPage;
    /**
     * All eight pages in a fixed order, whichever branch is taken; used to save and restore data
     * and to look pages up by key.
     */
    private List<Page> mPages;

    // Position in the current page sequence; one past its end is the review.
    private int mStep = 0;

    /**
     * Next turns into Finish on the review step.
     */
    private Button mPrevButton;
    private Button mNextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages must exist before super.onCreate, which recreates their fragments after a
        // restart.
        Context context = getApplicationContext();
        mConnectionTypePage = new ConnectionTypePage(this, getString(R.string.wizard_connection_type));
        mAutomaticPage = new AutomaticConnectionInfoPage(this, getString(R.string.wizard_found_receivers), context);
        mDynDNSPage = new DynDNSInfoPage(this, getString(R.string.wizard_dyndns_optional), context);
        mSTBPage = new STBFixedChoicePage(this, getString(R.string.wizard_receiver_model), context);
        mConnectionPage = new ConnectionInfoPage(this, getString(R.string.wizard_connection), context);
        mConnection2Page = new ConnectionInfo2Page(this, getString(R.string.wizard_connection_transcoder), context);
        mAuthenticationPage = new AuthenticationInfoPage(this, getString(R.string.wizard_authentication_optional), context);
        mWifiPage = new WifiConnectionPage(this, getString(R.string.wizard_wifi_optional), context);
        // Arrays.asList gives a fixed-size list; its order is the order onGetPage searches in.
        mPages = Arrays.asList(mConnectionTypePage, mAutomaticPage, mDynDNSPage, mSTBPage,
                mConnectionPage, mConnection2Page, mAuthenticationPage, mWifiPage);

        // STBChoiceFragment relies on the choices being in STBs list order.
        List<String> names = new ArrayList<>();
        for (STB stb : new STBs(context).getList())
            names.add(stb.getName());
        // Choices are set before saved data is put back, so a restored model selection refers to
        // this same list.
        mSTBPage.setChoices(names);

        if (savedInstanceState != null) {
            // putAll lays the saved values over the data each new page starts with, so a restored
            // key replaces any starting value.
            for (Page page : mPages)
                page.getData().putAll(savedInstanceState.getBundle(page.getKey()));
            // The data is restored first, so getPageSequence rebuilds the same branch and mStep
            // points at the same page as before the restart.
            mStep = savedInstanceState.getInt(STEP);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_activity);
        setCustomLogo(false);
        setTitle(R.string.wizard_title);

        mPrevButton = (Button) findViewById(R.id.wizard_prev);
        mNextButton = (Button) findViewById(R.id.wizard_next);
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prev is disabled at step 0 by updateButtons, so this never goes below 0.
                mStep--;
                showStep();
            }
        });
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the review step Next acts as Finish. For example, with a three-page sequence,
                // steps 0 to 2 show pages and step 3 is the review, where this branch saves.
                if (mStep == getPageSequence().size())
                    saveAddress();
                else {
                    mStep++;
                    showStep();
                }
            }
        });

        // After a restart the fragment manager has already recreated the shown fragment, so only
        // the buttons need refreshing.
        if (savedInstanceState == null)
            showStep();
        else
            updateButtons();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (Page page : mPages)
            outState.putBundle(page.getKey(), page.getData());
        outState.putInt(STEP, mStep);
    }

    @Override
    protected void onDestroy() {
        // Stops the search only when the activity really ends, not on a configuration change.
        super.onDestroy();
        // Only the automatic branch starts the device search.
        if (isFinishing() && mConnectionTypePage.isAutomatic())
            DeviceFinder.getInstance().stop();
    }

    /**
     * The pages taken so far: the choice, then its branch. A manual receiver whose transcoder is
     * of type 1 gets the page that also asks the transcoder port.
     */
    private ArrayList<Page> getPageSequence() {
        ArrayList<Page> sequence = new ArrayList<>();
        // The connection-type page always comes first, so step 0 is always the Automatic or Manual
        // choice.
        mConnectionTypePage.flattenCurrentPageSequence(sequence);
        if (mConnectionTypePage.isAutomatic()) {
            mAutomaticPage.flattenCurrentPageSequence(sequence);
            mDynDNSPage.flattenCurrentPageSequence(sequence);
        } else {
            mSTBPage.flattenCurrentPageSequence(sequence);
            Bundle stb = mSTBPage.getData();
            // The constant is the receiver of equals, so a missing value gives false and picks the
            // plain connection page.
            if ("True".equals(stb.getString("transcoderenabled")) && "1".equals(stb.getString("transcodertype")))
                mConnection2Page.flattenCurrentPageSequence(sequence);
            else
                mConnectionPage.flattenCurrentPageSequence(sequence);
            mAuthenticationPage.flattenCurrentPageSequence(sequence);
            mWifiPage.flattenCurrentPageSequence(sequence);
        }
        return sequence;
    }

    /**
     * Collects review items only from the pages of the current branch, in sequence order.
     */
    private ArrayList<ReviewItem> getReviewItems() {
        ArrayList<ReviewItem> items = new ArrayList<>();
        for (Page page : getPageSequence())
            page.getReviewItems(items);
        return items;
    }

    /**
     * An optional page lets Next go on even while it is incomplete.
     */
    private boolean isOptional(Page page) {
        return page == mDynDNSPage || page == mAuthenticationPage || page == mWifiPage;
    }

    private void showStep() {
        ArrayList<Page> sequence = getPageSequence();
        Fragment fragment;
        if (mStep < sequence.size()) {
            Page page = sequence.get(mStep);
            // The device search starts each time the found-receivers page is shown, also when the
            // user comes back to it; onDestroy stops it.
            if (page == mAutomaticPage)
                DeviceFinder.getInstance().start(getApplicationContext());
            fragment = page.createFragment();
        } else
            fragment = ReviewFragment.create(getReviewItems());
        // replace drops the previous page fragment from the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.wizard_page_container, fragment).commit();
        updateButtons();
    }

    private void updateButtons() {
        ArrayList<Page> sequence = getPageSequence();
        mPrevButton.setEnabled(mStep > 0);
        if (mStep < sequence.size()) {
            Page page = sequence.get(mStep);
            mNextButton.setText(R.string.wizard_next);
            // A required page holds Next until it reports itself complete; onPageDataChanged
            // rechecks this on every edit.
            mNextButton.setEnabled(page.isCompleted() || isOptional(page));
        } else {
            // On the review step Finish is always enabled, since every required page had to be
            // complete to get here.
            mNextButton.setText(R.string.wizard_finish);
            mNextButton.setEnabled(true);
        }
    }

    /**
     * Stores the reviewed values as a new address. The only address becomes the default, and
     * "need_update" makes MainActivity reload through the splash screen on resume.
     */
    private void saveAddress() {
        Map<String, String> values = new HashMap<>();
        // Keys come from the pages of the taken branch only, so fields of the other branch are
        // absent and get returns null for them; a later item with the same key replaces an earlier
        // one.
        for (ReviewItem item : getReviewItems())
            values.put(item.getPageKey(), item.getDisplayValue());

        Address address = new Address();
        address.setDescription(values.get("description"));
        address.setHost(values.get("ipaddress"));
        address.setDynDNS(values.get("dyndnsaddress"));
        // Every address made here uses HTTP.
        address.setProtocol("HTTP");
        // Ports fall back to 80, 8001 and 8002 when a page left them empty or never supplied them.
        address.setHttpPort(port(values.get("httport"), 80));
        address.setStreamingPort(port(values.get("streamingport"), 8001));
        // Flags are true only for the exact text "True"; null or any other text gives false.
        address.setTranscoderEnabled("True".equals(values.get("transcoderenabled")));
        address.setTranscoderPort(port(values.get("transcoderport"), 8002));
        address.setTranscoderType(Integer.parseInt(values.get("transcodertype")));
        address.setZapBeforeStream("True".equals(values.get("zapbeforestream")));
        address.setAuthenticationEnabled("True".equals(values.get("authentication")));
        address.setUsername(values.get("username"));
        address.setPassword(values.get("password"));
        address.setWifiSSID(values.get("wifissid"));

        Database db = new Database(this);
        long id = db.addAddress(address);
        // The count is read after the insert, so 1 means this is the first address stored.
        if (db.getAddressesCount() == 1) {
            db.setPreference("default_address", Long.toString(id));
            db.setPreference("need_update", "1");
        }
        // Finishing returns to the screen that opened the wizard.
        finish();
    }

    /**
     * Null or empty text gives the default; otherwise the text is parsed, so "8080" gives 8080.
     */
    private static int port(String value, int defaultPort) {
        return TextUtils.isEmpty(value) ? defaultPort : Integer.parseInt(value);
    }

    @Override
    public void onPageDataChanged(Page page) {
        // Re-enables Next as soon as a required page becomes complete.
        updateButtons();
    }

    @Override
    public void onPageTreeChanged() {
        // A changed choice can switch branch, which changes the page at mStep and so the button
        // state.
        updateButtons();
    }

    @Override
    public Page onGetPage(String key) {
        // Searches every page, not only those of the current branch; the first match in mPages
        // order is returned, and null when none has the key.
        for (Page page : mPages) {
            Page found = page.findByKey(key);
            if (found != null)
                return found;
        }
        return null;
    }
}
