/*
 * Tests the parts driven by broadcasts and alarms: the heartbeat armed at login, push messages and
 * network changes. recordSounds records each MediaPlayer creation through Robolectric's create
 * listener and reads the alarm manager through its shadow. A test can then fire the armed alarm or
 * send a push or connectivity broadcast. After that it checks the sounds, toasts, next alarm and
 * started screen.
 */
package com.ry.unionshop.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.MediaPlayer;
import android.os.Looper;

import com.ry.unionshop.seller.activity.FrameActivity;
import com.ry.unionshop.seller.common.CommonConstants;
import com.ry.unionshop.seller.common.utils.StoreHelper;
import com.ry.unionshop.seller.receiver.NetworkReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.ShopBackend;

public class ReceiversTest extends AppTestBase {
    /**
     * A CopyOnWriteArrayList, because the alarm thread may create players while the test thread
     * reads the list.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private ShadowAlarmManager alarms;

    @Before
    public void recordSounds() {
        // Every media source reports a length of 300 ms and no preparation delay, so a started
        // sound ends after 300 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void armedHeartbeatPostsAndArmsAgain() throws Exception {
        LoginActivityTest.logIn(launch(), "shop01", "123456");
        ShadowAlarmManager.ScheduledAlarm armed = alarms.peekNextScheduledAlarm();
        // The first heartbeat falls due about 60 seconds after login, with 5 seconds of tolerance.
        assertEquals(60 * 1000, armed.triggerAtTime - System.currentTimeMillis(), 5000);
        alarms.fireAlarm(armed);
        // A new alarm object, different from the one just fired, shows that the heartbeat armed
        // itself again.
        waitFor(() -> alarms.peekNextScheduledAlarm() != null && alarms.peekNextScheduledAlarm() != armed);
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > armed.triggerAtTime);
    }

    @Test
    public void heartbeatWithoutBackendEndsOnTheLoginScreen() throws Exception {
        // The main screen is started with the intent the login produced, so it has the seller and
        // is held in ActivityStack.
        FrameActivity frame = launch(LoginActivityTest.logIn(launch(), "shop01", "123456"), FrameActivity.class);
        ShopBackend.stop();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The login screen is started from the application context; starting an activity outside
        // an activity needs FLAG_ACTIVITY_NEW_TASK, which is checked below.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(CommonConstants.ACTION_LOGIN, login.getAction());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A failed heartbeat must close the held screen, clear isLogin and leave no alarm armed.
        assertTrue(frame.isFinishing());
        assertFalse(StoreHelper.getInstance(app).getBoolean("isLogin", true));
        assertEquals(null, alarms.peekNextScheduledAlarm());
    }

    @Test
    public void newOrderPushRingsAndNotifyDoesNot() throws Exception {
        // A notify payload makes no sound; a newOrder payload creates exactly one player and
        // starts it.
        push("notify");
        assertTrue(players.isEmpty());
        push("newOrder");
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // Advancing 300 ms reaches the end of the sound length set in recordSounds; the player is
        // then expected to be released, which is the END state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void lostNetworkToastsAndSoundsUntilItReturns() throws Exception {
        // Both mobile and Wi-Fi are marked disconnected before the broadcast.
        network(NetworkInfo.State.DISCONNECTED);
        // the alarm thread creates the player, then starts it
        waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()) && !players.isEmpty() && players.get(0).isPlaying());

        network(NetworkInfo.State.CONNECTED);
        // The loop must end within the 10 second join once the connection returns, and only one
        // player may have been created during the outage.
        Thread loop = alarmLoop();
        loop.join(10000);
        assertFalse(loop.isAlive());
        assertEquals(1, players.size());
    }

    @Test
    public void deviceWithoutMobileRadioAlarmsWhenWifiIsLost() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the mobile NetworkInfo models a device without a mobile radio; a lost Wi-Fi
        // alone must still raise the alarm.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        network(NetworkInfo.State.DISCONNECTED, ConnectivityManager.TYPE_WIFI);
        waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
        network(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_WIFI);
        // Waits at most 10 seconds for the loop to end after Wi-Fi returns.
        alarmLoop().join(10000);
    }

    /** The thread that sounds the alarm while the network is lost. */
    private static Thread alarmLoop() throws Exception {
        // Reads NetworkReceiver's private static alarmer field; get(null) works because the field
        // is static.
        Field alarmer = NetworkReceiver.class.getDeclaredField("alarmer");
        alarmer.setAccessible(true);
        return (Thread) alarmer.get(null);
    }

    private void push(String payload) {
        // Sent through the application to any receiver registered for this action; idle then runs
        // the work it posts to the main looper.
        app.sendBroadcast(new Intent("com.igexin.sdk.action.MESSAGE").putExtra("action", 10001)
                .putExtra("payload", payload.getBytes()));
        idle();
    }

    private void network(NetworkInfo.State state) {
        // Without explicit types, both mobile and Wi-Fi are set.
        network(state, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI);
    }

    private void network(NetworkInfo.State state, int... types) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : types) {
            // DetailedState.valueOf(state.name()) maps, for example, CONNECTED to
            // DetailedState.CONNECTED, since both enums share these names; each network is marked
            // available.
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state));
        }
        // The connectivity broadcast is sent after all types are updated, so the receiver sees the
        // full new state.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }
}
