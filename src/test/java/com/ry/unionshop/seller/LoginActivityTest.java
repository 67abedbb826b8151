package com.ry.unionshop.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.ry.unionshop.seller.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void launcherPromptsForEmptyInputAndDialsTheServicePhone() throws Exception {
        Activity login = launch();
        assertTrue(login instanceof LoginActivity);

        login.findViewById(R.id.btnLogin).performClick();
        idle();
        assertEquals(app.getString(R.string.login_name_not_null), text(login, R.id.tvLoginInfo));

        ((EditText) login.findViewById(R.id.etLoginName)).setText("shop01");
        login.findViewById(R.id.btnLogin).performClick();
        Thread.sleep(300);
        idle();
        assertEquals(app.getString(R.string.login_pwd_not_null), text(login, R.id.tvLoginInfo));
        assertNull(shadowOf(login).getNextStartedActivity());

        login.findViewById(R.id.tvFogetPwd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("4008001234"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
    }
}
