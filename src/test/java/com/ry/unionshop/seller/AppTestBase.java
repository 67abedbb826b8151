/*
 * Base class for the Robolectric tests. Before each test it nulls the static singletons by
 * reflection, empties ActivityStack's list and starts ShopBackend. After each test it stops the
 * backend and any raw server the test opened. Its helpers launch activities as the launcher does
 * and run the main looper until worker threads' results arrive. One helper can also replace the
 * backend on port 8765 with a socket server that returns one fixed HTTP response and records the
 * request lines.
 */
package com.ry.unionshop.seller;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.ry.unionshop.seller.common.ActivityStack;
import com.ry.unionshop.seller.common.utils.StoreHelper;
import com.ry.unionshop.seller.push.PushHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.ShopBackend;

/**
 * Runs each test on a fresh app: the app's singletons forgotten, the backend stand-in started anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The Robolectric application for the current test, set in freshApp.
     */
    protected Application app;
    /**
     * Set only by answerEveryRequestWith; while it is null, stopBackend has nothing extra to
     * close.
     */
    private ServerSocket rawBackend;
    private Thread rawAcceptor;

    @Before
    public void freshApp() throws Exception {
        // With the instance fields nulled, the next getInstance builds fresh objects, so stored
        // login data and push bindings do not carry over between tests; this needs static fields
        // with exactly these names.
        setStatic(StoreHelper.class, "instance", null);
        setStatic(PushHelper.class, "instance", null);
        setStatic(PushManager.class, "instance", null);
        // ActivityStack's list is static, so activities from earlier tests would stay in it unless
        // cleared here.
        heldActivities().clear();
        app = RuntimeEnvironment.getApplication();
        ShopBackend.start();
    }

    @After
    public void stopBackend() throws Exception {
        ShopBackend.stop();
        if (rawBackend != null) {
            rawBackend.close();
            // Closing the socket makes the blocked accept throw, and the acceptor ignores that;
            // its loop then sees isClosed and ends, so join returns.
            rawAcceptor.join();
        }
    }

    /** Puts a server on the backend's port that answers every request with this raw HTTP response; returns the request lines. */
    protected List<String> answerEveryRequestWith(String response) throws IOException {
        // The backend is stopped first so that port 8765 is free for this server.
        ShopBackend.stop();
        rawBackend = new ServerSocket(8765, 50, InetAddress.getByName("localhost"));
        List<String> requests = new CopyOnWriteArrayList<>();
        // The loop watches this fixed reference, so a later change of rawBackend does not alter
        // which server it checks.
        ServerSocket server = rawBackend;
        rawAcceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    // Only the request line, for example "GET /path HTTP/1.1", is recorded.
                    requests.add(in.readLine());
                    int length = 0;
                    for (String header = in.readLine(); !header.isEmpty(); header = in.readLine()) {
                        if (header.toLowerCase().startsWith("content-length:")) {
                            // substring(15) drops the 15 characters of "content-length:" before
                            // the number is parsed.
                            length = Integer.parseInt(header.substring(15).trim());
                        }
                    }
                    // The body is skipped unread and the same response is written;
                    // try-with-resources then closes the socket, so each connection serves one
                    // request.
                    in.skip(length);
                    socket.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // closed after the test
                }
            }
        });
        rawAcceptor.start();
        return requests;
    }

    /** The activities that ActivityStack holds. */
    protected static List<?> heldActivities() throws Exception {
        // get(null) works because the field is static.
        Field activities = ActivityStack.class.getDeclaredField("activities");
        activities.setAccessible(true);
        return (List<?>) activities.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the activity that the manifest names as the launcher, as the launcher does. */
    protected Activity launch() throws Exception {
        // The intent comes from the manifest's launcher entry; its component's class is loaded by
        // name so that the right Activity subclass is built.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(intent, Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class));
    }

    protected static <T extends Activity> T launch(Intent intent, Class<T> type) {
        // setup takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void idle() {
        // Runs the tasks now due on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the app's worker threads post to it. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 50 ms allow about 15 seconds before the test fails; the looper is idled
        // before each check so that results posted by worker threads are delivered.
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
