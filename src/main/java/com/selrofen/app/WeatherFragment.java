/*
 * Shows the weather screen: on view creation it asks the backend for weather, and each response's
 * "weather" object goes through render, which fills the hero card, the daily forecast, the travel
 * tips and the outfit tips. A city can come from either of two identical input rows, from a
 * locally stored name or from a location fix. saveCity, the stored-city retry and pull-to-refresh
 * all go through reload, while a location fix goes through applyLocatedCity. busy keeps reload to
 * one request at a time, and locating keeps one location attempt at a time. autoLocateTried and
 * defaultApplied limit the automatic fix and the stored-city retry to once each per fragment
 * instance.
 */
package com.selrofen.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 天气页：展示当前天气、逐日预报、出行建议、穿衣建议；下拉刷新可强制刷新天气。
 *
 * <p>城市来源：
 * <ul>
 *   <li>用户在输入框里填写城市名并保存</li>
 *   <li>服务器没有城市时，用本地保存过的城市重读一次；仍没有则自动定位一次</li>
 * </ul>
 *
 * <p>定位权限：精确定位，复用 {@link CityLocator}；定位到的城市名传给后端，
 * 后端不认识该城市名时改用经纬度串。
 */
public class WeatherFragment extends Fragment {

    /**
     * Its spinner is stopped in reload's callback, after both a success and an error.
     */
    private SwipeRefreshLayout refresh;
    // 顶部 hero 卡
    private TextView city;
    private TextView temp;
    private TextView text;
    private TextView summary;
    private TextView metrics;
    private TextView updated;
    private TextView outfit;
    private View emptyCard;
    private View cityCard;

    // 出行、穿衣、逐日三张卡
    private View travelCard;
    private View dressCard;
    private View daysCard;
    private LinearLayout travelList;
    private LinearLayout dressList;
    private LinearLayout daysList;

    // 城市输入：两份，结构相同但 view id 不同
    private TextInputLayout cityField;
    private TextInputLayout cityField2;
    private TextInputEditText cityInput;
    private TextInputEditText cityInput2;
    private TextView locateStatus;
    private View locateButton;
    private View locateButton2;

    /**
     * Non-null only between CityLocator.start and its callback, so onDestroyView can cancel a
     * pending request.
     */
    private CityLocator locator;
    /**
     * True from locateNow until the attempt ends, including the weather request that follows a
     * fix; while true, both locate buttons are disabled and startLocate and locateNow return at
     * once.
     */
    private boolean locating;
    /**
     * Set while a reload request is outstanding; further reload calls, such as repeated
     * pull-to-refresh, are dropped until the callback clears it.
     */
    private boolean busy;
    /** 是否已尝试过一次自动定位，避免重复拉起 */
    private boolean autoLocateTried;
    /** 是否已用本地保存的城市重读过一次，避免反复触发 */
    private boolean defaultApplied;

    /**
     * Registered as a field initializer, so registration happens when the fragment is constructed,
     * as the Activity Result API requires before the fragment starts. A grant goes straight to
     * locateNow; a denial shows the error status and re-enables the locate buttons.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                // The result can arrive after the fragment is detached, when getString would
                // throw.
                if (!isAdded()) return;
                if (Boolean.TRUE.equals(granted)) {
                    locateNow();
                } else {
                    showLocateStatus(getString(R.string.weather_locate_denied), /* error */ true);
                    setLocating(false);
                }
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_weather, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        refresh = v.findViewById(R.id.weather_refresh);
        city = v.findViewById(R.id.weather_city);
        temp = v.findViewById(R.id.weather_temp);
        text = v.findViewById(R.id.weather_text);
        summary = v.findViewById(R.id.weather_summary);
        metrics = v.findViewById(R.id.weather_metrics);
        updated = v.findViewById(R.id.weather_updated);
        outfit = v.findViewById(R.id.weather_outfit);
        emptyCard = v.findViewById(R.id.weather_empty_card);
        cityCard = v.findViewById(R.id.weather_city_card);

        travelCard = v.findViewById(R.id.weather_travel_card);
        dressCard = v.findViewById(R.id.weather_dress_card);
        daysCard = v.findViewById(R.id.weather_days_card);
        travelList = v.findViewById(R.id.weather_travel_list);
        dressList = v.findViewById(R.id.weather_dress_list);
        daysList = v.findViewById(R.id.weather_days_list);

        cityField = v.findViewById(R.id.weather_city_field);
        cityField2 = v.findViewById(R.id.weather_city_field2);
        cityInput = v.findViewById(R.id.weather_city_input);
        cityInput2 = v.findViewById(R.id.weather_city_input2);
        locateStatus = v.findViewById(R.id.weather_locate_status);
        locateButton = v.findViewById(R.id.weather_locate);
        locateButton2 = v.findViewById(R.id.weather_locate2);

        refresh.setColorSchemeResources(R.color.accent);
        // 下拉刷新：{@code reload(null, true)} 强制刷新一次天气
        refresh.setOnRefreshListener(() -> reload(null, /* force */ true));
        v.findViewById(R.id.weather_city_save).setOnClickListener(
                btn -> saveCity(text(cityInput)));
        v.findViewById(R.id.weather_city_save2).setOnClickListener(
                btn -> saveCity(text(cityInput2)));
        // Both locate buttons share one listener, so either one starts the same flow.
        View.OnClickListener onLocate = btn -> startLocate();
        locateButton.setOnClickListener(onLocate);
        locateButton2.setOnClickListener(onLocate);
        // 进页拉一次天气，不强制刷新（force=false）
        reload(null, false);
    }

    /** 取输入框文本并去掉首尾空白；没有文本时返回空串。 */
    private static String text(TextInputEditText input) {
        // getText can return null, which counts as empty; trimming means input of only spaces also
        // counts as empty in saveCity.
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    /**
     * 是否像经纬度串（GPS 回退值），用于避免被当作真实城市名展示。
     */
    private static boolean isCoordinate(String name) {
        // Matches two numbers, each with one to three integer digits and optional decimals, joined
        // by a comma with optional spaces. For example "116.40740,39.90420" and "-73.9, 40.7"
        // match, but a city name or a single number does not. The "%.5f,%.5f" string built in
        // applyLocatedCity has this shape.
        return name != null && name.matches("^-?\\d{1,3}(\\.\\d+)?\\s*,\\s*-?\\d{1,3}(\\.\\d+)?$");
    }

    @Override
    public void onDestroyView() {
        // Resetting the flag keeps startLocate from being blocked once the view is recreated.
        if (locator != null) {
            locator.cancel();
            locator = null;
            // A cancelled locator never calls back, so the flag is cleared here.
            locating = false;
        }
        super.onDestroyView();
    }

    private MainActivity main() {
        // The fragment needs a MainActivity host for its ApiClient and snackbar anchor;
        // requireActivity throws IllegalStateException if the fragment is not attached.
        return (MainActivity) requireActivity();
    }

    /**
     * 拉一次天气。
     *
     * @param place 城市名，可为 null。非空或强制刷新时传给 {@code refreshWeather}。
     * @param force true=调用 {@code refreshWeather}（下拉刷新/重试场景）；
     *              false=城市名为空时调用普通 {@code weather()}
     */
    private void reload(String place, boolean force) {
        // Routing, traced: (null, false) calls weather(); (null, true) calls refreshWeather(null);
        // any non-empty place calls refreshWeather(place) whatever force is. That is how saveCity
        // and the stored-city retry get a refresh even though they pass false.
        if (busy) return;
        busy = true;
        ApiClient api = main().api();
        Ui.run(new Ui.Task<JSONObject>() {
            @Override
            public JSONObject run() throws Exception {
                // 有 place / 强制刷新才走 refresh，否则走普通「拉天气」
                if (TextUtils.isEmpty(place) && !force) return api.weather();
                return api.refreshWeather(place);
            }
        }, new Ui.Done<JSONObject>() {
            @Override
            public void onResult(JSONObject result, Exception e) {
                // Cleared before the isAdded check, so a result that arrives after detach does not
                // block later reloads. It is also cleared before render, so the stored-city reload
                // that render may start is not dropped.
                busy = false;
                if (!isAdded()) return;
                refresh.setRefreshing(false);
                if (e != null) {
                    String tail = ApiClient.describe(e);
                    // The retry action forces a refresh without a place, the same as
                    // pull-to-refresh.
                    Ui.error(main().snackAnchor(), tail, v -> reload(null, true));
                    return;
                }
                // An optional server notice is shown as a hint before rendering; a missing
                // "weather" object makes render return without changing the screen.
                String notice = result.optString("notice", "");
                if (!notice.isEmpty()) Ui.hint(main().snackAnchor(), notice);
                render(result.optJSONObject("weather"));
            }
        });
    }

    private void saveCity(String place) {
        // place arrives already trimmed. An empty name marks both fields with the hint as an
        // error, and nothing is saved or reloaded.
        if (place.isEmpty()) {
            cityField.setError(getString(R.string.weather_city_hint));
            cityField2.setError(getString(R.string.weather_city_hint));
            return;
        }
        cityField.setError(null);
        cityField2.setError(null);
        // Stored first, so render's fallback can retry with this name later if the server reports
        // no city.
        PlaceStore.saveName(requireContext(), place);
        reload(place, /* force */ false);
    }

    /**
     * Once w is non-null, the city line and the empty-card and city-card visibility are set first.
     * The forecast sections are filled only when status is "ready".
     */
    private void render(JSONObject w) {
        if (w == null) return;
        boolean ready = "ready".equals(w.optString("status", ""));
        boolean hasCity = w.optBoolean("has_city", false);
        String cityName = w.optString("city", "");
        // 城市字段是经纬度串时不直接展示，改用「GPS 定位」提示
        boolean looksLikeCoords = isCoordinate(cityName);
        String cityDisplay = looksLikeCoords
                ? getString(R.string.weather_located_by_gps) : cityName;

        // 已有城市且输入框为空时，把城市名填进输入框，方便事后微调
        if (hasCity && !looksLikeCoords
                && (cityInput2.getText() == null || cityInput2.getText().length() == 0)) {
            // Only the second input is filled, and only while it is empty, so text the user is
            // typing is kept; a coordinate string is never copied in.
            cityInput2.setText(cityName);
        }

        city.setText(cityDisplay.isEmpty() ? getString(R.string.weather_empty) : cityDisplay);
        emptyCard.setVisibility(hasCity ? View.GONE : View.VISIBLE);
        cityCard.setVisibility(hasCity ? View.VISIBLE : View.GONE);

        // 服务器没有城市、本地保存过城市名时，按本地城市重读一次
        if (!hasCity && !defaultApplied && PlaceStore.has(requireContext())) {
            String localCity = PlaceStore.city(requireContext());
            if (!localCity.isEmpty()) {
                defaultApplied = true;
                reload(localCity, /* force */ false);
                return;
            }
        }

        // 用户未设城市时，首次自动定位一次。已设城市则不打扰。
        maybeAutoLocate(hasCity);

        // Without a ready forecast, the temperature shows a dash, the hero texts are cleared and
        // the three cards are hidden; the city and empty cards set above stay as they are.
        if (!ready) {
            temp.setText(R.string.empty_dash);
            text.setText("");
            summary.setText("");
            metrics.setText("");
            updated.setText("");
            travelCard.setVisibility(View.GONE);
            dressCard.setVisibility(View.GONE);
            daysCard.setVisibility(View.GONE);
            return;
        }

        JSONObject now = w.optJSONObject("now");
        if (now != null) {
            String tempText = now.optString("temp_text", "");
            // Prefers the preformatted temp_text, then the raw temp, then a dash.
            temp.setText(tempText.isEmpty() ? now.optString("temp", "—") : tempText);
            text.setText(now.optString("text", ""));
            // Falls back to the top-level advice when now has no summary.
            summary.setText(now.optString("summary", w.optString("advice", "")));

            // Parts are joined with " · " only between parts that are present. For example, feels
            // "12°", humidity 65 and wind "北风 3级" give "体感 12° · 湿度 65% · 北风 3级". A humidity of 0
            // or none is left out, and an empty line hides the view.
            StringBuilder meta = new StringBuilder();
            String feels = now.optString("feels_text", "");
            if (!feels.isEmpty()) meta.append("体感 ").append(feels);
            int humidity = now.optInt("humidity", 0);
            if (humidity > 0) {
                if (meta.length() > 0) meta.append(" · ");
                meta.append("湿度 ").append(humidity).append("%");
            }
            String wind = now.optString("wind", "");
            if (!wind.isEmpty()) {
                if (meta.length() > 0) meta.append(" · ");
                meta.append(wind);
            }
            metrics.setText(meta.toString());
            metrics.setVisibility(meta.length() == 0 ? View.GONE : View.VISIBLE);

            String time = Ui.shortTime(w.optString("updated_at", ""));
            // An empty formatted time leaves the line blank instead of filling the label with
            // nothing.
            updated.setText(time.isEmpty() ? "" : getString(R.string.weather_updated, time));
        }

        // 逐日预报：每天一行，显示日期、天气、温度范围及风力/降水/紫外线
        JSONArray days = w.optJSONArray("days");
        // Rows are removed on every render so repeated renders do not stack duplicates; array
        // entries that are not objects are skipped.
        daysList.removeAllViews();
        if (days != null && days.length() > 0) {
            daysCard.setVisibility(View.VISIBLE);
            for (int i = 0; i < days.length(); i++) {
                JSONObject d = days.optJSONObject(i);
                if (d == null) continue;
                View row = LayoutInflater.from(requireContext())
                        .inflate(R.layout.item_weather_day, daysList, false);
                ((TextView) row.findViewById(R.id.day_label)).setText(d.optString("label", ""));
                ((TextView) row.findViewById(R.id.day_text)).setText(d.optString("text", ""));
                ((TextView) row.findViewById(R.id.day_range)).setText(d.optString("range", ""));
                // Same joining rule as the hero metrics: wind, then precipitation, then UV, each
                // formatted through its string resource; the meta line is hidden when all three
                // are empty.
                StringBuilder dayMeta = new StringBuilder();
                String windPart = d.optString("wind", "");
                if (!windPart.isEmpty()) dayMeta.append(windPart);
                String precip = d.optString("precip_text", "");
                if (!precip.isEmpty()) {
                    if (dayMeta.length() > 0) dayMeta.append(" · ");
                    dayMeta.append(getString(R.string.weather_precip, precip));
                }
                String uv = d.optString("uv_text", "");
                if (!uv.isEmpty()) {
                    if (dayMeta.length() > 0) dayMeta.append(" · ");
                    dayMeta.append(getString(R.string.weather_uv, uv));
                }
                TextView meta = row.findViewById(R.id.day_meta);
                meta.setText(dayMeta.toString());
                meta.setVisibility(dayMeta.length() == 0 ? View.GONE : View.VISIBLE);
                daysList.addView(row);
            }
        } else {
            daysCard.setVisibility(View.GONE);
        }

        // 出行建议：数组，每条 { title, body }
        JSONArray travel = w.optJSONArray("travel");
        // Each item becomes a row through addTip, which also drops items whose title and body are
        // both empty.
        travelList.removeAllViews();
        if (travel != null && travel.length() > 0) {
            travelCard.setVisibility(View.VISIBLE);
            for (int i = 0; i < travel.length(); i++) {
                JSONObject a = travel.optJSONObject(i);
                if (a == null) continue;
                addTip(travelList, a.optString("title", ""), a.optString("body", ""));
            }
        } else {
            travelCard.setVisibility(View.GONE);
        }

        // 穿衣建议：outfit 总述，附 tips 和逐日 days，统一展示。
        JSONObject dress = w.optJSONObject("dress");
        dressList.removeAllViews();
        // The card depends only on a non-empty outfit. General tips come first, then per-day
        // entries, with the label as title and the outfit as body, all in one list.
        if (dress != null && !dress.optString("outfit", "").isEmpty()) {
            dressCard.setVisibility(View.VISIBLE);
            outfit.setText(dress.optString("outfit", ""));
            JSONArray dressTips = dress.optJSONArray("tips");
            if (dressTips != null) {
                for (int i = 0; i < dressTips.length(); i++) {
                    JSONObject t = dressTips.optJSONObject(i);
                    if (t == null) continue;
                    addTip(dressList, t.optString("title", ""), t.optString("body", ""));
                }
            }
            JSONArray dayDress = dress.optJSONArray("days");
            if (dayDress != null) {
                for (int i = 0; i < dayDress.length(); i++) {
                    JSONObject part = dayDress.optJSONObject(i);
                    if (part == null) continue;
                    addTip(dressList, part.optString("label", ""), part.optString("outfit", ""));
                }
            }
        } else {
            dressCard.setVisibility(View.GONE);
        }
    }

    /**
     * 用户没有城市时，trigger 一次自动定位；用户已有城市，什么都不做。
     */
    private void maybeAutoLocate(boolean hasCity) {
        // isAdded is checked because startLocate needs a context. autoLocateTried is set before
        // starting, so later renders do not retry after a denied permission or a failed fix.
        if (hasCity || autoLocateTried || !isAdded()) return;
        autoLocateTried = true;
        startLocate();
    }

    /** 发起一次定位：权限检查 → 调 {@link #locateNow()}。 */
    private void startLocate() {
        // The permission is checked every time. Without it, the request goes through
        // permissionLauncher, whose grant callback calls locateNow, so locating is not set on that
        // path.
        if (locating) return;
        if (requireContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            return;
        }
        locateNow();
    }

    private void locateNow() {
        // Checked again because the permission callback reaches here directly.
        if (!isAdded() || locating) return;
        // Set before starting; it is cleared on failure below or in applyLocatedCity's callback
        // after success, so the buttons stay disabled through the weather request that follows a
        // fix.
        setLocating(true);
        showLocateStatus(getString(R.string.weather_locating), /* error */ false);
        locator = CityLocator.start(requireContext(), new CityLocator.Callback() {
            @Override
            public void onLocated(String cityName, double lng, double lat) {
                // The locator is finished either way, so the reference is dropped before the
                // attach check; onDestroyView then has nothing to cancel.
                locator = null;
                if (!isAdded()) return;
                applyLocatedCity(cityName, lng, lat);
            }

            @Override
            public void onFailed(int kind, String detail) {
                locator = null;
                if (!isAdded()) return;
                setLocating(false);
                int failureRes;
                // Permission, auth and network failures get their own messages; any other kind,
                // including unknown values, shows the generic failure.
                switch (kind) {
                    case CityLocator.FAIL_PERMISSION:
                        failureRes = R.string.weather_locate_denied;
                        break;
                    case CityLocator.FAIL_AUTH:
                        failureRes = R.string.weather_locate_auth;
                        break;
                    case CityLocator.FAIL_NETWORK:
                        failureRes = R.string.weather_locate_network;
                        break;
                    default:
                        failureRes = R.string.weather_locate_failed;
                        break;
                }
                showLocateStatus(getString(failureRes), /* error */ true);
            }
        });
    }

    private void applyLocatedCity(String cityName, double lng, double lat) {
        // 先用城市名调 refreshWeather；城市名为空或后端返回 unknown_city 时，
        // 改用 "lng,lat" 经纬度串再调一次。其他错误直接抛出，提示定位失败。
        ApiClient api = main().api();
        Ui.run(new Ui.Task<JSONObject>() {
            @Override
            public JSONObject run() throws Exception {
                // Trace: a name the backend accepts returns at once. An empty name, or an
                // ApiException with code unknown_city, falls through to the coordinate string. Any
                // other exception leaves the task and reaches the callback as e.
                if (!TextUtils.isEmpty(cityName)) {
                    try {
                        return api.refreshWeather(cityName);
                    } catch (ApiClient.ApiException e) {
                        if (!"unknown_city".equals(e.code)) throw e;
                    }
                }
                // Locale.US keeps a dot as the decimal separator. For example, lng 116.4074 and
                // lat 39.9042 become "116.40740,39.90420", which isCoordinate recognises, so
                // render shows the GPS label.
                String coords = String.format(Locale.US, "%.5f,%.5f", lng, lat);
                return api.refreshWeather(coords);
            }
        }, (resp, e) -> {
            // Released before the attach check, so a late result still clears the flag.
            setLocating(false);
            if (!isAdded()) return;
            if (e != null) {
                showLocateStatus(getString(R.string.weather_locate_failed), /* error */ true);
                return;
            }
            locateStatus.setVisibility(View.GONE);
            JSONObject w = resp.optJSONObject("weather");
            if (w != null) {
                // Stored only when the response has a weather object; the name comes from the
                // server's answer, not from the locator, and is kept with the fix's coordinates.
                PlaceStore.save(requireContext(), w.optString("city", ""), lng, lat);
            }
            render(w);
        });
    }

    private void setLocating(boolean on) {
        // The flag and both buttons always change together here.
        locating = on;
        locateButton.setEnabled(!on);
        locateButton2.setEnabled(!on);
    }

    private void showLocateStatus(String status, boolean error) {
        // locateStatus stays null until onViewCreated has run.
        if (locateStatus == null) return;
        locateStatus.setVisibility(View.VISIBLE);
        locateStatus.setText(status);
        // Errors use the danger colour and progress messages the muted one; the theme-aware
        // getColor overload needs API 23.
        locateStatus.setTextColor(getResources().getColor(
                error ? R.color.danger : R.color.muted, requireContext().getTheme()));
    }

    /** 把 title + body 渲染成一张 item_tip 条目并塞进 container。空 title 只留 body，反之亦然。 */
    private void addTip(LinearLayout container, String title, String body) {
        // A tip with neither part adds nothing, so callers can pass raw JSON fields unchecked.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) return;
        View row = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_tip, container, false);
        TextView t = row.findViewById(R.id.tip_title);
        TextView b = row.findViewById(R.id.tip_body);
        t.setText(title);
        t.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        b.setText(body);
        b.setVisibility(TextUtils.isEmpty(body) ? View.GONE : View.VISIBLE);
        container.addView(row);
    }
}
