/*
 * Uses one form for both login and registration, switched by the mode button; the mode is kept
 * across recreation through the saved state. Submitting first checks the fields locally, then
 * calls the server in the background with the stored server address. While a request runs, the
 * working flag, disabled buttons and busy view block a second submit. Success opens MainActivity
 * and finishes this screen; failure shows the server's message in a snackbar.
 */
package com.selrofen.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

/**
 * 登录 / 注册：手机号 + 密码，注册多一个确认密码。
 *
 * <p>先做本地校验（错误显示在输入框上），再请求服务端；成功后进入 MainActivity 并结束自己，
 * 返回键不会回到登录页。</p>
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Bundle key for the current mode, written in onSaveInstanceState and read in onCreate.
     */
    private static final String STATE_REGISTER = "register";

    private TextInputLayout phoneField;
    private TextInputLayout passwordField;
    private TextInputLayout confirmField;
    private TextInputEditText phone;
    private TextInputEditText password;
    private TextInputEditText confirm;
    private Button mode;
    private Button submit;
    private View busy;

    /** false = 登录，true = 注册 */
    private boolean register;
    /**
     * True from the start of a request until its callback; submit returns early while it is set.
     */
    private boolean working;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        phoneField = findViewById(R.id.login_phone_field);
        passwordField = findViewById(R.id.login_password_field);
        confirmField = findViewById(R.id.login_confirm_field);
        phone = findViewById(R.id.login_phone);
        password = findViewById(R.id.login_password);
        confirm = findViewById(R.id.login_confirm);
        mode = findViewById(R.id.login_mode);
        submit = findViewById(R.id.login_submit);
        busy = findViewById(R.id.login_busy);

        // Toggles between the two modes; the mode button is disabled while a request runs.
        mode.setOnClickListener(v -> setMode(!register));
        submit.setOnClickListener(v -> submit());

        // No saved state (first launch) means login mode; this must run after the views are looked
        // up, since setMode updates them.
        setMode(savedInstanceState != null && savedInstanceState.getBoolean(STATE_REGISTER, false));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_REGISTER, register);
    }

    private void setMode(boolean toRegister) {
        register = toRegister;
        setTitle(register ? R.string.login_mode_register : R.string.login_mode_login);
        confirmField.setVisibility(register ? View.VISIBLE : View.GONE);
        // Cleared on every switch so a hidden confirm field does not keep an old error.
        confirmField.setError(null);
        submit.setText(register ? R.string.login_submit_register : R.string.login_submit);
        mode.setText(register ? R.string.login_switch_to_login : R.string.login_switch_to_register);
    }

    private void submit() {
        // Checked as well as the disabled button, so a second call during a request does nothing.
        if (working) {
            return;
        }
        // Only the phone number is trimmed.
        final String phoneText = text(phone);
        // Passwords are sent as typed, spaces included.
        final String passwordText = raw(password);
        final String confirmText = raw(confirm);
        if (!validate(phoneText, passwordText, confirmText)) {
            return;
        }
        Ui.hideKeyboard(submit);
        setWorking(true);
        // The mode is copied so the background task uses the mode that was active at submit time.
        final boolean registering = register;
        // The client is built on each submit from the stored server URL, so a changed address
        // applies to the next attempt.
        final ApiClient client = ApiClient.of(this, ServerStore.get(this).getServerUrl());
        Ui.run(new Ui.Task<JSONObject>() {
            @Override
            public JSONObject run() throws Exception {
                return registering
                        ? client.register(phoneText, passwordText, confirmText)
                        : client.login(phoneText, passwordText);
            }
        }, new Ui.Done<JSONObject>() {
            @Override
            public void onResult(JSONObject result, Exception e) {
                // Cleared before the finishing check; the views still exist until destruction.
                setWorking(false);
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (e != null) {
                    // The content root serves as the snackbar anchor because this screen has no
                    // dedicated one.
                    Ui.error(findViewById(android.R.id.content), ApiClient.describe(e), null);
                    return;
                }
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing here keeps the back key from returning to this screen.
                finish();
            }
        });
    }

    /** 本地校验：手机号 11 位且以 1 开头，密码至少 6 位，注册时两次密码一致。 */
    private boolean validate(String phoneText, String passwordText, String confirmText) {
        boolean ok = true;
        // Eleven digits starting with 1: "12345678901" passes, while ten digits or a leading 2
        // fail.
        if (!phoneText.matches("1\\d{10}")) {
            phoneField.setError(getString(R.string.login_error_phone));
            ok = false;
        } else {
            phoneField.setError(null);
        }
        // Measured on the raw text, so spaces count: six spaces pass this check.
        if (passwordText.length() < 6) {
            passwordField.setError(getString(R.string.login_error_password));
            ok = false;
        } else {
            passwordField.setError(null);
        }
        // Only registration compares the two passwords; in login mode the confirm error is always
        // cleared.
        if (register && !confirmText.equals(passwordText)) {
            confirmField.setError(getString(R.string.login_error_confirm));
            ok = false;
        } else {
            confirmField.setError(null);
        }
        // All three checks run before returning, so every invalid field shows its error at once.
        return ok;
    }

    private void setWorking(boolean on) {
        working = on;
        busy.setVisibility(on ? View.VISIBLE : View.GONE);
        submit.setEnabled(!on);
        // Locking the mode button keeps the mode fixed while a request is in flight.
        mode.setEnabled(!on);
    }

    private static String text(TextInputEditText input) {
        return raw(input).trim();
    }

    private static String raw(TextInputEditText input) {
        // getText can be null, which is treated as an empty string.
        return input.getText() == null ? "" : input.getText().toString();
    }
}
