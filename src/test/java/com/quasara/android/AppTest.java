package com.quasara.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.quasara.android.activities.MainActivity;
import com.quasara.android.activities.PostActivity;
import com.quasara.android.data.QuasaraDatabase;
import com.quasara.android.data.entities.Post;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import newsserver.NewsServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: a fresh app each test (the app's own singletons dropped), the news
 * server stand-in running, and AsyncTasks run in place so each step finishes before the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        // These singletons outlive the Application that Robolectric builds anew each test.
        // Clearing them keeps one test's context and preferences out of the next.
        clearStatic(Quasara.class, "mInstance");
        clearStatic(QuasaraPreferences.class, "mInstance");
        clearStatic(QuasaraPreferences.class, "mPreferences");
        NewsServer.start();
        // AsyncTask work runs on the calling thread, so a task has finished by the time the next
        // step starts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected QuasaraPreferences prefs() {
        return QuasaraPreferences.getInstance(app);
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of main-looper time pass, running what falls due. */
    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (work on other threads included). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, before it fails.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // idle() runs only the main looper. The real sleep lets work on other threads move on.
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    /** External storage mounted, as on a device with its card in. */
    protected static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    protected void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means a connected Wi-Fi network. Offline means no active network at all, which
        // NetUtil.isConnected reads as offline.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast lets the app's receivers react to the change as they would on a device.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The text of the app's latest custom toast. */
    protected static String latestToast() {
        // The app's toasts use a custom view, so the text is read from its R.id.text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Runs what setup() posted, so the screen has settled when it is returned.
        idle();
        return controller.get();
    }

    /** The activity launched with a plain intent for its class. */
    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    /** The main screen, its first-start tutorial and panel slide already seen. */
    protected MainActivity startMain() {
        // Marked as seen so the tutorial and the panel slide do not cover the main screen.
        prefs().setStarted();
        prefs().setToggled();
        return launch(MainActivity.class);
    }

    /** The article at this URL opened in PostActivity, its first-read tips already seen. */
    protected PostActivity openPost(String url) {
        prefs().setStartedPost(true);
        return launch(PostActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url), app, PostActivity.class));
    }

    /** The stored post with this id, or null. */
    protected Post stored(long id) {
        QuasaraDatabase database = new QuasaraDatabase(app);
        database.openToRead();
        // id is a long, so the concatenated selection can only hold a number.
        Post post = database.getPost("_id = " + id);
        database.close();
        return post;
    }

    /** How many posts are stored. */
    protected int storedPostCount() {
        QuasaraDatabase database = new QuasaraDatabase(app);
        database.openToRead();
        int count = database.getPostCount();
        database.close();
        return count;
    }

    /** Stars the stored posts with these ids. */
    protected void star(long... ids) {
        QuasaraDatabase database = new QuasaraDatabase(app);
        database.openToWrite();
        for (long id : ids) {
            database.setPostFavorite(id, true);
        }
        database.close();
    }

    /** Runs the step while every connection the app opens is refused (the site cannot be reached). */
    protected static void unreachable(Runnable step) {
        // Wraps the step as a Supplier that returns null.
        unreachable(() -> {
            step.run();
            return null;
        });
    }

    /** As {@link #unreachable(Runnable)}, handing back what the step returns. */
    protected static <T> T unreachable(Supplier<T> step) {
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every connection goes through a SOCKS proxy on the local port 9, so the app's
                // requests fail as if the site were down.
                return Collections.singletonList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            return step.get();
        } finally {
            // The default selector is restored even when the step throws, so later steps reach the
            // server again.
            ProxySelector.setDefault(system);
        }
    }

    /** The activity the given one started last, launched in turn. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so each call checks the next one started.
        if (started == null || !type.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + started);
        }
        return launch(type, started);
    }
}
