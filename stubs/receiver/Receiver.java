/*
 * Stand-in for the satellite receiver's web interface, for development and tests. It answers the
 * requests that ConnectionManager, DeviceFinder and the wizard send, in the XML and JSON shapes
 * the app's parsers read, from a small fixed data set and from what the app changed (timers,
 * current service, last remote command). Plain JDK, com.sun.net.httpserver.
 *
 * Start:      java stubs/receiver/Receiver.java PORT [USER PASSWORD]   (binds 127.0.0.1)
 * In a test:  Receiver r = Receiver.start("127.0.0.1", 0, null, null); ... r.stop();
 */
package receiver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Receiver {
    // model name in web/deviceinfo; assets/profiles holds a profile with this devicename
    public static final String MODEL = "sr4000";

    private record Channel(String ref, String name, int minutes, String... titles) {}

    private record Bouquet(String ref, String name, Channel... services) {}

    private record Movie(String file, String service, String title, String description, long time, String length, long size) {}

    // a timer as the receiver keeps it, times in epoch seconds
    public record Timer(String sRef, String serviceName, long begin, long end, String name, String description,
                        int disabled, int justPlay, int afterEvent, int repeated) {}

    private static final Channel ALPHA = new Channel("1:0:1:1001:10:1:C00000:0:0:0:", "Alpha One", 30,
            "City Stories", "Quiz Hour", "Garden Time", "Evening Talk");
    private static final Channel ALPHA_HD = new Channel("1:0:19:1002:10:1:C00000:0:0:0:", "Alpha One HD", 30,
            "City Stories", "Quiz Hour", "Garden Time", "Evening Talk");
    private static final Channel NEWS = new Channel("1:0:1:2001:20:1:C00000:0:0:0:", "Beta News", 15,
            "Headlines", "Weather", "Business Report", "World Desk");
    private static final Channel SPORT = new Channel("1:0:1:3001:30:1:C00000:0:0:0:", "Gamma Sport", 60,
            "Football Live", "Tennis Review", "Cycling Tour", "Sports Desk");
    private static final Channel CINEMA = new Channel("1:0:1:4001:40:1:C00000:0:0:0:", "Delta Cinema", 90,
            "The Long Road", "Night Train", "Blue Harbour", "Silent Valley");
    // section marker: "64" in the second field
    private static final Channel MARKER = new Channel("1:64:1:0:0:0:0:0:0:0::More channels", "More channels", 0);

    private static final List<Bouquet> BOUQUETS = List.of(
            new Bouquet("1:7:1:0:0:0:0:0:0:0:FROM BOUQUET \"userbouquet.favourites.tv\" ORDER BY bouquet",
                    "Favourites (TV)", ALPHA, ALPHA_HD, MARKER, NEWS, SPORT, CINEMA),
            new Bouquet("1:7:1:0:0:0:0:0:0:0:FROM BOUQUET \"userbouquet.news.tv\" ORDER BY bouquet",
                    "News", NEWS, ALPHA),
            new Bouquet("1:7:1:0:0:0:0:0:0:0:FROM BOUQUET \"userbouquet.sport.tv\" ORDER BY bouquet",
                    "Sport", SPORT, CINEMA));

    private static final List<String> FOLDERS = List.of("/media/hdd/movie/", "/media/hdd/movie/archive/");

    private static final List<Movie> MOVIES = List.of(
            new Movie("/media/hdd/movie/20240105 2000 - Alpha One - City Stories.ts", "Alpha One", "City Stories",
                    "Stories from the city.", 1704484800L, "30:00", 1200000000L),
            new Movie("/media/hdd/movie/20240106 2100 - Gamma Sport - Football Live.ts", "Gamma Sport", "Football Live",
                    "The match of the week.", 1704574800L, "60:00", 2400000000L),
            new Movie("/media/hdd/movie/20240107 1900 - Beta News - Headlines.ts", "Beta News", "Headlines",
                    "The news of the day.", 1704654000L, "15:00", 600000000L),
            new Movie("/media/hdd/movie/archive/20231224 2015 - Delta Cinema - The Long Road.ts", "Delta Cinema",
                    "The Long Road", "A long journey home.", 1703448900L, "90:00", 3600000000L),
            new Movie("/media/hdd/movie/archive/20231231 2200 - Delta Cinema - Night Train.ts", "Delta Cinema",
                    "Night Train", "A mystery on the rails.", 1704060000L, "90:00", 3500000000L));

    private final String mHost;
    private final String mUser;
    private final String mPassword;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final List<HttpServer> mServers = new ArrayList<>();
    private final List<String> mRequests = new ArrayList<>();
    private final List<Timer> mTimers = new ArrayList<>();
    private String mCurrentService = ALPHA.ref();
    private String mLastCommand = null;

    private Receiver(String host, String user, String password) {
        mHost = host;
        mUser = user;
        mPassword = password;
        // one timer done yesterday, one waiting for tomorrow
        long hour = now() / 3600 * 3600;
        mTimers.add(new Timer(CINEMA.ref(), CINEMA.name(), hour - 86400, hour - 86400 + 5400, "The Long Road",
                "A long journey home.", 0, 0, 3, 0));
        mTimers.add(new Timer(SPORT.ref(), SPORT.name(), hour + 86400, hour + 86400 + 3600, "Football Live",
                "The match of the week.", 0, 0, 3, 0));
    }

    // starts the web interface on bindHost (null: 127.0.0.1) and port (0: a free port); user null: no authentication
    public static Receiver start(String bindHost, int port, String user, String password) throws IOException {
        Receiver receiver = new Receiver(bindHost == null ? "127.0.0.1" : bindHost, user, password);
        receiver.listen(port, receiver::handle);
        return receiver;
    }

    // another port on the same host that answers 200 to every path: the streaming (8001) and transcoding ports;
    // returns the port bound (port 0: a free port)
    public int startStreamPort(int port) throws IOException {
        return listen(port, exchange -> {
            log(exchange);
            // Every path gets status 200 and an empty video/mp2t body, so a client only sees that
            // the request was accepted. A real receiver's streaming port would send the tuned
            // service as a transport stream.
            reply(exchange, 200, "video/mp2t", "");
        });
    }

    private synchronized int listen(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(mHost, port), 0);
        server.createContext("/", handler);
        server.setExecutor(mExecutor);
        server.start();
        mServers.add(server);
        return server.getAddress().getPort();
    }

    // port of the web interface
    public synchronized int port() {
        return mServers.get(0).getAddress().getPort();
    }

    public synchronized void stop() {
        for (HttpServer server : mServers)
            server.stop(0);
        mExecutor.shutdownNow();
    }

    // reference of the service last zapped to (at start: Alpha One)
    public synchronized String currentService() {
        return mCurrentService;
    }

    // command number of the last web/remotecontrol request, null before the first
    public synchronized String lastCommand() {
        return mLastCommand;
    }

    public synchronized List<Timer> timers() {
        return List.copyOf(mTimers);
    }

    // every request received on any port, as path?query in the form sent
    public synchronized List<String> requests() {
        return List.copyOf(mRequests);
    }

    private synchronized void log(HttpExchange exchange) {
        mRequests.add(exchange.getRequestURI().toString());
    }

    private void handle(HttpExchange exchange) throws IOException {
        log(exchange);
        String path = exchange.getRequestURI().getPath();
        // the movie stream (/file) is played without credentials
        if (mUser != null && !path.equals("/file") && !authorised(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"receiver\"");
            reply(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        switch (path) {
            case "/web/deviceinfo" -> xml(exchange, deviceInfo());
            case "/web/getservices" -> xml(exchange, services(q.get("sRef")));
            case "/api/epgnownext" -> json(exchange, nowNext(q.get("bRef")));
            case "/api/epgservice" -> json(exchange, epg(q.get("sRef")));
            case "/web/timerlist" -> xml(exchange, timerList());
            case "/web/timeradd" -> xml(exchange, timerAdd(q));
            case "/web/timerchange" -> xml(exchange, timerChange(q));
            case "/web/timerdelete" -> xml(exchange, timerDelete(q));
            case "/web/getlocations" -> xml(exchange, locations());
            case "/web/movielist" -> xml(exchange, movies(q.get("dirname")));
            case "/web/zap" -> xml(exchange, zap(q.get("sRef")));
            case "/web/remotecontrol" -> xml(exchange, remote(q.get("command")));
            // The movie request gets an empty body here, while a real receiver would send the
            // recorded file named in the query.
            case "/file" -> reply(exchange, 200, "video/mp2t", "");
            default -> reply(exchange, 404, "text/plain", "Not found");
        }
    }

    private boolean authorised(String header) {
        return header != null && header.startsWith("Basic ")
                && new String(Base64.getMimeDecoder().decode(header.substring(6)), StandardCharsets.UTF_8)
                        .equals(mUser + ":" + mPassword);
    }

    /**
     * The device info is fixed text apart from the model name and never reflects the receiver's
     * state, whereas a real receiver reports its own image and hardware.
     */
    private static String deviceInfo() {
        return "<e2deviceinfo>\n" + el("e2oeversion", "1.0") + el("e2enigmaversion", "2024-01-01")
                + el("e2distroversion", "stand-in") + el("e2imageversion", "1.0") + el("e2driverdate", "20240101")
                + el("e2webifversion", "1.0") + el("e2fpversion", "1") + el("e2devicename", MODEL)
                + "</e2deviceinfo>\n";
    }

    // without sRef the bouquets, with a bouquet's reference its services
    private static String services(String ref) {
        StringBuilder x = new StringBuilder("<e2servicelist>\n");
        if (ref == null) {
            for (Bouquet b : BOUQUETS)
                x.append(service(b.ref(), b.name()));
        } else if (bouquet(ref) != null) {
            for (Channel c : bouquet(ref).services())
                x.append(service(c.ref(), c.name()));
        }
        return x.append("</e2servicelist>\n").toString();
    }

    private static String service(String ref, String name) {
        return "<e2service>\n" + el("e2servicereference", ref) + el("e2servicename", name) + "</e2service>\n";
    }

    private static Bouquet bouquet(String ref) {
        for (Bouquet b : BOUQUETS)
            if (b.ref().equals(ref))
                return b;
        return null;
    }

    // a channel (no section marker) of any bouquet
    private static Channel channel(String ref) {
        for (Bouquet b : BOUQUETS)
            for (Channel c : b.services())
                if (c.minutes() > 0 && c.ref().equals(ref))
                    return c;
        return null;
    }

    // now and next of every channel in the bouquet
    private static String nowNext(String bRef) {
        List<String> events = new ArrayList<>();
        Bouquet b = bouquet(bRef);
        if (b != null)
            for (Channel c : b.services())
                events.addAll(events(c, 2));
        return "{\"events\": [" + String.join(",\n", events) + "]}";
    }

    private static String epg(String sRef) {
        Channel c = channel(sRef);
        return "{\"events\": [" + (c == null ? "" : String.join(",\n", events(c, 4))) + "]}";
    }

    // programmes back to back in slots of the channel's length, the first one running now
    private static List<String> events(Channel c, int count) {
        List<String> events = new ArrayList<>();
        if (c.minutes() == 0)
            return events;
        long length = c.minutes() * 60L;
        long slot = now() / length;
        for (long s = slot; s < slot + count; s++) {
            String title = c.titles()[(int) (s % c.titles().length)];
            events.add(String.format("{\"id\": %d, \"begin_timestamp\": %d, \"duration_sec\": %d, \"title\": \"%s\", "
                            + "\"longdesc\": \"%s on %s.\", \"sref\": \"%s\"}",
                    s % 1000000, s * length, length, title, title, c.name(), c.ref()));
        }
        return events;
    }

    private synchronized String timerList() {
        long now = now();
        StringBuilder x = new StringBuilder("<e2timerlist>\n");
        for (Timer t : mTimers) {
            int state = t.end() < now ? 3 : t.begin() <= now ? 2 : 0;
            x.append("<e2timer>\n").append(el("e2servicereference", t.sRef())).append(el("e2servicename", t.serviceName()))
                    .append(el("e2name", t.name())).append(el("e2description", t.description()))
                    .append(el("e2disabled", t.disabled())).append(el("e2timebegin", t.begin()))
                    .append(el("e2timeend", t.end())).append(el("e2duration", t.end() - t.begin()))
                    .append(el("e2startprepare", t.begin() - 20)).append(el("e2justplay", t.justPlay()))
                    .append(el("e2afterevent", t.afterEvent())).append(el("e2state", state))
                    .append(el("e2repeated", t.repeated())).append("</e2timer>\n");
        }
        return x.append("</e2timerlist>\n").toString();
    }

    /**
     * A timer added here is only kept in the list and nothing is recorded when it comes due,
     * unlike on a real receiver.
     */
    private synchronized String timerAdd(Map<String, String> q) {
        String refusal = refusal(q);
        if (refusal != null)
            return result(false, refusal);
        mTimers.add(timer(q));
        return result(true, "Timer '" + q.get("name") + "' added");
    }

    private synchronized String timerChange(Map<String, String> q) {
        int i = find(q.get("channelOld"), q.get("beginOld"), q.get("endOld"));
        if (i < 0)
            return result(false, "No such timer");
        String refusal = refusal(q);
        if (refusal != null)
            return result(false, refusal);
        mTimers.set(i, timer(q));
        return result(true, "Timer '" + q.get("name") + "' changed");
    }

    private synchronized String timerDelete(Map<String, String> q) {
        int i = find(q.get("sRef"), q.get("begin"), q.get("end"));
        if (i < 0)
            return result(false, "No such timer");
        return result(true, "Timer '" + mTimers.remove(i).name() + "' deleted");
    }

    // why the timer in the request cannot be set, or null
    private static String refusal(Map<String, String> q) {
        if (channel(q.get("sRef")) == null)
            return "Unknown service '" + q.get("sRef") + "'";
        if (seconds(q.get("end")) <= seconds(q.get("begin")))
            return "Timer end is not after its begin";
        return null;
    }

    private static Timer timer(Map<String, String> q) {
        return new Timer(q.get("sRef"), channel(q.get("sRef")).name(), seconds(q.get("begin")), seconds(q.get("end")),
                q.get("name"), q.get("description"), Integer.parseInt(q.get("disabled")),
                Integer.parseInt(q.get("justplay")), Integer.parseInt(q.get("afterevent")),
                Integer.parseInt(q.get("repeated")));
    }

    private int find(String sRef, String begin, String end) {
        for (int i = 0; i < mTimers.size(); i++) {
            Timer t = mTimers.get(i);
            if (t.sRef().equals(sRef) && t.begin() == seconds(begin) && t.end() == seconds(end))
                return i;
        }
        return -1;
    }

    private static String locations() {
        StringBuilder x = new StringBuilder("<e2locations>\n");
        for (String folder : FOLDERS)
            x.append(el("e2location", folder));
        return x.append("</e2locations>\n").toString();
    }

    private static String movies(String dirname) {
        StringBuilder x = new StringBuilder("<e2movielist>\n");
        for (Movie m : MOVIES)
            if (m.file().substring(0, m.file().lastIndexOf('/') + 1).equals(dirname))
                x.append("<e2movie>\n").append(el("e2servicereference", "1:0:0:0:0:0:0:0:0:0:" + m.file()))
                        .append(el("e2title", m.title())).append(el("e2descriptionextended", m.description()))
                        .append(el("e2servicename", m.service())).append(el("e2time", m.time()))
                        .append(el("e2length", m.length())).append(el("e2filename", m.file()))
                        .append(el("e2filesize", m.size())).append("</e2movie>\n");
        return x.append("</e2movielist>\n").toString();
    }

    /**
     * Zapping only records the reference and prints a line. No tuning happens, so the streaming
     * port keeps answering the same empty body.
     */
    private synchronized String zap(String sRef) {
        Channel c = channel(sRef);
        if (c == null)
            return result(false, "Unknown service '" + sRef + "'");
        mCurrentService = c.ref();
        System.out.println("zap: " + c.name() + " (" + c.ref() + ")");
        return result(true, "Active service is now '" + c.name() + "'");
    }

    /**
     * Any command, null included, is stored and reported as issued, whereas a real receiver would
     * act on the key.
     */
    private synchronized String remote(String command) {
        mLastCommand = command;
        System.out.println("remote: command " + command);
        return result(true, "RC command '" + command + "' has been issued");
    }

    private static String result(boolean state, String text) {
        return "<e2simplexmlresult>\n" + el("e2state", state ? "True" : "False") + el("e2statetext", text)
                + "</e2simplexmlresult>\n";
    }

    private static String el(String name, Object value) {
        String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">\n";
    }

    private static long seconds(String value) {
        return Math.round(Double.parseDouble(value));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private static void xml(HttpExchange exchange, String body) throws IOException {
        reply(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        reply(exchange, 200, "application/json", body);
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1 && args.length != 3) {
            System.err.println("usage: java stubs/receiver/Receiver.java PORT [USER PASSWORD]");
            System.exit(2);
        }
        Receiver receiver = start("127.0.0.1", Integer.parseInt(args[0]),
                args.length == 3 ? args[1] : null, args.length == 3 ? args[2] : null);
        System.out.println("stand-in receiver (model " + MODEL + ") on http://127.0.0.1:" + receiver.port() + "/");
    }
}
