package com.zenmetor.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.zenmetor.coreService.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends AppHost {

    @Test
    public void withoutSavedAccountShowsFormAndRefusesEmptyFields() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.phonenumber));
        assertNotNull(login.findViewById(R.id.login_password));

        login.findViewById(R.id.btnCheckIn).performClick();

        assertTrue(runUntil(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("用户名和密码不能为空!", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // no progress dialog: the form was never sent
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
