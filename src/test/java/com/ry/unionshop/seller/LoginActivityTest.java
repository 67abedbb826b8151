/*
 * Drives the login screen against ShopBackend or a raw server. Empty input shows a prompt, and the
 * forgotten-password dialog leads to the dialer. A good login stores the credentials, binds the
 * push alias, arms the heartbeat alarm and starts the main screen with the seller JSON. Further
 * tests cover a long answer with two cookies, each failure reason and automatic login from stored
 * credentials. The settings and receiver tests share logIn and failLogin.
 */
package com.ry.unionshop.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.ry.unionshop.seller.activity.LoginActivity;
import com.ry.unionshop.seller.common.CommonConstants;
import com.ry.unionshop.seller.common.utils.StoreHelper;

import org.junit.Test;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

import backend.ShopBackend;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void launcherPromptsForEmptyInputAndDialsTheServicePhone() throws Exception {
        Activity login = launch();
        assertTrue(login instanceof LoginActivity);

        // With both fields empty, the name check fails first.
        login.findViewById(R.id.btnLogin).performClick();
        idle();
        assertEquals(app.getString(R.string.login_name_not_null), text(login, R.id.tvLoginInfo));

        ((EditText) login.findViewById(R.id.etLoginName)).setText("shop01");
        login.findViewById(R.id.btnLogin).performClick();
        // The sleep gives any background work time to post, so the checks can see that nothing
        // replaced the prompt or started a screen.
        Thread.sleep(300);
        idle();
        assertEquals(app.getString(R.string.login_pwd_not_null), text(login, R.id.tvLoginInfo));
        assertNull(shadowOf(login).getNextStartedActivity());

        login.findViewById(R.id.tvFogetPwd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message must contain the service number that the dial intent then carries.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("4008001234"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // ACTION_DIAL opens the dialer with the number filled in, without placing a call.
        Intent dial = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
    }

    @Test
    public void goodLoginStoresTheSellerBindsPushArmsHeartAndOpensTheFrame() throws Exception {
        Activity login = launch();
        Intent frame = logIn(login, "shop01", "123456");

        assertEquals(CommonConstants.ACTION_FRAME, frame.getAction());
        JSONObject seller = new JSONObject(frame.getStringExtra("seller"));
        assertEquals("城东小店", seller.getString("name"));
        // The login screen finishes itself once it has started the main screen.
        assertTrue(login.isFinishing());
        StoreHelper store = StoreHelper.getInstance(app);
        // Both name and password are stored, and savedLoginLogsInByItself relies on them.
        assertEquals("shop01", store.getString("username"));
        assertEquals("123456", store.getString("pwd"));
        assertTrue(store.getBoolean("isLogin", false));
        // A true result from unBindAlias for alias S_1 is read as proof that the login bound it;
        // the logout test expects false.
        assertTrue(PushManager.getInstance().unBindAlias(app, "S_1", true));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm armed here is the heartbeat that ReceiversTest fires.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        // No log line may contain the password, in line with HttpHelperWrapper logging only
        // parameter names.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("123456")));
    }

    @Test
    public void longAnswerAndEveryCookieOfTheLoginAreKept() throws Exception {
        // Each of these characters is 3 bytes in UTF-8, giving 6000 bytes for the name plus 40 for
        // the JSON around it.
        String name = "店".repeat(2000);
        String body = "{\"result\":1,\"seller\":{\"id\":1,\"name\":\"" + name + "\"}}";
        // Content-Length counts UTF-8 bytes, here 6040. Two Set-Cookie headers arrive in one
        // answer.
        answerEveryRequestWith("HTTP/1.1 200 OK\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length
                + "\r\nSet-Cookie: SESSION=s1; Path=/\r\nSet-Cookie: SHOP=1; Path=/\r\n\r\n" + body);
        Intent frame = logIn(launch(), "shop01", "123456");
        assertEquals(name, new JSONObject(frame.getStringExtra("seller")).getString("name"));
        // getCookie returns all name=value pairs in one string, so each pair is checked with
        // contains.
        String cookies = CookieManager.getInstance().getCookie("http://localhost:8765/");
        assertTrue(cookies, cookies.contains("SESSION=s1") && cookies.contains("SHOP=1"));
    }

    @Test
    public void failedLoginsShowTheirReason() throws Exception {
        Activity login = launch();
        assertEquals(app.getString(R.string.invalid_pwd), failLogin(login, "shop01", "wrong-pwd"));
        assertEquals(app.getString(R.string.invalid_username), failLogin(login, "nobody", "123456"));
        // With the backend stopped the connection fails, and the screen must show the
        // service_failed text, store no login and start no screen.
        ShopBackend.stop();
        assertEquals(app.getString(R.string.service_failed), failLogin(login, "shop01", "123456"));
        assertFalse(StoreHelper.getInstance(app).getBoolean("isLogin", false));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A 500 status with an empty body must give the server_busy text instead.
        answerEveryRequestWith("HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n");
        assertEquals(app.getString(R.string.server_busy), failLogin(login, "shop01", "123456"));
    }

    @Test
    public void savedLoginLogsInByItself() throws Exception {
        // save returns the helper, so the calls chain; isLogin set to true leads the screen to log
        // in without a click.
        StoreHelper.getInstance(app).save("username", "shop02").save("pwd", "654321").save("isLogin", true);
        Activity login = launch();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(CommonConstants.ACTION_FRAME, shadowOf(login).getNextStartedActivity().getAction());
    }

    static Intent logIn(Activity login, String name, String pwd) throws InterruptedException {
        ((EditText) login.findViewById(R.id.etLoginName)).setText(name);
        ((EditText) login.findViewById(R.id.etLoginPwd)).setText(pwd);
        login.findViewById(R.id.btnLogin).performClick();
        // peek leaves the intent in place, so getNextStartedActivity can then take it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    static String failLogin(Activity login, String name, String pwd) throws InterruptedException {
        ((TextView) login.findViewById(R.id.tvLoginInfo)).setText("");
        ((EditText) login.findViewById(R.id.etLoginName)).setText(name);
        ((EditText) login.findViewById(R.id.etLoginPwd)).setText(pwd);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> text(login, R.id.tvLoginInfo).length() > 0);
        return text(login, R.id.tvLoginInfo);
    }
}
