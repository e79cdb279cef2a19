/*
 * Drives LoginActivity's form the way a user does and checks what each attempt leaves behind: the
 * alert's message, the Parameter and Profile singletons filled after a good login, and the
 * personal screen built from that profile. Every test starts with empty singletons, as AppHost
 * clears them after the one before.
 */
package com.zenmetor.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmetor.coreService.AppHost;
import com.zenmetor.util.Parameter;
import com.zenmetor.util.Profile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends AppHost {

    /**
     * Waits up to 30 s for any alert and reads its message view; when several alerts have been
     * shown, the latest one is read.
     */
    private String dialogMessage() throws InterruptedException {
        assertTrue(runUntil(30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void withoutSavedAccountShowsFormAndRefusesEmptyFields() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.phonenumber));
        assertNotNull(login.findViewById(R.id.login_password));

        login.findViewById(R.id.btnCheckIn).performClick();

        // An empty form is refused on the spot with a message dialog.
        assertEquals("用户名和密码不能为空!", dialogMessage());
        // no progress dialog: the form was never sent
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void loginWithDataFileAccountFillsParameterAndProfile() throws Exception {
        // login returns null when LoginActivity has not finished within 30 s.
        assertNotNull(login("13800000002", "guardian2"));

        assertEquals("13800000002", Parameter.getInstance().getUserName());
        // The host lists are filled from the login's answer; only their first entries are checked.
        assertEquals("im.school-service.example", Parameter.getInstance().getImHosts().get(0));
        assertEquals("mqtt.school-service.example", Parameter.getInstance().getMqttHosts().get(0));
        assertEquals("赵敏", Profile.getInstance().getName());
        assertEquals(2, Profile.getInstance().getStudentsInfo().size());
        assertEquals(2, Profile.getInstance().getContactCount());
    }

    @Test
    public void wrongPasswordShowsLoginFailed() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phonenumber)).setText("13800000002");
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong password");
        login.findViewById(R.id.btnCheckIn).performClick();

        assertEquals("登录失败", dialogMessage());
        // A refused login leaves the user name as an empty string, not null.
        assertEquals("", Parameter.getInstance().getUserName());
        // the attempt's thread ends
        assertTrue(runUntil(5000, () -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> java.util.Arrays.toString(stack).contains(LoginActivity.class.getName() + "$"))));
    }

    @Test
    public void personalScreenShowsBothChildren() throws Exception {
        assertNotNull(login("13800000002", "guardian2"));
        PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        LinearLayout students = (LinearLayout) personal.findViewById(R.id.guardian_students_info_content);

        // The student rows may be added after setup returns, so the test waits for both before
        // reading them.
        assertTrue(runUntil(10000, () -> students.getChildCount() == 2));
        assertTrue(texts(students).containsAll(java.util.Arrays.asList("赵小刚", "赵小丽")));
        assertEquals("赵敏", ((TextView) personal.findViewById(R.id.personal_info_name)).getText().toString());
    }
}
