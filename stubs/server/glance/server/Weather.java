/*
 * Stand-in for the app's web service, written for this project (see GlanceServer).
 * Weather part: a small table of cities whose forecast is computed from a climate base and the
 * date, so the same city on the same day always gives the same answer. No outside data is used.
 */
package glance.server;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Weather {

    private Weather() {
    }

    /** base = yearly mean temperature, amp = half the summer/winter swing. */
    record City(String name, String pinyin, double lng, double lat, double base, double amp, int humidity) {
    }

    static final List<City> CITIES = List.of(
            new City("北京", "beijing", 116.41, 39.90, 12.5, 15, 45),
            new City("上海", "shanghai", 121.47, 31.23, 16.5, 11, 72),
            new City("广州", "guangzhou", 113.26, 23.13, 22.5, 7, 77),
            new City("深圳", "shenzhen", 114.06, 22.54, 23.0, 6, 76),
            new City("杭州", "hangzhou", 120.16, 30.27, 17.0, 11.5, 72),
            new City("成都", "chengdu", 104.07, 30.57, 16.5, 10, 80),
            new City("西安", "xian", 108.94, 34.34, 14.0, 13, 58),
            new City("哈尔滨", "harbin", 126.53, 45.80, 4.5, 21, 62));

    /** Same digit pattern as the app's isCoordinate: "lng,lat". */
    static final Pattern COORDS = Pattern.compile("^(-?\\d{1,3}(?:\\.\\d+)?)\\s*,\\s*(-?\\d{1,3}(?:\\.\\d+)?)$");

    private static final String[] DIRS = {"北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风"};
    private static final String[] LABELS = {"今天", "明天", "后天"};

    /** A city by Chinese name (with or without 市) or pinyin; null when unknown. */
    static City find(String name) {
        String n = name.trim();
        if (n.endsWith("市")) {
            n = n.substring(0, n.length() - 1);
        }
        String latin = n.toLowerCase(Locale.ROOT).replace("'", "").replace(" ", "");
        for (City c : CITIES) {
            if (c.name.equals(n) || c.pinyin.equals(latin)) {
                return c;
            }
        }
        return null;
    }

    /** The nearest table city to "lng,lat", or null when the text is not a coordinate pair. */
    static City nearest(String coords) {
        Matcher m = COORDS.matcher(coords.trim());
        if (!m.matches()) {
            return null;
        }
        double lng = Double.parseDouble(m.group(1));
        double lat = Double.parseDouble(m.group(2));
        City best = null;
        double bestDist = Double.MAX_VALUE;
        for (City c : CITIES) {
            double dx = (c.lng - lng) * Math.cos(Math.toRadians(lat));
            double dy = c.lat - lat;
            double d = dx * dx + dy * dy;
            if (d < bestDist) {
                bestDist = d;
                best = c;
            }
        }
        return best;
    }

    /** One computed day. */
    private record Day(String label, int high, int low, int mean, String text, int precip,
                       String wind, int windLevel, String uv) {
        boolean wet() {
            return text.contains("雨") || text.contains("雪");
        }
    }

    private static int mix(long x) {
        x ^= x >>> 33;
        x *= 0xff51afd7ed558ccdL;
        x ^= x >>> 33;
        x *= 0xc4ceb9fe1a85ec53L;
        x ^= x >>> 33;
        return (int) x;
    }

    private static Day day(City c, LocalDate date, String label) {
        // Coldest around 20 January, warmest half a year later.
        double seasonal = c.base - c.amp * Math.cos(2 * Math.PI * (date.getDayOfYear() - 20) / 365.0);
        int h = mix(c.name.hashCode() * 1_000_003L + date.toEpochDay());
        int mean = (int) Math.round(seasonal + (Math.floorMod(h, 41) - 20) / 10.0);
        int precip = Math.floorMod(h >>> 8, 70) + (c.humidity - 50) / 2;
        precip = Math.max(0, Math.min(95, precip / 5 * 5));
        String text;
        if (precip >= 65) {
            text = mean <= 1 ? "小雪" : precip >= 80 ? "中雨" : "小雨";
        } else if (precip >= 45) {
            text = "阴";
        } else if (precip >= 25) {
            text = "多云";
        } else {
            text = "晴";
        }
        int spread = (text.equals("晴") ? 5 : 3) + Math.floorMod(h >>> 16, 3);
        int windLevel = 1 + Math.floorMod(h >>> 20, 5);
        String uv = text.equals("晴") ? (mean >= 22 ? "强" : "中等") : text.equals("多云") && mean >= 25 ? "中等" : "弱";
        return new Day(label, mean + spread, mean - spread, mean, text, precip,
                DIRS[Math.floorMod(h >>> 24, 8)], windLevel, uv);
    }

    private static String outfit(int t) {
        if (t >= 28) return "短袖、短裤或薄裙";
        if (t >= 23) return "短袖或薄衬衫";
        if (t >= 18) return "长袖衬衫加一件薄外套";
        if (t >= 12) return "卫衣或夹克";
        if (t >= 6) return "毛衣加风衣或呢大衣";
        if (t >= 0) return "棉服或羽绒服";
        return "厚羽绒服，戴帽子和手套";
    }

    private static JSONObject tip(String title, String body) throws JSONException {
        return new JSONObject().put("title", title).put("body", body);
    }

    /**
     * The weather object the app renders. {@code shownName} is what "city" echoes: the table name,
     * or the coordinate string the app sent.
     */
    static JSONObject compute(City c, String shownName, LocalDate today, String updatedAt) throws JSONException {
        Day[] days = new Day[LABELS.length];
        for (int i = 0; i < days.length; i++) {
            days[i] = day(c, today.plusDays(i), LABELS[i]);
        }
        Day d = days[0];
        int humidity = Math.max(15, Math.min(98, c.humidity + (d.precip - 40) / 3));
        int feels = d.mean <= 10 ? d.mean - d.windLevel / 2
                : d.mean >= 26 && humidity >= 70 ? d.mean + 2 : d.mean;
        String wind = d.wind + " " + d.windLevel + "级";
        String advice = "建议穿" + outfit(d.mean) + "。" + (d.wet() ? "出门记得带伞。" : "");

        JSONObject now = new JSONObject()
                .put("temp", String.valueOf(d.mean))
                .put("temp_text", d.mean + "°")
                .put("text", d.text)
                .put("summary", d.text + "，" + d.low + "° ~ " + d.high + "°，降水概率 " + d.precip + "%。")
                .put("feels_text", feels + "°")
                .put("humidity", humidity)
                .put("wind", wind);

        JSONArray dayList = new JSONArray();
        for (Day x : days) {
            dayList.put(new JSONObject()
                    .put("label", x.label)
                    .put("text", x.text)
                    .put("high", x.high)
                    .put("low", x.low)
                    .put("range", x.low + "° ~ " + x.high + "°")
                    .put("wind", x.wind + " " + x.windLevel + "级")
                    .put("precip_text", x.precip + "%")
                    .put("uv_text", x.uv));
        }

        JSONArray travel = new JSONArray();
        if (d.wet()) {
            travel.put(tip("带伞出门", "今天" + d.text + "，降水概率 " + d.precip + "%，路面湿滑，开车和骑行都要慢一点。"));
        }
        if (d.high >= 30) {
            travel.put(tip("注意防暑", "最高 " + d.high + "°，避开正午外出，多喝水。"));
        }
        if (d.low <= 0) {
            travel.put(tip("防寒防滑", "最低 " + d.low + "°，早晚路面可能结冰，出行注意防滑。"));
        }
        if (d.uv.equals("强")) {
            travel.put(tip("做好防晒", "紫外线强，户外记得涂防晒、戴墨镜。"));
        }
        if (d.windLevel >= 4) {
            travel.put(tip("风力较大", wind + "，远离广告牌和临时搭建物。"));
        }
        if (travel.length() == 0) {
            travel.put(tip("适宜出行", "天气平稳，适合户外活动和短途出行。"));
        }
        if (days[1].wet() && !d.wet()) {
            travel.put(tip("明天有" + days[1].text, "明天降水概率 " + days[1].precip + "%，安排行程时留意。"));
        }

        JSONArray dressTips = new JSONArray();
        if (d.high - d.low >= 8) {
            dressTips.put(tip("早晚温差大", "温差 " + (d.high - d.low) + "°，带一件能随手穿脱的外套。"));
        }
        if (d.wet()) {
            dressTips.put(tip("防水", "穿防滑、防水的鞋子。"));
        }
        if (d.uv.equals("强")) {
            dressTips.put(tip("遮阳", "戴遮阳帽，选浅色透气的衣服。"));
        }
        if (feels < d.mean) {
            dressTips.put(tip("体感偏冷", "有风，体感约 " + feels + "°，比实际更冷，注意保暖。"));
        }
        JSONArray dressDays = new JSONArray();
        for (int i = 1; i < days.length; i++) {
            dressDays.put(new JSONObject().put("label", days[i].label).put("outfit", outfit(days[i].mean)));
        }
        JSONObject dress = new JSONObject()
                .put("outfit", outfit(d.mean))
                .put("tips", dressTips)
                .put("days", dressDays);

        return new JSONObject()
                .put("status", "ready")
                .put("has_city", true)
                .put("city", shownName)
                .put("lng", c.lng)
                .put("lat", c.lat)
                .put("updated_at", updatedAt)
                .put("now", now)
                .put("advice", advice)
                .put("days", dayList)
                .put("travel", travel)
                .put("dress", dress);
    }
}
