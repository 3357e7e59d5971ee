package com.obrovio.e2player.library.wizard.model;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obrovio.e2player.library.E2PlayerApplication;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.data.DeviceInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * This class allow the app to find devices inside the local network, parsing /web/deviceinfo
 * responses from open port 8001.
 *
 */
public class DeviceFinder {
    // TAG
    private static String TAG = "DeviceFinder";

    // Instance.
    private static DeviceFinder mInstance = null;

    /**
     * Instantiates the executor service.
     */
    private ExecutorService mExecutorService = Executors.newFixedThreadPool(20);

    // Device info list.
    private List<DeviceInfo> mDevices = new ArrayList<>();

    /**
     * Callback run when a device is added or a search finishes.
     */
    private Runnable mRunnable = null;

    // App context.
    private Context mContext = null;

    // Request counters.
    private int mRequestCount = 0;
    /**
     * A scan is finished when mRequestDone reaches mRequestCount. Both are reset at the start of
     * each scan and change only under this object's lock.
     */
    private int mRequestDone = 0;

    // If true, first scan finished.
    private boolean mDidFirstScan = false;

    // If true, we are searching.
    private boolean mRunning = false;

    // If true, this object has started.
    private boolean mStarted = false;

    /**
     * Timer to run an infinite loop search.
     */
    private Timer mTimer = new Timer();

    // Class constructor.
    protected DeviceFinder() {
    }

    /**
     * GetInstance method.
     * @return DeviceFinder instance.
     */
    public static DeviceFinder getInstance() {
        // Lazily creates the single shared instance on the first call.
        if (mInstance == null) {
            mInstance = new DeviceFinder();
        }
        return mInstance;
    }

    /**
     * Converts integer IP address in string format.
     * @param i Integer IP address
     * @return Readable IP address
     */
    private static String intToIp(int i) {

        return ( i & 0xFF) + "." + ((i >> 8 ) & 0xFF) + "." + ((i >> 16 ) & 0xFF) + "." +
                ( i >> 24 & 0xFF) ;
    }

    /**
     * Integer swap method. Used to change from ABCD to DCBA (little to big endian or the
     * opposite).
     * @param data Input data.
     * @return Swapped data.
     */
    private static int swap (int data) {
        // Swaps bytes for big-endian/little-endian conversion
        int b1 = (data >> 0) & 0xff;
        int b2 = (data >> 8) & 0xff;
        int b3 = (data >> 16) & 0xff;
        int b4 = (data >> 24) & 0xff;

        // Example: 0x0A01A8C0 becomes 0xC0A8010A, turning the stored form into a plain 32-bit
        // number that can be incremented.
        return b1 << 24 | b2 << 16 | b3 << 8 | b4 << 0;
    }

    /**
     * Returns array of searched devices.
     * @return Searched devices
     */
    public List<DeviceInfo> getDevices() {
        // Returns the internal list itself, not a copy; addDevice appends to it under this
        // object's lock.
        return mDevices;
    }

    /**
     * Sets the data changed callback.
     * @param runnable Data changed callback
     */
    public void setOnDataChangedCallback(Runnable runnable) {
        Log.d(TAG, "setOnDataChangedCallback()");
        mRunnable = runnable;
    }

    /**
     * Starts device search.
     * @param context Application context
     */
    public void start(Context context) {
        synchronized (this) {
            mContext = context;
            // No new scan starts while one is running, because scan() resets the request counters
            // that the running probes still count against, nor while started, when the next scan
            // is already scheduled.
            boolean started = mStarted;
            mStarted = true;
            if( !mRunning && !started )
                scan();
        }
    }

    /**
     * Stops device search.
     */
    public void stop() {
        synchronized (this) {
            mTimer.cancel();
            // A cancelled Timer cannot schedule further tasks, so the next start() needs a fresh
            // one.
            mTimer = new Timer();
            mStarted = false;
        }
    }

    /**
     * Returns true if first scan finished.
     * @return First scan finished
     */
    public boolean didFirstScan() {
        synchronized (this) {
            return mDidFirstScan;
        }
    }

    /**
     * Starts a parallel connection with a specified port; if the connection succeeded perform
     * a GET request to /web/deviceinfo.
     * @param es ExecutorService
     * @param ip IP address to check
     * @param port Port number to check
     * @param timeout Request timeout
     * @return Connection result
     */
    private Future<Boolean> findSocket(ExecutorService es, final String ip, final int port,
                                       final int timeout) {
        return es.submit(new Callable<Boolean>() {
            public Boolean call() {
                try {
                    Socket socket = new Socket();
                    // The connect only probes the port; the follow-up request goes to the default
                    // HTTP port of the same host.
                    socket.connect(new InetSocketAddress(ip, port), timeout);
                    socket.close();
                    Log.d(TAG, String.format("ip %s find port %d open", ip, port));

                    // Connection succeeded; now ask to /web/deviceinfo.
                    ConnectionManager.UTF8StringRequest deviceInfoRequest =
                            new ConnectionManager.UTF8StringRequest(Request.Method.GET,
                                    "http://" + ip + "/web/deviceinfo",
                                    null,
                                    null,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            // Received response; add the device to the list.
                                            DeviceInfo deviceInfo = new DeviceInfo();
                                            deviceInfo.parseXML(response);
                                            deviceInfo.setValidated(true);
                                            deviceInfo.setIpAddress(ip);
                                            addDevice(deviceInfo);
                                        }
                                    }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    NetworkResponse response = error.networkResponse;
                                    if (response != null) {
                                        // A 401 still shows a device answers there, so it is
                                        // listed unvalidated and marked as needing authentication.
                                        // Other errors add nothing.
                                        if (response.statusCode == 401) {
                                            // Receved 401 Unauthorized; add the device to the
                                            // list, but with authentication.
                                            DeviceInfo deviceInfo = new DeviceInfo();
                                            deviceInfo.setWithAuthentication(true);
                                            deviceInfo.setValidated(false);
                                            deviceInfo.setIpAddress(ip);
                                            addDevice(deviceInfo);
                                        }
                                    }
                                }
                            });
                    E2PlayerApplication.getRequestQueue().add(deviceInfoRequest);
                } catch (Exception ex) {
                    // Connection failed.
                    checkDone();
                    return false;
                }
                // Each host counts once, when its probe ends; the reply only adds the device, and
                // may come after the scan has ended.
                checkDone();
                return true;
            }
        });
    }

    /**
     * Adds the device to the list.
     * @param deviceInfo Device info
     */
    private void addDevice(DeviceInfo deviceInfo) {
        synchronized (this) {
            for (DeviceInfo device : mDevices) {
                // Devices are deduplicated by IP address, so a host found again in a later scan is
                // neither re-added nor re-announced.
                if (device.getIpAddress().equals(deviceInfo.getIpAddress()))
                    return;
            }

            mDevices.add(deviceInfo);
            // The callback runs while this object's lock is held, on whatever thread delivered the
            // response.
            if (mRunnable != null)
                mRunnable.run();
        }
    }

    /**
     * Increments the request and checks if the search is finished.
     */
    private void checkDone() {
        synchronized (this) {
            mRequestDone++;
            // After the last reply, the next scan is scheduled 1000 ms later, but only while
            // started. This means stop() ends the loop after the current scan.
            if (mRequestDone == mRequestCount) {
                mDidFirstScan = true;
                mRunning = false;
                if (mStarted)
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            afterTimer();
                        }
                    }, 1000);
                if (mRunnable != null)
                    mRunnable.run();
            }
        }
    }

    /**
     * Starts a new search after a timeout.
     */
    private void afterTimer() {
        // This runs on the Timer thread; the lock keeps scan() from overlapping start() and
        // stop().
        synchronized (this) {
            scan();
        }
    }

    /**
     * Starts a new search, returns immediately.
     */
    private void scan() {
        Log.d(TAG, "scan()");

        // Get the DHCP informations
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo d = wifiManager.getDhcpInfo();
        // A zero netmask with a known address means the mask has to be derived from the interface
        // instead.
        if (d.netmask == 0 && d.ipAddress != 0) {
            Log.d(TAG, "no subnet mask? It's an Android Lollipop bug!");

            try {
                // Derive the netmask from the prefix length of the matching interface address
                NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(intToIp(d.ipAddress)));
                for (InterfaceAddress ad : ni.getInterfaceAddresses()) {
                    Log.d(TAG, String.format("%s %s", ad.getAddress().toString().substring(1), intToIp(d.ipAddress)));
                    // InetAddress.toString() yields "host/address". substring(1) drops the leading
                    // slash, so this matches only when no host name part is present.
                    if (ad.getAddress().toString().substring(1).equals(intToIp(d.ipAddress))) {
                        short prefix = ad.getNetworkPrefixLength();
                        // Example for prefix 24: (1 << 8) - 1 is 0xFF, inverted it is 0xFFFFFF00,
                        // and swapped it is 0x00FFFFFF, the same byte order DhcpInfo uses.
                        d.netmask = swap(~((1 << (32 - prefix)) -1));
                        Log.d(TAG, String.format("%x %s", d.netmask, ad.getAddress()));
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        if (d.ipAddress != 0 & d.netmask != 0) {
            int ip2start = d.ipAddress & d.netmask;
            int ip2end = ip2start + ( - 1 - d.netmask );

            Log.d(TAG, String.format("from %x to %x" , ip2start, ip2end));

            mRequestCount = 0;
            mRequestDone = 0;
            mRunning = true;

            // For every IP address on local subnetwork, try connection on port 8001.
            int i = swap( swap(ip2start) + 1 );
            while ( i != ip2end ) {
                if (i != d.ipAddress) {
                    mRequestCount++;
                    // The 20-thread pool runs at most 20 probes at once, each waiting up to 1000
                    // ms, so a /24 of 253 silent hosts takes about 13 seconds.
                    findSocket(mExecutorService, intToIp(i), 8001, 1000);
                }
                i = swap( swap(i) + 1 );
            }
        } else {
            // Failed to get local ip; try after a second.
            Log.d(TAG, "delayed");
            // The first scan is marked done even though nothing was probed, so callers polling
            // didFirstScan() are not left waiting when Wi-Fi has no address.
            mDidFirstScan = true;
            mRunning = false;
            if (mStarted)
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        afterTimer();
                    }
                }, 1000);
        }
    }
}
