package com.obrovio.e2player.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.Bouquets;
import com.obrovio.e2player.library.data.ConnectionManager;
import com.obrovio.e2player.library.database.Address;
import com.obrovio.e2player.library.database.Database;
import com.obrovio.e2player.library.events.EventDispatcher;
import com.obrovio.e2player.library.events.SimpleEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import receiver.Receiver;

/**
 * Runs the app in Robolectric as a launcher does: the splash screen first, then every activity
 * that the current one starts, with the main looper run while the receiver's replies come in.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Stores an address of the receiver at host:port as the only, default one, as a setup does. */
    public static Address storeAddress(String host, int port) {
        Address address = new Address();
        address.setDescription("Receiver " + host);
        address.setHost(host);
        address.setProtocol("HTTP");
        address.setHttpPort(port);
        address.setStreamingPort(8001);
        address.setTranscoderPort(8002);
        Database db = new Database(RuntimeEnvironment.getApplication());
        address.setId((int) db.addAddress(address));
        db.setPreference("default_address", Integer.toString(address.getId()));
        return address;
    }

    /** Runs the main looper for about the given time, letting background replies arrive. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds, at most the given time; true if it held. */
    public static boolean settleUntil(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            settle(50);
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }

    /** Starts the activity that the given one asked for, or returns null when it asked for none. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                    next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the splash screen and follows the activities it leads to, as a launcher does. */
    public static Activity launch(long millis) throws Exception {
        return launch(millis, null);
    }

    /**
     * As {@link #launch(long)}, but returns as soon as the activity reached satisfies ready.
     * MainActivity's process-wide first-boot flag is cleared first, as in a new process.
     */
    public static Activity launch(long millis, Predicate<Activity> ready) throws Exception {
        Field firstBoot = MainActivity.class.getDeclaredField("firstBoot");
        firstBoot.setAccessible(true);
        firstBoot.setBoolean(null, false);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        Activity current = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            settle(100);
            Activity next = follow(current);
            if (next != null) {
                current = next;
            }
            if (ready != null && ready.test(current)) {
                break;
            }
        }
        return current;
    }

    /**
     * Stores the receiver's address and launches the app until the main screen lists its
     * bouquets with their services.
     */
    public static MainActivity startMain(Receiver receiver) throws Exception {
        storeAddress("127.0.0.1", receiver.port());
        Activity activity = launch(20000, new Predicate<Activity>() {
            @Override
            public boolean test(Activity activity) {
                List<Bouquet> bouquets = Bouquets.getInstance().getBouquets();
                return activity instanceof MainActivity && !bouquets.isEmpty()
                        && !bouquets.get(bouquets.size() - 1).getServices().isEmpty()
                        && !ConnectionManager.getInstance().isWorking();
            }
        });
        settle(300);
        return (MainActivity) activity;
    }

    /** How many listeners for the event type the dispatcher holds. */
    public static int listeners(EventDispatcher dispatcher, String type) throws Exception {
        Field field = EventDispatcher.class.getDeclaredField("mListeners");
        field.setAccessible(true);
        List<?> registered = ((Map<?, List<?>>) field.get(dispatcher)).get(type);
        return registered == null ? 0 : registered.size();
    }

    /** The adapters of the lists with the id on the pager's pages. */
    public static List<Adapter> pageLists(ViewPager pager, int listId) {
        List<Adapter> lists = new ArrayList<Adapter>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            lists.add(((ListView) pager.getChildAt(i).findViewById(listId)).getAdapter());
        }
        return lists;
    }

    /** How often the lists change when each dispatcher sends an event of the type. */
    public static int changesOn(List<Adapter> lists, List<? extends EventDispatcher> dispatchers, String type) {
        int[] changes = {0};
        for (Adapter list : lists) {
            list.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    changes[0]++;
                }
            });
        }
        for (EventDispatcher dispatcher : dispatchers) {
            dispatcher.dispatchEvent(new SimpleEvent(type));
        }
        settle(100);
        return changes[0];
    }

    /** How many java.util.Timer threads run, waiting a little for cancelled ones to end. */
    public static long timerThreads(long expected) throws Exception {
        long count = 0;
        for (int i = 0; i < 20; i++) {
            count = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().startsWith("Timer-") && t.isAlive()).count();
            if (count == expected) {
                break;
            }
            Thread.sleep(50);
        }
        return count;
    }

    /** The texts of every shown TextView below the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The dialog on top, or null when none shows. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Writes a PNG of the view as laid out now. */
    public static void screenshot(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
