/*
 * Shows the devices held by the DeviceFinder singleton as a single-choice list on a wizard page
 * and turns the chosen device into connection settings in the page's data bundle. Rows are rebuilt
 * from the finder's list in its order, so a row position is also an index into that list, and both
 * the click handler and the check restore depend on this. A device not yet validated first asks
 * for credentials and requests /web/deviceinfo with them. Only after that request succeeds are the
 * settings written. onAttach must run before onCreate, because onCreate looks the page up through
 * the activity callbacks.
 */
package com.obrovio.e2player.library.wizard.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obrovio.e2player.library.E2PlayerApplication;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.DeviceInfo;
import com.obrovio.e2player.library.data.STB;
import com.obrovio.e2player.library.data.STBs;
import com.obrovio.e2player.library.dialogs.DialogAuthenticationBuilder;
import com.obrovio.e2player.library.dialogs.DialogBuilder;
import com.obrovio.e2player.library.wizard.model.AutomaticConnectionInfoPage;
import com.obrovio.e2player.library.wizard.model.DeviceFinder;

import de.eltalor.gbplayer2.R;

import java.util.ArrayList;
import java.util.List;

public class AutomaticConnectionInfoFragment extends ListFragment {
    private static final String ARG_KEY = "key";

    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private AutomaticConnectionInfoPage mPage;
    private ListView mListView;

    /**
     * The key goes into the arguments bundle and not a field, so a fragment recreated by the
     * framework can still find its page in onCreate.
     */
    public static AutomaticConnectionInfoFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        AutomaticConnectionInfoFragment fragment = new AutomaticConnectionInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mCallbacks is already set here because the framework calls onAttach before onCreate. The
        // cast throws if the page stored under this key is of another type.
        mKey = getArguments().getString(ARG_KEY);
        mPage = (AutomaticConnectionInfoPage) mCallbacks.onGetPage(mKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_page_automatic_connection_info, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());
        mListView = (ListView) rootView.findViewById(android.R.id.list);
        // Single choice lets setItemChecked keep exactly one row marked as the stored device.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        updateAdapter();
        // Each change in the device list rebuilds the rows, posted to the main thread (the finder
        // notifies from its worker threads too) so the rebuild runs after the notifying code returns.
        DeviceFinder.getInstance().setOnDataChangedCallback(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        updateAdapter();
                    }
                });
            }
        });

        // Runs after onCreateView has returned, once the list can take checked states, so the
        // stored device is marked when the page is first shown.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                updateSelection();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the singleton's callback so it no longer posts rebuilds into views that are gone.
        DeviceFinder.getInstance().setOnDataChangedCallback(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at once when attached to an activity that cannot supply pages.
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void updateAdapter() {
        List<String> values = new ArrayList<>();
        STBs stbs = new STBs(getActivity());
        if(DeviceFinder.getInstance().getDevices().size() > 0) {
            for (DeviceInfo deviceInfo : DeviceFinder.getInstance().getDevices()) {
                if (deviceInfo.getValidated()) {
                    STB stb = stbs.getByDeviceName(deviceInfo.getDeviceName());
                    if (stb != null)
                        values.add(stb.getName() + " (" + deviceInfo.getIpAddress() + ")");
                    else
                        values.add(deviceInfo.getDeviceName() + " (" + deviceInfo.getIpAddress() + ")");
                } else
                    values.add(getActivity().getResources().getString(R.string.wizard_password_protected) + " (" + deviceInfo.getIpAddress() + ")");
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_single_choice, android.R.id.text1, values);
            setListAdapter(adapter);
        }
        else {
            // With no devices the list holds one plain row with no check box: a no-device message
            // once the first scan has finished, and a wait message before that.
            if(DeviceFinder.getInstance().didFirstScan())
                values.add(getResources().getString(R.string.wizard_no_device));
            else
                values.add(getResources().getString(R.string.wizard_please_wait));

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1, android.R.id.text1, values);
            setListAdapter(adapter);
        }
        // Replacing the adapter drops the checked state, so the stored device is marked again.
        updateSelection();
    }

    private void updateSelection() {
        // Null before any device was chosen. String.equals(null) is false, so every row is then
        // unchecked.
        String ipaddress = mPage.getData().getString("ipaddress");
        int count = 0;
        for(DeviceInfo deviceInfo : DeviceFinder.getInstance().getDevices()) {
            mListView.setItemChecked(count, deviceInfo.getIpAddress().equals(ipaddress));
            count++;
        }
    }

    /**
     * Writes every connection field on each call, so values left from a previously chosen device
     * are overwritten or cleared.
     */
    private void selectItem(final DeviceInfo deviceInfo, int position) {
        // Defaults for a device with no STB match: no transcoder and zapping before streaming. The
        // type is then unused, because the disabled branch writes "0".
        boolean transcoderEnabled = false;
        boolean zapBeforeStream = true;
        int transcoderType = 1;
        STBs stbs = new STBs(getActivity());
        STB stb = stbs.getByDeviceName(deviceInfo.getDeviceName());
        if (stb != null) {
            mPage.getData().putString("description", stb.getName());
            transcoderEnabled = stb.getTranscoder();
            // Zapping is turned off only for models marked as multi-tuner.
            zapBeforeStream = !stb.getMultiTuner();
            transcoderType = stb.getTranscoderType();
        } else {
            mPage.getData().putString("description", deviceInfo.getDeviceName());
        }
        mPage.getData().putString("ipaddress", deviceInfo.getIpAddress());
        // Fixed ports: 80 for the web interface and 8001 for streaming.
        mPage.getData().putString("httport", "80");
        mPage.getData().putString("streamingport", "8001");
        // Records the Wi-Fi network that is current at the moment of choosing.
        WifiManager wifiMgr = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // The SSID is reported wrapped in double quotes
        mPage.getData().putString("wifissid", wifiInfo.getSSID().replaceAll("^\"|\"$", ""));

        if (transcoderEnabled) {
            mPage.getData().putString("transcoderenabled", "True");
            mPage.getData().putString("transcodertype", Integer.toString(transcoderType));
            // Only transcoder type 1 gets a port, 8002. A model with type 2 stores "2" and a null
            // port.
            if (transcoderType == 1)
                mPage.getData().putString("transcoderport", "8002");
            else
                mPage.getData().putString("transcoderport", null);
        } else {
            mPage.getData().putString("transcoderenabled", "False");
            mPage.getData().putString("transcodertype", "0");
            mPage.getData().putString("transcoderport", null);
        }
        if(zapBeforeStream)
            mPage.getData().putString("zapbeforestream", "True");
        else
            mPage.getData().putString("zapbeforestream", "False");

        // Credentials are kept only for devices validated through the password dialog. Otherwise
        // they are set to null so an earlier device's login does not linger.
        if (deviceInfo.getWithAuthentication()) {
            mPage.getData().putString("authentication", "True");
            mPage.getData().putString("username", deviceInfo.getUsername());
            mPage.getData().putString("password", deviceInfo.getPassword());
        } else {
            mPage.getData().putString("authentication", "False");
            mPage.getData().putString("username", null);
            mPage.getData().putString("password", null);
        }
        // Lets the wizard react to the new data.
        mPage.notifyDataChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        // Also ignores taps on the placeholder row. With an empty device list, position 0 fails 0
        // > 0.
        if(DeviceFinder.getInstance().getDevices().size() > position) {
            final DeviceInfo deviceInfo = DeviceFinder.getInstance().getDevices().get(position);
            if (deviceInfo.getValidated())
                selectItem(deviceInfo, position);
            else {
                // The ListView has already checked the tapped row; this moves the check back to
                // the stored device until the login succeeds.
                updateSelection();
                final DialogAuthenticationBuilder authDialog = new DialogAuthenticationBuilder(getActivity());
                authDialog.setTitle(R.string.wizard_authentication);
                authDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed credentials are stored on the device before the request and
                        // stay there even if it fails.
                        deviceInfo.setUsername(authDialog.getUsername());
                        deviceInfo.setPassword(authDialog.getPassword());
                        ConnectionManager.UTF8StringRequest deviceInfoRequest = new ConnectionManager.UTF8StringRequest(Request.Method.GET, "http://" + deviceInfo.getIpAddress() + "/web/deviceinfo", deviceInfo.getUsername(), deviceInfo.getPassword(), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Marking the device validated and authenticated makes selectItem
                                // store the credentials and the rebuilt row show its name.
                                deviceInfo.parseXML(response);
                                deviceInfo.setValidated(true);
                                deviceInfo.setWithAuthentication(true);
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The page or the wizard may have closed meanwhile.
                                        if (!isAdded())
                                            return;
                                        // selectItem runs first so the rebuild's updateSelection
                                        // finds the new address and checks this row.
                                        selectItem(deviceInfo, position);
                                        updateAdapter();
                                    }
                                });
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // The device stays unvalidated, so clicking it again asks for
                                // credentials again. No dialog once the page has closed.
                                if (!isAdded())
                                    return;
                                DialogBuilder dialogBuilder = new DialogBuilder(getActivity());
                                dialogBuilder.setTitle(R.string.wizard_authentication_error_title);
                                dialogBuilder.setMessage(R.string.wizard_authentication_error_message);
                                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                dialogBuilder.show();
                            }
                        });
                        // Sent on the application-wide request queue. Nothing here cancels it when
                        // the page closes, hence the isAdded checks in both callbacks.
                        E2PlayerApplication.getRequestQueue().add(deviceInfoRequest);
                    }
                });
                // Cancelling only closes the dialog. The device stays unvalidated and the
                // selection unchanged.
                authDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                authDialog.show();
            }
        }
    }
}
