/*
 * Checks LoginActivity against GlanceServer: a login that finishes into MainActivity, register
 * mode with its local confirmation check and the service's refusal messages, and the local checks
 * on phone and password. submit fills the fields and taps the button, and error reads a field's
 * error text. After each tap a test either waits for a snackbar or for the activity to finish, or
 * idles for a while to show that no request went out.
 */
package com.selrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        Glance.server();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void loginOpensMainOnDevicePage() throws Exception {
        String phone = Glance.signUp();
        // signUp leaves its session behind, so it is dropped to make this a real login.
        ApiClient.get().forgetSession();

        submit(phone, "secret1", null);
        Glance.await("login", () -> activity.isFinishing());
        Intent next = Glance.nextStarted(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The session the login made holds: MainActivity stays and shows Device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Glance.idle(300);
        // The session made by the login is the one MainActivity finds.
        assertTrue(main.api().isLoggedIn());
        assertFalse(main.isFinishing());
        assertTrue(Glance.page(main) instanceof DeviceFragment);
    }

    @Test
    public void registerChecksConfirmationThenShowsServerError() throws Exception {
        // Switches to register mode, which shows the confirmation field and relabels the submit
        // button.
        activity.findViewById(R.id.login_mode).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_confirm_field).getVisibility());
        assertEquals(activity.getString(R.string.login_submit_register),
                ((TextView) activity.findViewById(R.id.login_submit)).getText().toString());

        String taken = Glance.signUp();
        // The account exists, so registering this phone again must be refused by the service.
        ApiClient.get().forgetSession();

        // A mismatched confirmation stops before any request: nothing busy, no server reply.
        submit(taken, "secret1", "secret2");
        assertEquals(activity.getString(R.string.login_error_confirm), error(R.id.login_confirm_field));
        assertEquals(View.GONE, activity.findViewById(R.id.login_busy).getVisibility());
        // An idle followed by an empty snackbar shows that no request went out.
        Glance.idle(300);
        assertEquals("", Glance.snackbar(activity));

        // The phone is taken: the service's message is shown and the page stays.
        submit(taken, "secret1", "secret1");
        // The confirmation error is cleared once the two passwords match.
        assertNull(error(R.id.login_confirm_field));
        Glance.await("server error", () -> !Glance.snackbar(activity).isEmpty());
        assertEquals("这个手机号已经注册过了，请直接登录。", Glance.snackbar(activity));
        assertFalse(activity.isFinishing());
        // After a refusal, submit is enabled again and the busy indicator is hidden.
        assertTrue(activity.findViewById(R.id.login_submit).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.login_busy).getVisibility());

        // A wrong password is refused with the service's reason, not a lost session.
        activity.findViewById(R.id.login_mode).performClick();
        submit(taken, "wrong12", null);
        Glance.await("wrong password", () -> "手机号或密码错误。".equals(Glance.snackbar(activity)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void localChecksMarkPhoneAndPassword() {
        String phoneError = activity.getString(R.string.login_error_phone);
        String passwordError = activity.getString(R.string.login_error_password);

        submit("", "", null);
        assertEquals(phoneError, error(R.id.login_phone_field));
        assertEquals(passwordError, error(R.id.login_password_field));

        // An 11-digit phone starting with 2 is refused, and a 5-character password is refused too.
        submit("23912345678", "12345", null);
        assertEquals(phoneError, error(R.id.login_phone_field));
        assertEquals(passwordError, error(R.id.login_password_field));

        // A 10-digit phone is refused, while the 6-character password passes.
        submit("1391234567", "123456", null);
        assertEquals(phoneError, error(R.id.login_phone_field));
        assertNull(error(R.id.login_password_field));

        // A failed local check never shows the busy indicator, sends nothing and keeps the page
        // open.
        assertEquals(View.GONE, activity.findViewById(R.id.login_busy).getVisibility());
        Glance.idle(300);
        assertEquals("", Glance.snackbar(activity));
        assertFalse(activity.isFinishing());
    }

    private void submit(String phone, String password, String confirm) {
        ((TextView) activity.findViewById(R.id.login_phone)).setText(phone);
        ((TextView) activity.findViewById(R.id.login_password)).setText(password);
        // A null confirm leaves that field as it was.
        if (confirm != null) ((TextView) activity.findViewById(R.id.login_confirm)).setText(confirm);
        activity.findViewById(R.id.login_submit).performClick();
    }

    private String error(int field) {
        CharSequence error = ((TextInputLayout) activity.findViewById(field)).getError();
        // Returns null when the field has no error, so assertNull can check a cleared field.
        return error == null ? null : error.toString();
    }
}
