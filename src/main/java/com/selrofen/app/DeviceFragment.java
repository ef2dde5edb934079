/*
 * Manages device pairing and the list of paired devices. Tapping the pair button asks the backend
 * for a pairing code and shows it inline. It then builds a QR payload from the stored API key and
 * profile config, and shows the code and decoded QR image in a bottom sheet. While the fragment is
 * resumed, a main-looper handler reruns loadDevices(false) every POLL_MS, and the list is rebuilt
 * only when its signature differs from lastDevicesSig. Forced loads after view creation, sheet
 * dismissal and revocation always rebuild. The working and devicesLoading flags allow one pairing
 * request and one list fetch at a time.
 */
package com.selrofen.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备管理：生成配对码（附带 QR）、已配对设备列表、撤销设备。
 *
 * <p>页面可见时按固定间隔轮询设备列表，列表内容有变化才重建。</p>
 */
public class DeviceFragment extends Fragment {

  /** 设备列表轮询间隔。 */
  private static final long POLL_MS = 4_000;

  /**
   * View references bound in onViewCreated; they stay null until then.
   */
  private TextView code;
  private TextView codeTtl;
  private LinearLayout list;
  private TextView empty;
  private TextView listTitle;
  private MaterialButton pairAction;

  /**
   * Set while a pairing-code request is outstanding so repeated taps, from the page or the sheet's
   * renew button, start only one request.
   */
  private boolean working;

  private final Handler poller = new Handler(Looper.getMainLooper());
  /**
   * 设备列表最近一次签名。
   * 例：`"12:panel-A:2026-07-01 12:00:00:false;"`。
   * 用于避免每次轮询都全量重建设备列表导致抖动。
   */
  private String lastDevicesSig = "";
  /**
   * While true, every loadDevices call returns early, forced or not, so a poll tick during a fetch
   * is dropped rather than queued.
   */
  private boolean devicesLoading;
  /**
   * Reschedules itself after each run, giving a chain that lasts until removeCallbacks; it loads
   * unforced so an unchanged list is left alone.
   */
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      loadDevices(false);
      poller.postDelayed(this, POLL_MS);
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
    return inflater.inflate(R.layout.fragment_device, parent, false);
  }

  @Override
  public void onViewCreated(View v, Bundle state) {
    code = v.findViewById(R.id.device_code);
    codeTtl = v.findViewById(R.id.device_code_ttl);
    list = v.findViewById(R.id.device_list);
    empty = v.findViewById(R.id.device_list_empty);
    listTitle = v.findViewById(R.id.device_list_title);
    pairAction = v.findViewById(R.id.device_pair_action);

    pairAction.setOnClickListener(click -> newPairingCode());
    v.findViewById(R.id.device_nav).setOnClickListener(click -> main().openNavigation());

    // Forced so the first result is drawn even if its signature matches the initial empty string.
    loadDevices(true);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Removing first keeps a second resume from starting a parallel self-rescheduling chain; the
    // first tick runs immediately.
    poller.removeCallbacks(poll);
    poller.post(poll);
  }

  @Override
  public void onPause() {
    // Stops the chain while hidden, since each tick calls main() and needs an attached activity.
    poller.removeCallbacks(poll);
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    // The sheet goes with the view; its dismissal must not reload a list that is gone.
    if (pairSheet != null) {
      // Clearing the listener first keeps dismiss from triggering loadDevices(true).
      pairSheet.setOnDismissListener(null);
      pairSheet.dismiss();
    }
    super.onDestroyView();
  }

  private MainActivity main() {
    // Assumes the host is MainActivity; requireActivity throws if the fragment is detached.
    return (MainActivity) requireActivity();
  }

  /**
   * 向后端请求新的配对码，成功后展示配对码并签发 QR。
   */
  private void newPairingCode() {
    if (working) {
      return;
    }
    working = true;
    pairAction.setEnabled(false);
    ApiClient client = main().api();

    Ui.run(client::newPairingCode, (resp, e) -> {
      // Reset before the isAdded check so the flag never stays set after the fragment leaves.
      working = false;
      pairAction.setEnabled(true);
      if (!isAdded()) {
        return;
      }
      if (e != null) {
        Ui.error(main().snackAnchor(), ApiClient.describe(e), null);
        return;
      }
      showCode(resp);
      // The QR request starts only after a successful code response, and the sheet appears whether
      // or not the QR succeeds.
      loadQr(client, resp);
    });
  }

  /** 展示当前配对码与过期时间；按钮随之变成“重新生成”。 */
  private void showCode(JSONObject resp) {
    String value = resp.optString("code", "");
    // An empty code leaves the previously shown code, TTL and button text untouched.
    if (value.isEmpty()) {
      return;
    }
    code.setText(value);
    int ttl = resp.optInt("expires_in", 0);   // 服务端给出的有效秒数
    if (ttl > 0) {
      codeTtl.setVisibility(View.VISIBLE);
      // Integer minutes: 299 seconds shows 4, and anything under 60 shows 0.
      codeTtl.setText(getString(R.string.device_pair_code_ttl, ttl / 60));
    }
    // 再生一个 = 覆盖旧码，所以换成"生成新码"
    pairAction.setText(R.string.device_pair_renew);
  }

  /**
   * 签发一张机器用 QR，然后连同配对码一起以底部抽屉展示。
   */
  private void loadQr(ApiClient client, JSONObject codeResp) {
    Ui.run(
        () -> {
          String apiKey = client.apiKey();
          // With no API key the result is null, so the sheet shows the missing-QR text.
          if (TextUtils.isEmpty(apiKey)) {
            return null;
          }
          JSONObject profile = client.profile();
          JSONObject profileConfig = profile.optJSONObject("config");
          JSONObject payload = new JSONObject();
          payload.put("api_key", apiKey);
          if (profileConfig != null) {
            // Without a config object the payload carries only api_key.
            payload.put("label", profileConfig.optString("device_name", ""));
            payload.put("model", profileConfig.optString("model", ""));
            payload.put("model_custom", profileConfig.optString("model_custom", ""));
            payload.put("wifi_ssid", profileConfig.optString("wifi_ssid", ""));
          }
          JSONObject qr = client.issueQr(payload);
          // 略过 `data URL` 中逗号及其之前的前缀，只解码 base64 部分。
          String dataUrl = qr.optJSONObject("qr") != null ? qr.optJSONObject("qr").optString("png", "") : "";
          int comma = dataUrl.indexOf(',');
          // For "data:image/png;base64,AAAA" the comma is found and only "AAAA" is decoded; a
          // missing comma, or one at index 0, yields no image.
          if (comma <= 0) {
            return null;
          }
          byte[] png = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
          // decodeByteArray returns null for bytes that are not a decodable image, which also ends
          // in the missing-QR text.
          return BitmapFactory.decodeByteArray(png, 0, png.length);
        },
        (bmp, e) -> {
          // 图出不来不算错误：配对码本身已经够用了，这里只显示说明文字。
          if (!isAdded()) {
            return;
          }
          // The error argument is not inspected; any failure still opens the sheet with the code.
          showPairingSheet(codeResp, bmp);
        });
  }

  private BottomSheetDialog pairSheet;

  /**
   * 把刚生成的配对码 + QR 以底部抽屉显示出来，引导用户扫码。
   *
   * <p>抽屉关闭后刷新设备列表。</p>
   */
  private void showPairingSheet(JSONObject codeResp, Bitmap qrBmp) {
    if (!isAdded()) {
      return;
    }
    if (pairSheet != null && pairSheet.isShowing()) {
      // An older sheet's dismiss listener still runs and forces a list reload.
      pairSheet.dismiss();
    }
    BottomSheetDialog sheet = new BottomSheetDialog(requireContext());
    pairSheet = sheet;
    // Inflated with no parent because the dialog supplies the container.
    View content = LayoutInflater.from(requireContext())
        .inflate(R.layout.sheet_pairing, null, false);
    sheet.setContentView(content);

    TextView sheetCode = content.findViewById(R.id.device_code);
    TextView sheetTtl = content.findViewById(R.id.device_code_ttl);
    ImageView sheetQr = content.findViewById(R.id.device_qr);
    TextView sheetMissing = content.findViewById(R.id.device_pair_qr_missing);

    String codeValue = codeResp.optString("code", "");
    // An empty code shows a dash rather than a blank field.
    sheetCode.setText(codeValue.isEmpty() ? getString(R.string.empty_dash) : codeValue);
    int ttl = codeResp.optInt("expires_in", 0);
    if (ttl > 0) {
      sheetTtl.setVisibility(View.VISIBLE);
      sheetTtl.setText(getString(R.string.device_pair_code_ttl, ttl / 60));
    }
    if (qrBmp != null) {
      sheetQr.setImageBitmap(qrBmp);
      sheetQr.setVisibility(View.VISIBLE);
    } else {
      sheetMissing.setVisibility(View.VISIBLE);
    }
    // 两个按钮：再生一个（关掉当前抽屉并复用 newPairingCode，含 working 防抖）、关闭。
    content.findViewById(R.id.device_pair_renew).setOnClickListener(v -> {
      // Dismissing runs the dismiss listener, which reloads the list, before the new request
      // starts.
      sheet.dismiss();
      pairSheet = null;
      newPairingCode();
    });
    content.findViewById(R.id.device_pair_close).setOnClickListener(v -> {
      sheet.dismiss();
      pairSheet = null;
    });
    sheet.setOnDismissListener(d -> {
      // The identity check stops an older sheet's late dismissal from clearing the reference to a
      // newer sheet.
      if (pairSheet == sheet) {
        pairSheet = null;
      }
      // Every kind of dismissal, including back and outside taps, forces a reload so a just-paired
      // device shows up.
      loadDevices(true);
    });
    sheet.show();
    // Started after show so the views animate from their offset state on screen.
    playPairingEntrance(content);
  }

  /** 子元素依次淡入，让“配对码 + QR”一起升出来。纯视觉。 */
  private void playPairingEntrance(View content) {
    View codeV = content.findViewById(R.id.device_code);
    View ttlV = content.findViewById(R.id.device_code_ttl);
    View qrBoxV = content.findViewById(R.id.device_qr_box);
    View hintV = content.findViewById(R.id.device_pair_scan_hint);
    // Delays of 0, 40, 90 and 150 ms stagger the four views top to bottom.
    riseIn(codeV, 0);
    riseIn(ttlV, 40);
    riseIn(qrBoxV, 90);
    riseIn(hintV, 150);
  }

  private void riseIn(View v, long delayMs) {
    // Views absent from the layout are skipped.
    if (v == null) {
      return;
    }
    // Each view starts transparent and 28 px lower, then returns to its place over 320 ms after
    // its delay.
    v.setAlpha(0f);
    v.setTranslationY(28f);
    v.animate()
        .alpha(1f)
        .translationY(0f)
        .setStartDelay(delayMs)
        .setDuration(320)
        .setInterpolator(new DecelerateInterpolator(1.6f))
        .start();
  }

  private void loadDevices() {
    // Forced overload, used after a revocation.
    loadDevices(true);
  }

  /** 拉取已配对设备列表，每行渲染“名称 + 元信息 + 撤销”。 */
  private void loadDevices(boolean force) {
    if (devicesLoading) {
      return;
    }
    devicesLoading = true;
    ApiClient client = main().api();
    Ui.run(() -> client.devices().optJSONArray("devices"), (devices, e) -> {
      // Cleared before the isAdded check so a later load can run even if this result is discarded.
      devicesLoading = false;
      if (!isAdded()) {
        return;
      }
      // 非强制刷新时，仅当设备列表签名发生变化才重建，避免轮询时抖动。
      String sig = devicesSignature(devices, e);
      if (!force && sig.equals(lastDevicesSig)) {
        return;
      }
      lastDevicesSig = sig;
      // Cleared before branching so error and empty states never leave stale rows behind.
      list.removeAllViews();
      if (e != null) {
        showTitle(false);
        empty.setVisibility(View.VISIBLE);
        empty.setText(ApiClient.describe(e));
        return;
      }
      if (devices == null || devices.length() == 0) {
        showTitle(false);
        empty.setVisibility(View.VISIBLE);
        empty.setText(R.string.device_list_empty);
        return;
      }
      showTitle(true);
      empty.setVisibility(View.GONE);
      for (int i = 0; i < devices.length(); i++) {
        // Null entries are skipped inside addRow.
        addRow(devices.optJSONObject(i));
      }
    });
  }

  /** 设备列表签名（拼接所有设备的 id+name+last_seen_at+revoked）。仅在此变化时重建列表。 */
  private String devicesSignature(JSONArray devices, Exception error) {
    if (error != null) {
      // The "err:" prefix keeps an error signature distinct from any device signature.
      return "err:" + ApiClient.describe(error);
    }
    if (devices == null || devices.length() == 0) {
      return "empty";
    }
    // Platform is not included, so a platform-only change appears only on the next forced load.
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < devices.length(); i++) {
      JSONObject d = devices.optJSONObject(i);
      if (d == null) {
        continue;
      }
      sb.append(d.optInt("id", 0)).append(':')
          .append(d.optString("name", "")).append(':')
          .append(d.optString("last_seen_at", "")).append(':')
          .append(d.optBoolean("revoked", false)).append(';');
    }
    return sb.toString();
  }

  private void showTitle(boolean show) {
    // findViewById returns null when the layout lacks the id, so a missing title is tolerated.
    if (listTitle != null) {
      listTitle.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  private void addRow(JSONObject d) {
    if (d == null) {
      return;
    }
    // Inflated against the list for its layout params but not attached; addView attaches it below.
    View row = LayoutInflater.from(requireContext())
        .inflate(R.layout.item_device, list, false);
    TextView name = row.findViewById(R.id.device_name);
    TextView meta = row.findViewById(R.id.device_meta);

    String displayName = d.optString("name", "");
    name.setText(displayName.isEmpty() ? getString(R.string.device_unknown_name) : displayName);

    String platform = d.optString("platform", "");
    String lastSeen = d.optString("last_seen_at", "");
    StringBuilder sb = new StringBuilder();
    if (lastSeen.isEmpty()) {
      sb.append(getString(R.string.device_never_seen));
    } else {
      sb.append(getString(R.string.device_last_seen, Ui.shortTime(lastSeen)));
    }
    if (!platform.isEmpty()) {
      // Platform is prepended after the last-seen text, giving "platform · last-seen" or just the
      // last-seen part.
      sb.insert(0, platform + " · ");
    }
    meta.setText(sb.toString());

    // A missing id becomes 0, and that value is what revoke would send.
    final int id = d.optInt("id", 0);
    row.findViewById(R.id.device_revoke).setOnClickListener(click -> confirmRevoke(id));
    list.addView(row);
  }

  /** 撤销前先弹窗确认。 */
  private void confirmRevoke(int id) {
    new MaterialAlertDialogBuilder(requireContext())
        .setTitle(R.string.device_revoke_title)
        .setMessage(R.string.device_revoke_body)
        .setNegativeButton(R.string.action_cancel, null)
        .setPositiveButton(R.string.device_revoke, (dialog, which) -> revoke(id))
        .show();
  }

  private void revoke(int id) {
    ApiClient client = main().api();
    Ui.run(() -> {
      // The response body is ignored; only a thrown error changes the outcome.
      client.revokeDevice(id);
      return null;
    }, (ignored, e) -> {
      if (!isAdded()) {
        return;
      }
      if (e != null) {
        Ui.error(main().snackAnchor(), ApiClient.describe(e), null);
        return;
      }
      Ui.hint(main().snackAnchor(), getString(R.string.device_revoked));
      // A forced reload so the revoked device's new state is drawn regardless of the signature.
      loadDevices();
    });
  }
}
