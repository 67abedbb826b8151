/*
 * Covers the settings tab and the screens it opens: the account rows, fetching the seller when
 * none was passed, the contact and about rows, password change and logout. The helpers open the
 * tab on a main screen that is started either directly with a seller JSON or through a real login.
 * They then click list rows by position and read row maps from the adapters. The checks use row
 * texts, toasts, started intents and stored login state.
 */
package com.ry.unionshop.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.igexin.sdk.PushManager;
import com.ry.unionshop.seller.activity.AccountActivity;
import com.ry.unionshop.seller.activity.FrameActivity;
import com.ry.unionshop.seller.activity.ResetActivity;
import com.ry.unionshop.seller.common.CommonConstants;
import com.ry.unionshop.seller.common.http.HttpHelperWrapper;
import com.ry.unionshop.seller.common.utils.StoreHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import backend.ShopBackend;

public class SettingsTest extends AppTestBase {

    @Test
    public void headerOpensTheAccountRows() throws Exception {
        FrameActivity frame = settings(FrameActivityTest.SELLER);
        // Tapping the header must start the account screen with ACTION_ACCOUNT.
        frame.findViewById(R.id.rl_title).performClick();
        Intent intent = shadowOf(frame).getNextStartedActivity();
        assertEquals(CommonConstants.ACTION_ACCOUNT, intent.getAction());
        // Row order and texts follow the four saveLine calls in AccountActivity; each title is
        // paired with the seller field it reads.
        assertEquals("[商家名称=城东小店, 联系电话=13800000001, 市场经理=王经理, 经理电话=13900000001]",
                rows(launch(intent, AccountActivity.class)));

        // The text "null" is not a JSON object, so the four rows appear with empty values.
        intent.putExtra("seller", "null");
        assertEquals("[商家名称=, 联系电话=, 市场经理=, 经理电话=]", rows(launch(intent, AccountActivity.class)));
    }

    @Test
    public void withoutASellerTheSettingsFetchIt() throws Exception {
        // Only the stored name is set; with no seller extra, the settings page has to fetch the
        // seller.
        StoreHelper.getInstance(app).save("username", "shop02");
        FrameActivity frame = settings(null);
        waitFor(() -> "城西小店".equals(text(frame, R.id.tv_name)));
        assertEquals("13800000002", text(frame, R.id.tv_tel));
        // Settings row 2 carries the fetched market manager name in its desc entry.
        assertEquals("李经理", row(frame, 2).get("desc"));

        // With the backend stopped the fetch fails; a toast appears and the name keeps its default
        // text.
        ShopBackend.stop();
        FrameActivity failed = settings(null);
        waitFor(() -> "加载失败,请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("未设置商家名称", text(failed, R.id.tv_name));
    }

    @Test
    public void leavingBeforeTheSellerIsFetchedClosesQuietly() throws Exception {
        // No seller extra, so opening settings starts a fetch; the screen is finished and
        // destroyed before the fetch can answer.
        ActivityController<FrameActivity> controller = Robolectric.buildActivity(FrameActivity.class, new Intent(CommonConstants.ACTION_FRAME)).setup();
        ((ViewGroup) controller.get().findViewById(R.id.ll_tabs)).getChildAt(CommonConstants.FRAGMENT_ICON_SETTING_INDEX).performClick();
        controller.get().finish();
        controller.destroy();
        // The sleep and idle let the fetch end and post back after destruction; launching the
        // login screen must still work, and ActivityStack must no longer hold the destroyed
        // screen.
        Thread.sleep(500);
        idle();
        launch();
        assertFalse(heldActivities().contains(controller.get()));
    }

    @Test
    public void headImageIsFetchedWithGet() throws Exception {
        // The 404 reply has no body; only the request line is checked.
        List<String> requests = answerEveryRequestWith("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n");
        new HttpHelperWrapper(app, "http://localhost:8765/head_img?id=1").get().image();
        // The request line must show GET, with sign appended after the URL's own id parameter.
        assertTrue(requests.get(0), requests.get(0).startsWith("GET /head_img?id=1&sign="));
    }

    @Test
    public void changePasswordChecksInputThenPostsIt() throws Exception {
        ResetActivity reset = openReset();
        // Each invalid input gets its own toast. Lengths must be 6 to 16, so 5 and 17 characters
        // are refused. A mismatched repeat is also refused.
        assertEquals("请填写原始密码", resetWith(reset, "", "1234567", "1234567"));
        assertEquals("请填写新密码", resetWith(reset, "123456", "", ""));
        assertEquals("原始密码长度必须位于6~16位之间", resetWith(reset, "12345", "1234567", "1234567"));
        assertEquals("新密码长度必须位于6~16位之间", resetWith(reset, "123456", "12345678901234567", "12345678901234567"));
        assertEquals("两次密码填写不一致", resetWith(reset, "123456", "1234567", "7654321"));
        // None of the refused inputs closes the screen.
        assertFalse(reset.isFinishing());

        // A valid change is posted; after the success toast the screen closes.
        resetWith(reset, "123456", "1234567", "1234567");
        waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(reset.isFinishing());
        // Afterwards, the old password must be refused as invalid_pwd.
        assertEquals(app.getString(R.string.invalid_pwd), LoginActivityTest.failLogin(launch(), "shop01", "123456"));
    }

    @Test
    public void wrongOldPasswordIsRefused() throws Exception {
        ResetActivity reset = openReset();
        // An old password that does not match gets the refusal toast, and the screen stays open.
        resetWith(reset, "1234567", "7654321", "7654321");
        waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reset.isFinishing());
    }

    @Test
    public void contactRowsDialTheirPhones() throws Exception {
        FrameActivity frame = settings(FrameActivityTest.SELLER);
        // Row 1 dials the service number, and row 2 dials the market manager's phone from the
        // seller JSON.
        click(frame, 1);
        assertEquals("tel:4008001234", shadowOf(frame).getNextStartedActivity().getDataString());
        click(frame, 2);
        Intent dial = shadowOf(frame).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000001", dial.getDataString());
    }

    @Test
    public void aboutShowsTheCompany() throws Exception {
        FrameActivity frame = settings(FrameActivityTest.SELLER);
        // Row 4 opens a dialog with the company name and info.
        click(frame, 4);
        String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(about.contains(app.getString(R.string.company_name)));
        assertTrue(about.contains(app.getString(R.string.company_info)));
    }

    @Test
    public void logoutClosesEverythingAndOpensLogin() throws Exception {
        // Confirming logout must finish the screen, cancel the alarm, clear isLogin, start the
        // login screen and unbind the push alias, so unBindAlias then returns false.
        FrameActivity frame = logoutAnswered(DialogInterface.BUTTON_POSITIVE);

        assertTrue(frame.isFinishing());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertFalse(StoreHelper.getInstance(app).getBoolean("isLogin", true));
        assertEquals(CommonConstants.ACTION_LOGIN, shadowOf(frame).getNextStartedActivity().getAction());
        assertFalse(PushManager.getInstance().unBindAlias(app, "S_1", true));
    }

    @Test
    public void cancelledLogoutKeepsTheSellerLoggedIn() throws Exception {
        // Cancelling leaves the screen open and the alias still bound.
        FrameActivity frame = logoutAnswered(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(frame.isFinishing());
        assertTrue(PushManager.getInstance().unBindAlias(app, "S_1", true));
    }

    static FrameActivity settings(String seller) {
        FrameActivity frame = FrameActivityTest.startFrame(seller);
        FrameActivityTest.tab(frame, CommonConstants.FRAGMENT_ICON_SETTING_INDEX);
        return frame;
    }

    /** Logs in through the login screen and opens the settings tab of the main screen it starts. */
    private FrameActivity loggedInSettings() throws Exception {
        // A real login is used because logout and password change act on the stored login, the
        // alarm and the push alias that the login set up.
        FrameActivity frame = launch(LoginActivityTest.logIn(launch(), "shop01", "123456"), FrameActivity.class);
        FrameActivityTest.tab(frame, CommonConstants.FRAGMENT_ICON_SETTING_INDEX);
        return frame;
    }

    /** Logs in, taps logout on the settings tab and answers its dialog with the button. */
    private FrameActivity logoutAnswered(int button) throws Exception {
        FrameActivity frame = loggedInSettings();
        frame.findViewById(R.id.btn_logout).performClick();
        // The click runs the dialog button's listener; idle then lets the work it posts finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
        return frame;
    }

    static void click(FrameActivity frame, int position) {
        ListView list = frame.findViewById(R.id.lv_setting);
        // performItemClick calls the list's item click listener with this position and id even
        // though no view is passed.
        list.performItemClick(null, position, position);
        idle();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(Activity activity, int position) {
        // The unchecked cast relies on the settings adapter's items being Maps.
        return (Map<String, Object>) ((ListView) activity.findViewById(R.id.lv_setting)).getItemAtPosition(position);
    }

    private static String rows(Activity account) {
        ListView list = account.findViewById(R.id.lv_account);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(i);
            // For example, two rows give "[A=x, B=y]"; with no rows the result is only "]".
            rows.append(i == 0 ? "[" : ", ").append(row.get("title")).append('=').append(row.get("desc"));
        }
        return rows.append(']').toString();
    }

    /** Logs in, then opens the change-password row of the settings. */
    private ResetActivity openReset() throws Exception {
        FrameActivity frame = loggedInSettings();
        click(frame, 0);
        // Settings row 0 must start the password screen with ACTION_RESET.
        Intent intent = shadowOf(frame).getNextStartedActivity();
        assertEquals(CommonConstants.ACTION_RESET, intent.getAction());
        return launch(intent, ResetActivity.class);
    }

    private static String resetWith(ResetActivity reset, String pwd0, String pwd1, String pwd2) {
        ((EditText) reset.findViewById(R.id.et_pwd0)).setText(pwd0);
        ((EditText) reset.findViewById(R.id.et_pwd1)).setText(pwd1);
        ((EditText) reset.findViewById(R.id.et_pwd2)).setText(pwd2);
        reset.findViewById(R.id.btn_reset).performClick();
        // If a click shows no toast, this returns the previous one; the valid case ignores the
        // result and waits for its own toast.
        return ShadowToast.getTextOfLatestToast();
    }
}
