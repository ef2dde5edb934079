/*
 * Keeps the server name, the last save time and the last update-check time in a private
 * SharedPreferences file. The URL getter ignores the stored value and returns the fixed cloud
 * address, so the URL written by saveServer is never read back here. All writes use apply.
 */
package com.selrofen.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 服务器信息与更新检查时间的本地存储（SharedPreferences）。
 */
public final class ServerStore {

    private static final String PREFS = "glance_client";  // 存储文件名称
    private static final String KEY_URL = "server_url";   // 服务器地址的键名
    private static final String KEY_NAME = "server_name";  // 服务器名称的键名
    private static final String KEY_CONNECTED_AT = "last_connected_at";
    private static final String KEY_LAST_UPDATE_CHECK = "last_update_check_at";

    private final SharedPreferences prefs;

    private ServerStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static ServerStore get(Context context) {
        // getApplicationContext 避免泄漏 Activity
        return new ServerStore(context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    /**
     * 服务器地址：直接返回云端服务器地址，不读取已保存的地址。
     */
    public String getServerUrl() {
        return ServerAddress.CLOUD_SERVER;
    }

    public String getServerName() {
        return prefs.getString(KEY_NAME, "");
    }

    /** 最后一次保存服务器的毫秒时间戳 */
    public long getLastConnectedAt() {
        return prefs.getLong(KEY_CONNECTED_AT, 0L);
    }

    /** 保存服务器地址和名称，并记录当前时间 */
    public void saveServer(String url, String name) {
        prefs.edit()
                .putString(KEY_URL, url)
                .putString(KEY_NAME, name != null ? name : "")
                .putLong(KEY_CONNECTED_AT, System.currentTimeMillis())
                .apply();
    }

    public void clearServer() {
        // The connection timestamp is kept, so getLastConnectedAt still returns the time of the
        // last save after a clear.
        prefs.edit().remove(KEY_URL).remove(KEY_NAME).apply();
    }

    // —— 更新检查时间 ——

    /** 上次检查版本更新的时间戳（毫秒），0 表示从未检查 */
    public long getLastUpdateCheckAt() {
        return prefs.getLong(KEY_LAST_UPDATE_CHECK, 0L);
    }

    /** 标记「刚才检查过一次」 */
    public void markUpdateChecked() {
        // apply updates the in-memory values at once and writes to disk in the background.
        prefs.edit().putLong(KEY_LAST_UPDATE_CHECK, System.currentTimeMillis()).apply();
    }
}
