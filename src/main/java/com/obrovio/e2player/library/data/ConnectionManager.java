/*
 * Talks to a receiver's HTTP web interface for the app. Request methods build a URL from the
 * current Address, send a GET through the application's Volley queue and pass the response to a
 * parser or callback. List and EPG loads go into mRequests and are sent one at a time; their
 * counters drive isWorking and STATUS_CHANGED events. Timer, zap, remote-control and device-info
 * calls go straight to the Volley queue and are not counted. The host is the LAN host when the
 * phone's Wi-Fi SSID matches the address, otherwise the dynamic DNS name. setAddress, and
 * registerActivity for the SSID check, must come before any URL is built.
 */
package com.obrovio.e2player.library.data;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obrovio.e2player.library.E2PlayerApplication;
import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.events.EventDispatcher;
import com.obrovio.e2player.library.events.SimpleEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The CMD_ fields are passed unchanged by remote() as the command query value; they are public
 * static but not final, so any code can reassign them.
 */
public class ConnectionManager extends EventDispatcher {
    // class variables
    private static ConnectionManager mInstance = null;

    // Remote commands
    public static int CMD_1 = 2;
    public static int CMD_2 = 3;
    public static int CMD_3 = 4;
    public static int CMD_4 = 5;
    public static int CMD_5 = 6;
    public static int CMD_6 = 7;
    public static int CMD_7 = 8;
    public static int CMD_8 = 9;
    public static int CMD_9 = 10;
    public static int CMD_0 = 11;
    public static int CMD_UP = 103;
    public static int CMD_LEFT = 105;
    public static int CMD_RIGHT = 106;
    public static int CMD_DOWN = 108;
    public static int CMD_MUTE = 113;
    public static int CMD_VOLUME_DOWN = 114;
    public static int CMD_VOLUME_UP = 115;
    public static int CMD_POWER = 116;
    public static int CMD_PAUSE = 119;
    public static int CMD_STOP = 128;
    public static int CMD_HELP = 138;
    public static int CMD_MENU = 139;
    public static int CMD_SLEEP = 142;
    public static int CMD_PLUGIN = 156;
    public static int CMD_REC = 167;
    public static int CMD_REW = 168;
    public static int CMD_EXIT = 174;
    public static int CMD_PLAY = 207;
    public static int CMD_FFW = 208;
    public static int CMD_WEB = 217;
    public static int CMD_MEDIA = 226;
    public static int CMD_OK = 352;
    public static int CMD_INFO = 358;
    public static int CMD_HISTORY = 361;
    public static int CMD_TIMER = 362;
    public static int CMD_FAV = 364;
    public static int CMD_EPG = 365;
    public static int CMD_SUBTITLES = 370;
    public static int CMD_ASPECT = 375;
    public static int CMD_PIP = 375;
    public static int CMD_TV = 377;
    public static int CMD_RADIO = 385;
    public static int CMD_TEXT = 388;
    public static int CMD_AUDIO = 392;
    public static int CMD_VIDEO = 393;
    public static int CMD_RED = 398;
    public static int CMD_GREEN = 399;
    public static int CMD_YELLOW = 400;
    public static int CMD_BLUE = 401;
    public static int CMD_CH_UP = 402;
    public static int CMD_CH_DOWN = 403;
    public static int CMD_BACK = 405;
    public static int CMD_MINOR = 407;
    public static int CMD_MAJOR = 412;

    /**
     * Source of protocol, hosts, ports, credentials and transcoder settings for every URL; while
     * it is null, getURL, getMovieStreamingURL and getStreamingURL return an empty string.
     */
    private Address  mCurrentAddress = null;
    /**
     * Newest activity first, because registerActivity inserts at index 0; isLAN only needs one of
     * them for its application context.
     */
    private List<Activity> mActivities = new ArrayList<Activity>();
    /**
     * FIFO of counted requests waiting to be handed to Volley; handleRequests takes them from the
     * front.
     */
    private List<Request> mRequests = new ArrayList<Request>();
    /**
     * Counted requests that are queued or in flight: raised once per handleStart and lowered once
     * per handleStop, so isWorking is true until every counted request has answered.
     */
    private int mDownloadCount      = 0;
    /**
     * Counted requests handed to Volley and not yet answered; handleRequests only sends when it is
     * zero, which keeps counted requests strictly one after another.
     */
    private int mQueueCount         = 0;

    /**
     * Keyed by service reference; a key is present while an EPG request for that service is queued
     * or in flight, and its list holds every callback waiting for that answer.
     */
    private Map<String, List<Runnable>> mEPGRequestInProgress = new HashMap<String, List<Runnable>>();

    protected ConnectionManager() {
    }

    // get instance of the singleton class
    // caller is responsible for synchronization
    public static ConnectionManager getInstance() {
        // Created lazily on the first call; later calls return the same object, so all callers
        // share the queue and counters.
        if (mInstance == null) {
            mInstance = new ConnectionManager();
        }

        return mInstance;
    }

    /**
     * Dispatched by handleStart and handleStop whenever the counters change, so listeners can
     * re-read isWorking.
     */
    public static class ChangeEvent extends SimpleEvent {
        // event types
        public static final String STATUS_CHANGED = "statusChanged";

        public ChangeEvent(String type) {
            super(type);
        }
    }

    // Runnable with string parameter
    public interface RunnableWithResponse {
        /**
         * Gets the response body on success, or the VolleyError's toString() text on failure, so
         * one callback sees both outcomes.
         */
        public void run(String response);
    }

    // Runnable with DeviceInfo parameter
    public interface RunnableWithDeviceInfo {
        /**
         * Gets a parsed DeviceInfo on success, or null when the request failed.
         */
        public void run(DeviceInfo deviceInfo);
    }

    // The string request allows UTF8 responses
    public static class UTF8StringRequest extends StringRequest {
        /**
         * Appended to or used as the Content-Type so StringRequest's charset lookup finds UTF-8
         * instead of its default charset.
         */
        protected static final String TYPE_UTF8_CHARSET = "charset=UTF-8";

        private String mUsername     = null;
        private String mPassword     = null;

        /**
         * Takes credentials directly and, unlike the Address constructor, keeps Volley's default
         * retry policy.
         */
        public UTF8StringRequest(int method, String url, String username, String password, Response.Listener<String> listener, Response.ErrorListener errorListener)      {
            super(method, url, listener, errorListener);
            mUsername = username;
            mPassword = password;
        }


        /**
         * A null address or one with authentication turned off leaves both credentials null, and
         * getHeaders then adds no Authorization header.
         */
        public UTF8StringRequest(int method, String url, Address address, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);

            // save authentication data
            if ((address == null) || (!address.getAuthenticationEnabled()))  {
                mUsername   = null;
                mPassword   = null;
            } else {
                mUsername   = address.getUsername();
                mPassword   = address.getPassword();
            }

            // Thirty-second timeout, zero retries and a backoff multiplier of 1, so a slow or
            // failed call reaches the error listener once instead of being resent.
            setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 1));
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                // StringRequest decodes the body with the charset named in this header, so it is
                // rewritten before super.parseNetworkResponse reads it.
                String contentType = response.headers.get("Content-Type");
                if (contentType == null) {
                    contentType = TYPE_UTF8_CHARSET;
                    response.headers.put("Content-Type", contentType);
                } else if (!contentType.contains("UTF-8")) {
                    contentType += ";" + TYPE_UTF8_CHARSET;
                    response.headers.put("Content-Type", contentType);
                }

            } catch (Exception e) {
                // Do nothing
            }

            // Decoding and caching are left to StringRequest, which now sees the adjusted
            // Content-Type.
            return super.parseNetworkResponse(response);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // A new map is returned on each call, so Volley sends only the Authorization header
            // built here, and none at all without credentials.
            HashMap<String, String> params = new HashMap<String, String>();

            if ((mUsername != null) && (mPassword != null)) {
                // User root with password pw gives root:pw, which is then Base64-encoded from the
                // platform default charset bytes.
                String creds = String.format("%s:%s", mUsername, mPassword);
                // NO_WRAP keeps the encoded text on one line; a line break inside an HTTP header
                // value would corrupt the request.
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Authorization", auth);
            }

            return params;
        }
    }

    // clear all activities and pending requests
    public void clear() {
        // clear all pending requests
        E2PlayerApplication.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Matching every request also cancels the uncounted timer, zap, remote and
                // device-info requests added straight to the queue, as well as requests other code
                // put in the shared queue.
                return true;
            }
        });

        // Counters, waiting requests, EPG waiters and registered activities all start over; EPG
        // callbacks waiting in the cleared map are dropped without being run.
        mDownloadCount      = 0;
        mQueueCount         = 0;
        mEPGRequestInProgress.clear();
        mRequests.clear();
        mActivities.clear();
    }

    // set current address
    public void setAddress(Address address) {
        // synchronize on this
        synchronized (this) {
            // Only the assignment is locked; a request already queued keeps the URL and
            // credentials it was built with.
            mCurrentAddress = address;
        }
    }

    // increase activity count
    private void handleStart() {
        // check bounds
        if (mDownloadCount < 0)
            mDownloadCount  = 0;
        // Both counters are clamped to zero before the increment, so an earlier unmatched
        // handleStop cannot leave a negative count that hides this request from isWorking.
        if (mQueueCount < 0)
            mQueueCount     = 0;

        // increase activity count
        ++mDownloadCount;

        // dispatch change event
        dispatchEvent(new ChangeEvent(ChangeEvent.STATUS_CHANGED));

        // handle requests
        handleRequests();
    }

    // decrease activity count
    private void handleStop() {
        // decrease activity count
        --mDownloadCount;
        // Each counted request ends with exactly one handleStop from its success or error
        // listener. With three getServices calls, mDownloadCount goes 1, 2, 3 and the first goes
        // out; when it answers, mDownloadCount drops to 2, mQueueCount to 0, and handleRequests
        // sends the second.
        --mQueueCount;

        // check bounds
        if (mDownloadCount < 0)
            mDownloadCount  = 0;
        // Clamping protects against a stop arriving after clear() has already reset the counters.
        if (mQueueCount < 0)
            mQueueCount     = 0;

        // dispatch change event
        dispatchEvent(new ChangeEvent(ChangeEvent.STATUS_CHANGED));

        // handle requests
        handleRequests();
    }

    // send the next queued request when none is in flight
    private void handleRequests() {
        // Sends nothing while a counted request is in flight or none is waiting; the next one goes
        // out from handleStop when the current one answers.
        if ((mQueueCount == 0) && (mRequests.size() > 0)) {
            ++mQueueCount;
            // Removing before adding means the request is never both waiting and in flight, so a
            // later call cannot send it a second time.
            Request request = mRequests.get(0);
            mRequests.remove(0);
            E2PlayerApplication.getRequestQueue().add(request);
        }
    }

    // check if the device is busy
    public boolean isWorking() {
        // synchronize on this
        synchronized (this) {
            // Counts only requests made through mRequests; uncounted requests such as zap or
            // remote never make the device look busy.
            return mDownloadCount > 0;
        }
    }

    // check if LAN is available
    // caller is responsible for synchronization
    private boolean isLAN() {
        // False when no activity is registered or no address is set, which makes every caller
        // choose the dynamic DNS host.
        boolean isLAN = false;

        // check if there's at least one activity and an address
        if ((mActivities.size() > 0) && (mCurrentAddress != null)) {
            // the last registered activity is used as a context
            Activity activity = mActivities.get(0);

            // get the WIFI manager
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The application context is used so the lookup does not depend on the lifetime of the
            // activity itself.
            if (wifiManager != null) {
                // get connection info
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    // get SSID
                    String deviceWifiSSID = mCurrentAddress.getWifiSSID();
                    String currentWifiSSID = wifiInfo.getSSID();

                    // Android reports a connected SSID wrapped in double quotes, so the regex
                    // strips one leading and one trailing quote: "HomeNet" with quotes becomes
                    // HomeNet and then matches a stored HomeNet. The comparison is case-sensitive.
                    if ((deviceWifiSSID != null) && (currentWifiSSID != null))
                        isLAN = deviceWifiSSID.equals(currentWifiSSID.replaceAll("^\"|\"$", ""));
                }
            }
        }

        return isLAN;
    }

    // get URL
    // caller is responsible for synchronization
    private String getURL(String page) {
        // prepare result
        String url = "";

        // check address
        if (mCurrentAddress != null) {
            // get address protocol
            String protocol = "http";
            // Missing protocol falls back to http; a stored HTTPS becomes https in the URL.
            if (mCurrentAddress.getProtocol() != null)
                protocol = mCurrentAddress.getProtocol().toLowerCase(Locale.getDefault());

            String host = "";

            // prepare host address
            if (isLAN()) {
                // On the same Wi-Fi the stored host is used directly.
                host = mCurrentAddress.getHost();
            } else {
                // Away from that Wi-Fi the dynamic DNS name is preferred, with the plain host as
                // fallback when the name is null or empty. An https address on port 8080 with page
                // web/timerlist then gives https, the chosen host, :8080 and /web/timerlist.
                host = mCurrentAddress.getDynDNS();
                if ((host == null) || (host.isEmpty()))
                    host = mCurrentAddress.getHost();
            }

            // assemble URL
            url = protocol + "://" + host + ":" + mCurrentAddress.getHttpPort() + "/" + page;
        }

        // Callers pass the returned string straight into UTF8StringRequest, so without an address
        // they get an empty URL rather than an exception.
        return url;
    }

    // get URL for movie streaming
    // caller is responsible for synchronization
    public String getMovieStreamingURL(String filename) {
        // prepare result
        String url = "";

        // get URL
        if (mCurrentAddress != null) {
            // get address protocol
            String protocol = "http";
            // Protocol and host follow the same rules as getURL, but the page is fixed to the file
            // endpoint.
            if (mCurrentAddress.getProtocol() != null)
                protocol = mCurrentAddress.getProtocol().toLowerCase(Locale.getDefault());

            String host = "";

            // prepare host address
            if (isLAN()) {
                host = mCurrentAddress.getHost();
            } else {
                host = mCurrentAddress.getDynDNS();
                if ((host == null) || (host.isEmpty()))
                    host = mCurrentAddress.getHost();
            }

            // encode file path
            try {
                // The whole path is encoded, slashes included, so /media/a b.ts becomes
                // %2Fmedia%2Fa+b.ts and travels as one query value.
                filename = URLEncoder.encode(filename, "UTF-8");
                // Stays empty if encoding throws, so callers must handle an empty streaming URL.
                url = protocol + "://" + host + ":" + mCurrentAddress.getHttpPort() + "/file?file=" + filename;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return url;
    }

    // get streaming URL
    // caller is responsible for synchronization
    public String getStreamingURL(String reference) {
        // Transcoding is requested only away from the home Wi-Fi; on the LAN the direct stream
        // port is used.
        return getStreamingURL(reference, !isLAN());
    }

    // get streaming URL for selected service reference
    public String getStreamingURL(String reference, boolean useTranscoder) {
        // synchronize on this
        synchronized (this) {
            // Returns an empty string when no address is set or the address's transcoder type is
            // neither 1 nor 2 and the reference carries no URL of its own.
            String url = "";

            // check current address
            if (mCurrentAddress != null) {
                // process reference
                String[] parts = reference.split(":");
                if ((parts.length >= 11) && (parts[10].length() > 0)) {
                    // use reference URL
                    try {
                        url = URLDecoder.decode(parts[10], "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (mCurrentAddress.getTranscoderType() == 1) {
                    // port and protocol
                    String protocol    = "http";

                    // get the port address
                    int port;
                    // Without transcoding the plain streaming port is used; with it, the
                    // transcoder port is used only if the address has the transcoder enabled, else
                    // this falls back to the streaming port.
                    if (!useTranscoder) {
                        port = mCurrentAddress.getStreamingPort();
                    } else if (mCurrentAddress.getTranscoderEnabled()) {
                        port = mCurrentAddress.getTranscoderPort();
                    } else {
                        port = mCurrentAddress.getStreamingPort();
                    }

                    // prepare host address
                    String host = "";
                    // Host choice repeats getURL's rule; the protocol here is always http whatever
                    // the address stores.
                    if (isLAN()) {
                        host = mCurrentAddress.getHost();
                    } else {
                        host = mCurrentAddress.getDynDNS();
                        if ((host == null) || (host.isEmpty())) {
                            host = mCurrentAddress.getHost();
                        }
                    }

                    // encode URL
                    try {
                        // The reference is encoded so its colons survive as one path segment after
                        // the port.
                        reference = URLEncoder.encode(reference, "UTF-8");
                        url = protocol + "://" + host + ":" + port + "/" + reference;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (mCurrentAddress.getTranscoderType() == 2) {
                    // prepare parameters
                    String parameters = "";

                    // Transcoding in this mode keeps the streaming port and instead appends fixed
                    // transcoder parameters, only when transcoding is both requested and enabled
                    // on the address.
                    if (useTranscoder) {
                        if (mCurrentAddress.getTranscoderEnabled()) {
                            // Appended after the encoded reference as is; these values are not
                            // encoded.
                            parameters = "?bitrate=400000?width=854?height=480?aspectratio=Auto?interlaced=0";
                        }
                    }

                    // get the port address
                    int port = mCurrentAddress.getStreamingPort();

                    // prepare host address
                    String host = "";
                    // Host choice again prefers the LAN host, then the dynamic DNS name, then the
                    // plain host.
                    if (isLAN()) {
                        host = mCurrentAddress.getHost();
                    } else {
                        host = mCurrentAddress.getDynDNS();
                        if ((host == null) || (host.isEmpty())) {
                            host = mCurrentAddress.getHost();
                        }
                    }

                    // encode URL
                    try {
                        // The address's own protocol is ignored here as well; the scheme is always
                        // http.
                        url = "http://" + host + ":" + port + "/" + URLEncoder.encode(reference, "UTF-8") + parameters;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Returned while still holding the lock, so the address cannot change between the
            // checks above and building the string.
            return url;
        }
    }


    // get bouquet list
    public void getBouquets(final Runnable doneRunnable, final Runnable errorCallback) {
        // synchronize on this
        synchronized (this) {
            // the request
            String url = "web/getservices";

            // the request
            UTF8StringRequest request = new UTF8StringRequest(Request.Method.GET, getURL(url), mCurrentAddress, new Response.Listener<String>() {
                // Runs when Volley delivers the response, outside the lock held by getBouquets;
                // the counters are then changed unlocked by handleStop.
                @Override
                public void onResponse(String response) {
                    // Parsing fills the shared Bouquets instance before doneRunnable runs, so the
                    // callback can read the new list.
                    Bouquets.getInstance().parseXML(response);

                    if (doneRunnable != null)
                        doneRunnable.run();

                    // handle stop
                    handleStop();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure Bouquets is left as it was; only errorCallback runs, never
                    // doneRunnable.
                    if (errorCallback != null)
                        errorCallback.run();

                    // handle stop
                    handleStop();
                }
            });

            // Add the request to the queue
            mRequests.add(request);

            // handle start
            handleStart();
        }
    }

    // get timer list
    public void getTimers(final Runnable runnable) {
        // synchronize on this
        synchronized (this) {
            // the request
            String url = "web/timerlist";

            // the request
            UTF8StringRequest request = new UTF8StringRequest(Request.Method.GET, getURL(url), mCurrentAddress, new Response.Listener<String>() {
                // Same counted pattern as getBouquets: queued in mRequests, then handleStart may
                // send it at once.
                @Override
                public void onResponse(String response) {
                    // The shared Timers instance is refreshed only on success.
                    Timers.getInstance().parseXML(response);

                    if (runnable != null)
                        runnable.run();

                    // handle stop
                    handleStop();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The same runnable runs on failure too, so it cannot tell whether the timer
                    // list was refreshed.
                    if (runnable != null)
                        runnable.run();

                    // handle stop
                    handleStop();
                }
            });

            // Add the request to the queue
            mRequests.add(request);

            // handle start
            handleStart();
        }
    }

    // get locations list
    public void getLocations(final Runnable runnable) {
        // synchronize on this
        synchronized (this) {
            // the request
            String url = "web/getlocations";

            // the request
            UTF8StringRequest request = new UTF8StringRequest(Request.Method.GET, getURL(url), mCurrentAddress, new Response.Listener<String>() {
                // Counted request; the callback runs before handleStop, so isWorking is still true
                // while it runs.
                @Override
                public void onResponse(String response) {
                    // The shared Locations instance is refreshed only on success.
                    Locations.getInstance().parseXML(response);

                    if (runnable != null)
                        runnable.run();

                    // handle stop
                    handleStop();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the runnable still runs and Locations keeps its previous
                    // contents.
                    if (runnable != null)
                        runnable.run();

                    // handle stop
                    handleStop();
                }
            });

            // Add the request to the queue
            mRequests.add(request);

            // handle start
            handleStart();
        }
    }

    // save timer
    public void saveTimer(final Timer oldTimer, final Timer newTimer, final RunnableWithResponse runnable) {
        // synchronize on this
        synchronized (this) {
            // the request
            String url = "web/timerchange";

            // If any encoding throws, the method returns before building a request and the
            // callback is never run.
            try {
                // number format
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
                // Forcing a dot keeps times readable by the receiver in locales that use a comma,
                // so 12.5 prints as 12.5 and not 12,5.
                symbols.setDecimalSeparator('.');
                // The pattern has no grouping and at most three decimals, so a whole-second time
                // prints as plain digits and 12.34567 prints as 12.346.
                NumberFormat numberFormat = new DecimalFormat("##.###", symbols);

                // add parameters
                url += "?sRef=" + URLEncoder.encode(newTimer.getServiceReference(), "UTF-8");
                // Service reference, name and description are encoded because they can contain
                // colons, spaces or non-ASCII text.
                url += "&begin=" + numberFormat.format(newTimer.getTimeBegin());
                url += "&end=" + numberFormat.format(newTimer.getTimeEnd());
                url += "&name=" + URLEncoder.encode(newTimer.getName(), "UTF-8");
                // The existing timer's reference and times go in the Old parameters next to the
                // new values in the same request.
                url += "&channelOld=" + URLEncoder.encode(oldTimer.getServiceReference(), "UTF-8");
                url += "&beginOld=" + numberFormat.format(oldTimer.getTimeBegin());
                url += "&endOld=" + numberFormat.format(oldTimer.getTimeEnd());
                // The remaining fields are appended with their default string form and are not
                // encoded.
                url += "&disabled=" + newTimer.getDisabled();
                url += "&justplay=" + newTimer.getJustPlay();
                url += "&afterevent=" + newTimer.getAfterEvent();
                url += "&repeated=" + newTimer.getRepeated();
                url += "&description=" + URLEncoder.encode(newTimer.getDescription(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }

            // the request
            UTF8StringRequest request = new UTF8StringRequest(Request.Method.GET, getURL(url), mCurrentAddress, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // runnable is called without a null check, so callers must always pass one.
                    runnable.run(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Not counted and not queued through mRequests, so it can run alongside a
                    // counted request and never changes isWorking.
                    runnable.run(error.toString());
                }
            });

            // Add the request to the queue
            E2PlayerApplication.getRequestQueue().add(request);
        }
    }

    // add timer
    public void addTimer(final Timer newTimer, final RunnableWithResponse runnable) {
        // synchronize on this
        synchronized (this) {
            // the request
            String url = "web/timeradd";

            // Builds the same parameters as saveTimer minus the Old ones; an encoding failure
            // returns without sending or calling back.
            try {
                // number format
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
                symbols.setDecimalSeparator('.');
                // Same locale-proof number format as saveTimer.
                NumberFormat numberFormat = new DecimalFormat("##.###", symbols);

                // add parameters
                url += "?sRef=" + URLEncoder.encode(newTimer.getServiceReference(), "UTF-8");
                // Times are formatted with the dot separator and no grouping.
                url += "&begin=" + numberFormat.format(newTimer.getTimeBegin());
                url += "&end=" + numberFormat.format(newTimer.getTimeEnd());
                url += "&name=" + URLEncoder.encode(newTimer.getName(), "UTF-8");
                url += "&disabled=" + newTimer.getDisabled();
                url += "&justplay=" + newTimer.getJustPlay();
                url += "&afterevent=" + newTimer.getAfterEvent();
                url += "&repeated=" + newTimer.getRepeated();
                url += "&description=" + URLEncoder.encode(newTimer.getDescription(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Returning here skips the request entirely; the caller gets no response or error
                // text.
                return;
            }

            // the request
            UTF8StringRequest request = new UTF8StringRequest(Request.Method.GET, getURL(url), mCurrentAddress, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Response text is handed back unparsed; the shared Timers list is not
                    // refreshed here.
                    runnable.run(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failure reaches the same callback as its error text; runnable must not be
                    // null.
                    runnable.run(error.toString());
                }
            });

            // Add the request to the queue
            E2PlayerApplication.getRequestQueue().add(request);
        }
    }

    // remove timer
    public void removeTimer(final Timer timer, final RunnableWithResponse runnable) {
        // synchronize on this
        synchronized (this) {
            // the request
            String url = "web/timerdelete";

            // Only reference, begin and end are sent to pick the timer to delete.
            try {
                // number format
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
                symbols.setDecimalSeparator('.');
                NumberFormat numberFormat = new DecimalFormat("##.###", symbols);

                // add parameters
                url += "?sRef=" + URLEncoder.encode(timer.getServiceReference(), "UTF-8");
                url += "&begin=" + numberFormat.format(timer.getTimeBegin());
                url += "&end=" + numberFormat.format(timer.getTimeEnd());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // An encoding failure ends the call with no request and no callback.
                return;
            }

            // the request
            UTF8StringRequest request = new UTF8StringRequest(Request.Method.GET, getURL(url), mCurrentAddress, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // runnable must be non-null; it is called directly on success.
                    runnable.run(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failure text goes to the same callback, so the caller must inspect the
                    // string to tell the cases apart.
                    runnable.run(error.toString());
                }
            });

            // Add the request to the queue
            E2PlayerApplication.getRequestQueue().add(request);
        }
    }


    // get services list
    public void getServices(final Bouquet bouquet) {
        // synchronize on this
        synchronized (this) {
            // the request
            String url = "web/getservices";

            // the request
            try {
                // The bouquet's reference selects which bouquet's services the receiver returns.
                url += "?sRef=" + URLEncoder.encode(bouquet.getReference(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Returning here means no handleStart, so the counters stay balanced.
                return;
            }

            // the request
            UTF8StringRequest request = new UTF8StringRequest(Request.Method.GET, getURL(url), mCurrentAddress, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Results go into the given Bouquet itself; no callback is offered, so callers
                    // learn of completion through STATUS_CHANGED events and isWorking.
                    bouquet.parseXML(response);

                    // handle stop
                    handleStop();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // handle stop
                    handleStop();
                }
            });

            // Add the request to the queue
            mRequests.add(request);

            // handle start
            handleStart();
        }
    }

    // get movies list
    public void getMovies(final Location location) {
        // synchronize on this
        synchronized (this) {
            // the request
            String url = "web/movielist";

            // the request
            try {
                // The location path is encoded into the dirname query value.
                url += "?dirname=" + URLEncoder.encode(location.getLocation(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // No request is queued on encoding failure, so the counters are not touched.
                return;
            }

            // the request
            UTF8StringRequest request = new UTF8StringRequest(Request.Method.GET, getURL(url), mCurrentAddress, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Fills the given Location; a failure leaves it unchanged and only balances
                    // the counters.
                    location.parseXML(response);

                    // handle stop
                    handleStop();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // handle stop
                    handleStop();
                }
            });

            // Add the request to the queue
            mRequests.add(request);

            // handle start
            handleStart();
        }
    }

    // get now next request
    public void getNowNext(final Bouquet bouquet) {
        // synchronize on this
        synchronized (this) {
            // the request
            String url = "api/epgnownext";

            // The bouquet reference selects the bouquet whose now and next events are fetched.
            try {
                url += "?bRef=" + URLEncoder.encode(bouquet.getReference(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }

            // the request
            UTF8StringRequest request = new UTF8StringRequest(Request.Method.GET, getURL(url), mCurrentAddress, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Parsing runs on a separate low-priority thread so a large JSON body does not
                    // block the thread that delivers Volley responses.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            bouquet.parseEpgJSON(response);
                        }
                    });

                    // Minimum priority lets other work come first while the EPG data is parsed.
                    thread.setPriority(Thread.MIN_PRIORITY);

                    // handleStop runs right after the thread starts, not after parsing ends, so
                    // isWorking can turn false and the next queued request can start while the
                    // bouquet is still being filled.
                    thread.start();
                    // handle stop
                    handleStop();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // handle stop
                    handleStop();
                }
            });

            // Add the request to the queue
            mRequests.add(request);

            // handle start
            handleStart();
        }
    }

    // get EPG for service
    public void getEPG(final Service service, final Runnable runnable) {
        // synchronize on this
        synchronized (this) {
            // the request
            String url = "api/epgservice";

            // The service reference is encoded before the duplicate check, so a failure returns
            // before any map entry is made.
            try {
                url += "?sRef=" + URLEncoder.encode(service.getReference(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }

            // A request for this service already on its way runs this callback too.
            List<Runnable> pending = mEPGRequestInProgress.get(service.getReference());
            // The first call seeds the map with a modifiable ArrayList around its runnable, since
            // a list from Arrays.asList alone is fixed-size and the add below would throw. A
            // joining call returns without handleStart, so two calls for one service count as a
            // single request.
            if (pending != null) {
                pending.add(runnable);
                return;
            }

            // add request
            mEPGRequestInProgress.put(service.getReference(), new ArrayList<Runnable>(Arrays.asList(runnable)));

            // the request
            UTF8StringRequest request = new UTF8StringRequest(Request.Method.GET, getURL(url), mCurrentAddress, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The entry is taken out here, on the main thread like getEPG, so a later
                    // getEPG for the service sends a new request.
                    final List<Runnable> runnables = mEPGRequestInProgress.remove(service.getReference());
                    // Parsing and callbacks run off the delivering thread at minimum priority; the
                    // list was removed from the map before the thread starts, so later joiners
                    // cannot be added to it.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Callbacks see the service only after its EPG data has been parsed.
                            service.parseJSON(response);

                            // Callbacks run on this background thread once parsing ends, not on
                            // the main thread.
                            for (Runnable runnable : runnables) {
                                // Null runnables passed by callers are skipped here rather than at
                                // registration.
                                if (runnable != null) runnable.run();
                            }
                        }
                    });

                    // Minimum priority keeps parsing from competing with more urgent threads.
                    thread.setPriority(Thread.MIN_PRIORITY);

                    // As in getNowNext, handleStop runs without waiting for parsing or the
                    // callbacks.
                    thread.start();
                    // handle stop
                    handleStop();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the entry is dropped and none of the waiting callbacks run, so a
                    // later getEPG for the service sends a fresh request.
                    mEPGRequestInProgress.remove(service.getReference());

                    // handle stop
                    handleStop();
                }
            });

            // Add the request to the queue
            mRequests.add(request);

            // handle start
            handleStart();
        }
    }

    // zap to selected sReference
    public void zap(final Service service, final Runnable runnable) {
        // synchronize on this
        synchronized (this) {
            // the request
            String url = "web/zap";

            // An encoding failure returns without sending and without running the callback.
            try {
                // The service reference selects the channel to switch to.
                url += "?sRef=" + URLEncoder.encode(service.getReference(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }

            // the request
            UTF8StringRequest request = new UTF8StringRequest(Request.Method.GET, getURL(url), mCurrentAddress, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Uncounted request; runnable may be null and runs on success and failure
                    // alike.
                    if (runnable != null)
                        runnable.run();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failure is not reported separately; the callback runs as if the zap
                    // succeeded.
                    if (runnable != null)
                        runnable.run();
                }
            });

            // Add the request to the queue
            E2PlayerApplication.getRequestQueue().add(request);
        }
    }
    
    // send command to remote
    public void remote(final int command, final Runnable runnable) {
        // synchronize on this
        synchronized (this) {
            // the request
            String url = "web/remotecontrol";

            // add command
            url += "?command=" + command;

            // the request
            UTF8StringRequest request = new UTF8StringRequest(Request.Method.GET, getURL(url), mCurrentAddress, new Response.Listener<String>() {
                // The command number was appended as is, so any int, including the CMD_ values, is
                // sent without checks.
                @Override
                public void onResponse(String response) {
                    // runnable may be null; it runs whether or not the receiver accepted the
                    // command.
                    if (runnable != null)
                        runnable.run();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures reach the same runnable, with no error detail passed on.
                    if (runnable != null)
                        runnable.run();
                }
            });

            // Add the request to the queue
            E2PlayerApplication.getRequestQueue().add(request);
        }
    }

    // get device info
    public void getDeviceInfo(final RunnableWithDeviceInfo runnable) {
        // synchronize on this
        synchronized (this) {
            // the request
            String url = "web/deviceinfo";

            // the request
            UTF8StringRequest request = new UTF8StringRequest(Request.Method.GET, getURL(url), mCurrentAddress, new Response.Listener<String>() {
                // Uncounted request; a fresh DeviceInfo is made for each response rather than
                // shared.
                @Override
                public void onResponse(String response) {
                    // The object is filled by its own parseXML before being passed on.
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.parseXML(response);

                    // runnable is called without a null check, so callers must supply one.
                    runnable.run(deviceInfo);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Null is the only failure signal the callback receives.
                    runnable.run(null);
                }
            });

            // Add the request to the queue
            E2PlayerApplication.getRequestQueue().add(request);
        }
    }


    // register activity
    public void registerActivity(Activity activity) {
        // Inserting at the front makes this activity the one isLAN reads first; registering the
        // same activity twice leaves two entries.
        mActivities.add(0, activity);
    }

    // unregister activity
    public void unregisterActivity(Activity activity) {
        // Removes only the first equal entry; an activity registered twice must be unregistered
        // twice, and once the list is empty isLAN reports false.
        mActivities.remove(activity);
    }
}

// END OF FILE
