/*
 * Loads the account profile and the API key in the background and fills the page: phone, counts
 * and the config fields. Saving sends every field in one request and binds the profile the server
 * returns. Logout asks for confirmation, calls the server and then switches to the login screen
 * whatever the outcome. The update check is handed to MainActivity. Every callback returns early
 * when the fragment is no longer added.
 */
package com.selrofen.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

/**
 * 设置页：账号（手机号、数据统计）、API Key 与模型、眼镜名称与 Wi-Fi、版本与检查更新、退出登录。
 *
 * <p>输入框的值来自 /api/profile 的 config 和 /api/profile/api-key；保存时一起提交。
 * 对话页读 config.model_id 和 API Key，设备页读 device_name、model、model_custom、wifi_ssid。</p>
 */
public class SettingsFragment extends Fragment {

    private TextView phone;
    private TextView counts;
    private TextInputEditText key;
    private TextInputEditText name;
    private TextInputEditText model;
    private TextInputEditText modelCustom;
    private TextInputEditText ssid;
    /**
     * Holds the Wi-Fi password; unlike the other fields, its text is not trimmed.
     */
    private TextInputEditText wifi;
    private View save;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        phone = v.findViewById(R.id.settings_phone);
        counts = v.findViewById(R.id.settings_counts);
        key = v.findViewById(R.id.settings_key);
        name = v.findViewById(R.id.settings_name);
        model = v.findViewById(R.id.settings_model);
        modelCustom = v.findViewById(R.id.settings_model_custom);
        ssid = v.findViewById(R.id.settings_ssid);
        wifi = v.findViewById(R.id.settings_wifi);
        save = v.findViewById(R.id.settings_save);

        TextView version = v.findViewById(R.id.settings_version);
        // Filled from BuildConfig, so it shows without a server call.
        version.setText(getString(R.string.settings_version,
                BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
        // A dash placeholder until the profile arrives; it stays when loading fails.
        phone.setText(getString(R.string.settings_phone, getString(R.string.empty_dash)));

        save.setOnClickListener(click -> save());
        v.findViewById(R.id.settings_check_update).setOnClickListener(
                click -> main().checkForUpdatesManually());
        v.findViewById(R.id.settings_logout).setOnClickListener(click -> confirmLogout());

        // Runs on every view creation, so fields show server values rather than earlier edits.
        load();
    }

    private MainActivity main() {
        return (MainActivity) requireActivity();
    }

    private void load() {
        ApiClient client = main().api();
        // The profile and the key are fetched one after the other in the same task; if either
        // fails, nothing is bound and only the error is shown.
        Ui.run(() -> {
            JSONObject profile = client.profile();
            // The key lives behind its own endpoint; it is merged in here only for bind().
            profile.put("api_key", client.apiKey());
            return profile;
        }, (profile, e) -> {
            if (!isAdded()) {
                return;
            }
            if (e != null) {
                Ui.error(main().snackAnchor(), ApiClient.describe(e), null);
                return;
            }
            // Only the load path sets the key field; bind leaves it alone, so after a save the
            // field keeps what the user typed.
            key.setText(profile.optString("api_key", ""));
            bind(profile);
        });
    }

    /** 手机号、统计数字和 config 里的各项。 */
    private void bind(JSONObject profile) {
        String phoneText = profile.optString("phone", "");
        // An empty phone number shows the dash instead.
        phone.setText(getString(R.string.settings_phone,
                phoneText.isEmpty() ? getString(R.string.empty_dash) : phoneText));
        JSONObject c = profile.optJSONObject("counts");
        // Without a counts object the previous counts text stays.
        if (c != null) {
            counts.setText(getString(R.string.settings_counts,
                    c.optInt("memos", 0), c.optInt("messages", 0), c.optInt("devices", 0)));
        }
        JSONObject config = profile.optJSONObject("config");
        // Without a config object the fields keep their current contents.
        if (config != null) {
            name.setText(config.optString("device_name", ""));
            model.setText(config.optString("model", ""));
            modelCustom.setText(config.optString("model_custom", ""));
            ssid.setText(config.optString("wifi_ssid", ""));
            wifi.setText(config.optString("wifi_password", ""));
        }
    }

    private void save() {
        Ui.hideKeyboard(save);
        String keyText = text(key);
        String nameText = text(name);
        String modelText = text(model);
        String customText = text(modelCustom);
        String ssidText = text(ssid);
        // The Wi-Fi password is sent as typed, spaces included.
        String wifiText = wifi.getText() == null ? "" : wifi.getText().toString();
        // Disabled so a second save cannot start before the first answers; re-enabled before the
        // isAdded check.
        save.setEnabled(false);
        ApiClient client = main().api();
        Ui.run(() -> {
            // Every field is always sent, so clearing a field saves an empty string rather than
            // leaving the old value.
            JSONObject body = new JSONObject();
            body.put("api_key", keyText);
            body.put("device_name", nameText);
            body.put("model", modelText);
            body.put("model_custom", customText);
            body.put("wifi_ssid", ssidText);
            body.put("wifi_password", wifiText);
            // The returned object is treated as the full profile, since bind reads phone, counts
            // and config from it.
            return client.saveProfile(body);
        }, (profile, e) -> {
            save.setEnabled(true);
            if (!isAdded()) {
                return;
            }
            if (e != null) {
                Ui.error(main().snackAnchor(), ApiClient.describe(e), null);
                return;
            }
            bind(profile);
            // Shown only after the returned profile has been bound.
            Ui.hint(main().snackAnchor(), getString(R.string.settings_saved));
        });
    }

    private void confirmLogout() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.settings_logout_title)
                .setMessage(R.string.settings_logout_body)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.settings_logout, (dialog, which) -> logout())
                .show();
    }

    private void logout() {
        ApiClient client = main().api();
        Ui.run(() -> {
            // Any result is ignored; the callback never looks at the error.
            client.logout();
            return null;
        }, (ignored, e) -> {
            // ApiClient drops the local session even when the request fails, so the login
            // screen follows either way.
            if (!isAdded()) {
                return;
            }
            // The error is not shown to the user; the app leaves for the login screen in every
            // case.
            main().toLogin();
        });
    }

    private static String text(TextInputEditText input) {
        // getText can be null, which gives an empty string.
        return input.getText() == null ? "" : input.getText().toString().trim();
    }
}
