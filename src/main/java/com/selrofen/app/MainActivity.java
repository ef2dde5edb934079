/*
 * Runs the app's main screen after login. onCreate restores the selected page index, shows it
 * through showPage and syncs the bottom bar, then asks the server whether the session is still
 * valid and sends the user to login if it is not. Every page switch goes through showPage, which
 * keeps the page field, the fragment in page_container and the toolbar title in step. Four small
 * mappings translate between page index, fragment, title and tab id. onResume registers the
 * download-complete receiver, offers any pending install, seeds a weather place and runs a
 * throttled update check, and onPause unregisters the receiver.
 */
package com.selrofen.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.PathInterpolator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.transition.MaterialSharedAxis;

// Single-activity shell: five pages (Device, Chat, Files, Weather, Settings)
// swap inside page_container; the bottom bar switches between them.
public class MainActivity extends AppCompatActivity {

    /**
     * Bundle key under which onSaveInstanceState stores the page index for onCreate to read back
     * after recreation.
     */
    private static final String STATE_PAGE = "page";
    private static final int PAGE_DEVICE = 0;

    /**
     * One easing curve shared by the enter and exit transitions in showPage, so both pages move
     * with the same timing shape.
     */
    private static final PathInterpolator EASE = new PathInterpolator(0.28f, 0.8f, 0.2f, 1f);

    private MaterialToolbar toolbar;
    private BottomNavigationView bottomNav;

    /**
     * Holds the server URL and the last update-check time; fetched once in onCreate and read by
     * api(), navigation and both update checks.
     */
    private ServerStore store;
    /**
     * Index 0–4 of the page in page_container; apart from the reset in onCreate, only showPage
     * assigns it.
     */
    private int page = PAGE_DEVICE;

    /**
     * Lets onResume skip a second registration and onPause unregister only what was registered.
     */
    private boolean receiverRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = ServerStore.get(this);

        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        bottomNav = findViewById(R.id.bottom_nav);

        bottomNav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // A higher index plays the forward slide: from Chat (1) to Weather (3), target >
                // page is true; from Weather back to Files (2), it is false.
                int target = indexOf(item.getItemId());
                // Also absorbs the callbacks caused by setSelectedItemId after showPage has
                // already set page, so no second transaction starts.
                if (target == page) return true;
                showPage(target, target > page);
                return true;
            }
        });

        // A saved bundle brings back the page shown before recreation, such as after rotation; a
        // first launch starts on Device.
        int initial = savedInstanceState != null
                ? savedInstanceState.getInt(STATE_PAGE, PAGE_DEVICE) : PAGE_DEVICE;
        page = -1; // force the first show; showPage returns early on a matching page
        showPage(initial, true);
        // The tab is selected after showPage, so the listener this triggers finds target == page
        // and returns at once.
        bottomNav.setSelectedItemId(itemIdOf(initial));

        checkSession();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, page);
    }

    private void checkSession() {
        // The client is built here on the calling thread, so the task uses the server URL stored
        // at the time of the check.
        final ApiClient client = api();
        Ui.run(new Ui.Task<Boolean>() {
            @Override
            public Boolean run() {
                return client.isLoggedIn();
            }
        }, new Ui.Done<Boolean>() {
            @Override
            public void onResult(Boolean ok, Exception err) {
                // Transport failures are ignored: only a confirmed missing
                // session sends the user back to the login screen.
                if (err != null) return;
                // A null result is treated like false, so the user goes to login unless the server
                // confirms a session.
                if (ok == null || !ok) toLogin();
            }
        });
    }

    private void showPage(int target, boolean forward) {
        if (target == page) return;
        // A new fragment is created on every switch, so a page does not keep its fragment instance
        // across tab changes.
        Fragment fragment = create(target);

        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // The outgoing page gets this move's exit, so both pages slide the same way. Exit runs
        // 260 ms and enter 420 ms.
        MaterialSharedAxis enter = new MaterialSharedAxis(MaterialSharedAxis.X, forward);
        enter.setDuration(420);
        enter.setInterpolator(EASE);
        MaterialSharedAxis exit = new MaterialSharedAxis(MaterialSharedAxis.X, forward);
        exit.setDuration(260);
        exit.setInterpolator(EASE);
        fragment.setEnterTransition(enter);
        // Looked up before the replace. It is null on the first show, when only the enter
        // transition plays.
        Fragment outgoing = getSupportFragmentManager().findFragmentById(R.id.page_container);
        if (outgoing != null) outgoing.setExitTransition(exit);
        tx.setReorderingAllowed(true);
        tx.replace(R.id.page_container, fragment);
        tx.commit();

        // page and the title change right after commit, which runs later, so page already names
        // the target before its fragment is attached.
        page = target;
        toolbar.setTitle(titleOf(target));
    }

    /**
     * Index order 0 Device, 1 Chat, 2 Files, 3 Weather, 4 Settings is shared by create, titleOf,
     * indexOf and itemIdOf; any other value falls back to Device, so a change to one mapping must
     * be made in all four.
     */
    private Fragment create(int target) {
        if (target == 1) return new ChatFragment();
        if (target == 2) return new FilesFragment();
        if (target == 3) return new WeatherFragment();
        if (target == 4) return new SettingsFragment();
        return new DeviceFragment();
    }

    private int titleOf(int target) {
        if (target == 1) return R.string.chat_title;
        if (target == 2) return R.string.files_title;
        if (target == 3) return R.string.weather_title;
        if (target == 4) return R.string.settings_title;
        return R.string.device_title;
    }

    /**
     * Any item id not listed maps to Device (0).
     */
    private int indexOf(int itemId) {
        if (itemId == R.id.tab_chat) return 1;
        if (itemId == R.id.tab_files) return 2;
        if (itemId == R.id.tab_weather) return 3;
        if (itemId == R.id.tab_settings) return 4;
        return PAGE_DEVICE;
    }

    private int itemIdOf(int target) {
        if (target == 1) return R.id.tab_chat;
        if (target == 2) return R.id.tab_files;
        if (target == 3) return R.id.tab_weather;
        if (target == 4) return R.id.tab_settings;
        return R.id.tab_device;
    }

    /**
     * Built from the server URL stored at the time of the call, so a URL changed in settings is
     * used by the next request.
     */
    ApiClient api() {
        return ApiClient.of(this, store.getServerUrl());
    }

    // Snackbar host for the shell pages.
    View snackAnchor() {
        // The shared page container is returned, so messages belong to the shell rather than to
        // one page's view.
        return findViewById(R.id.page_container);
    }

    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms must pass between automatic checks.
     */
    private static final long UPDATE_CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000; // 6 hours

    void openNavigation() {
        final ApiClient client = api();
        Ui.run(new Ui.Task<String>() {
            @Override
            public String run() throws Exception { return client.nativeNavToken(); }
        }, new Ui.Done<String>() {
            @Override
            public void onResult(String token, Exception err) {
                // A null or empty token is handled like an error; only a real exception is
                // described through ApiClient.describe, otherwise a fixed message is shown.
                if (err != null || token == null || token.isEmpty()) {
                    String msg = err != null ? ApiClient.describe(err)
                            : "服务端没有返回导航令牌。";
                    Ui.error(snackAnchor(), msg, null);
                    return;
                }
                Intent intent = new Intent(MainActivity.this, NavActivity.class);
                // NavActivity receives the server URL and the token as extras under "server_url"
                // and "nav_token".
                intent.putExtra("server_url", store.getServerUrl());
                intent.putExtra("nav_token", token);
                startActivity(intent);
            }
        });
    }

    void checkForUpdatesManually() {
        // With no server URL configured, the manual check returns without showing any message.
        if (store.getServerUrl().isEmpty()) return;
        UpdateManager.check(this, store.getServerUrl(), new UpdateManager.CheckCallback() {
            @Override public void onUpdateAvailable(UpdateManager.UpdateInfo info) {
                showUpdateDialog(info);
            }
            @Override public void onUpToDate() {
                Ui.hint(snackAnchor(), getString(R.string.update_latest));
            }
            @Override public void onNoRelease() {
                Ui.hint(snackAnchor(), getString(R.string.update_no_release));
            }
            @Override public void onError(String message) {
                Ui.error(snackAnchor(), getString(R.string.update_failed, message), null);
            }
        });
    }

    // Without a saved weather place, look up the current city in the background
    // if location permission is already granted; a place already saved is left
    // untouched.
    private void seedDefaultPlace() {
        if (PlaceStore.has(this)) return;
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        final Context app = getApplicationContext();
        CityLocator.start(app, new CityLocator.Callback() {
            @Override public void onLocated(String city, double lon, double lat) {
                // The place is saved with the application context, which outlives this activity.
                PlaceStore.save(app, city, lon, lat);
            }
            // Failures are dropped; because PlaceStore.has stays false, seeding is tried again on
            // the next onResume.
            @Override public void onFailed(int kind, String detail) { }
        });
    }

    private void maybeCheckUpdate() {
        long last = store.getLastUpdateCheckAt();
        // Example: a check two hours ago gives 7,200,000 ms elapsed, less than 21,600,000, so
        // nothing happens.
        if (System.currentTimeMillis() - last < UPDATE_CHECK_INTERVAL_MS) return;
        // Marked before the result arrives, so a failed or silent check also waits the full
        // interval, and quick repeated resumes do not start parallel checks.
        store.markUpdateChecked();
        UpdateManager.check(this, store.getServerUrl(), new UpdateManager.CheckCallback() {
            @Override public void onUpdateAvailable(UpdateManager.UpdateInfo info) {
                showUpdateDialog(info);
            }
            @Override public void onError(String message) {
                // Silent: startup checks should not bother the user with network errors.
            }
            @Override public void onNoRelease() { }
            @Override public void onUpToDate() { }
        });
    }

    private void showUpdateDialog(final UpdateManager.UpdateInfo info) {
        StringBuilder message = new StringBuilder();
        String changelog = info.changelogText();
        // The message is the changelog or a placeholder, followed by the size and the mandatory
        // note, each after a blank line and only when present.
        message.append(changelog.isEmpty() ? getString(R.string.update_no_changelog) : changelog);
        String size = info.sizeText();
        if (!size.isEmpty()) {
            message.append("\n\n").append(getString(R.string.update_size, size));
        }
        if (info.mandatory) {
            message.append("\n\n").append(getString(R.string.update_mandatory));
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.update_title, info.versionName))
                .setMessage(message.toString())
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        startDownload(info);
                    }
                });
        // Mandatory updates get only the positive button, and neither back nor a tap outside
        // closes them.
        if (!info.mandatory) {
            // A null listener lets the button just dismiss the dialog.
            builder.setNegativeButton(R.string.update_later, null);
        }
        builder.setCancelable(!info.mandatory);
        builder.show();
    }

    private void startDownload(UpdateManager.UpdateInfo info) {
        try {
            // The downloading hint appears only if download returns without throwing; any
            // exception is shown through UpdateManager.describe instead.
            UpdateManager.download(this, info);
            Ui.hint(snackAnchor(), getString(R.string.update_downloading));
        } catch (Exception e) {
            Ui.error(snackAnchor(), getString(R.string.update_failed,
                    UpdateManager.describe(e)), null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // API 33 and above take an explicit export flag; older releases only have the
            // two-argument form. The completion broadcast comes from the download provider, another
            // app, so the receiver is exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(downloadReceiver, filter);
            }
            receiverRegistered = true;
        }
        // These three run on every resume, in this order: install prompt, place seeding, then the
        // throttled update check.
        promptPendingInstall();
        seedDefaultPlace();
        maybeCheckUpdate();
    }

    // The install prompt is shown at most once per activity instance.
    private boolean installPromptShown;

    private void promptPendingInstall() {
        // The flag lives in this instance, so a recreated activity can prompt again while an
        // install is still pending.
        if (installPromptShown) return;
        if (!UpdateManager.hasPendingInstall(this)) return;
        // No dialog is shown on an activity that is closing, for example right after toLogin.
        if (isFinishing()) return;
        // Set before the dialog is shown, so later resumes of this instance do not stack a second
        // prompt.
        installPromptShown = true;
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.update_install_title)
                .setMessage(R.string.update_install_message)
                .setPositiveButton(R.string.update_install, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        UpdateManager.install(MainActivity.this);
                    }
                })
                .setNegativeButton(R.string.update_install_cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Cancel clears the pending install. Dismissing the dialog by back or an
                        // outside tap leaves it pending for a later instance.
                        UpdateManager.clearPendingInstall(MainActivity.this);
                    }
                })
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Because it is unregistered here, download completions that arrive while the activity is
        // paused are not handled by this receiver.
        if (receiverRegistered) {
            unregisterReceiver(downloadReceiver);
            receiverRegistered = false;
        }
    }

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
            // -1 is returned when the extra is missing; together with any other id ≤ 0, such
            // broadcasts are skipped.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id <= 0) return;
            UpdateManager.handleDownloadComplete(MainActivity.this, id);
        }
    };

    void toLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        // finish removes this screen, so back from the login screen does not return to it.
        finish();
    }

    void openSettings() {
        // As in onCreate, the page is shown before the tab is selected, so the listener finds it
        // already current; Settings is the highest index, so the slide runs forward.
        showPage(4, true);
        bottomNav.setSelectedItemId(R.id.tab_settings);
    }

    @Override
    public void onBackPressed() {
        // From any other page back returns to Device; from Device the activity
        // leaves.
        if (page != PAGE_DEVICE) {
            // false plays the backward slide, since Device is index 0.
            showPage(PAGE_DEVICE, false);
            bottomNav.setSelectedItemId(R.id.tab_device);
            return;
        }
        super.onBackPressed();
    }
}
