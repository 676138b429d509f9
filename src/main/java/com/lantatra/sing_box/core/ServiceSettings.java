/*
 * Stores the service's settings in the private "sing_box_service" SharedPreferences file. Each
 * value has a getter that returns a fixed default when the key is unset and a setter that writes
 * through apply(); setWasRunning is the one setter that commits instead. Notification options are
 * written as nine keys in one editor and read back as one NotificationOptions, with defaults
 * filled in for four of its strings. Every call opens its own editor, and instances over the same
 * file name share one SharedPreferences object within the process, so they see each other's
 * writes.
 */
package com.lantatra.sing_box.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persisted platform settings.
 * <br><br>
 * They live in a private `SharedPreferences` file, so they survive process death.
 */
public final class ServiceSettings {

    public static final class Companion {
        private Companion() {
        }
    }

    public static final Companion Companion = new Companion();

    /**
     * Returned by getLogMaxLines while the key is unset; LibboxRuntime passes the result into
     * SetupOptions.
     */
    public static final int DEFAULT_LOG_MAX_LINES = 3000;

    private static final String KEY_DEBUG = "debug";
    private static final String KEY_LOG_MAX_LINES = "logMaxLines";
    private static final String KEY_RECOVER_NETWORK = "recoverOnNetworkChange";
    private static final String KEY_START_ON_BOOT = "startOnBoot";
    private static final String KEY_DISABLE_MEMORY_LIMIT = "disableMemoryLimit";
    private static final String KEY_QS_TILE = "quickSettingsTile";
    private static final String KEY_TILE_LABEL = "tileLabel";
    private static final String KEY_WAS_RUNNING = "wasRunning";
    /**
     * The notification.* keys are written only together by setNotificationOptions.
     */
    private static final String KEY_N_CHANNEL_ID = "notification.channelId";
    private static final String KEY_N_CHANNEL_NAME = "notification.channelName";
    private static final String KEY_N_TITLE = "notification.title";
    private static final String KEY_N_CONTENT = "notification.content";
    private static final String KEY_N_ICON = "notification.icon";
    private static final String KEY_N_SHOW_TRAFFIC = "notification.showTraffic";
    private static final String KEY_N_SHOW_STOP = "notification.showStopAction";
    private static final String KEY_N_STOP_TITLE = "notification.stopActionTitle";
    private static final String KEY_N_SESSION = "notification.sessionName";

    private final SharedPreferences prefs;

    public ServiceSettings(Context context) {
        Context applicationContext = context.getApplicationContext();
        // PREFS_NAME is a compile-time constant, so its declaration after the constructor has no
        // effect on this call.
        this.prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static final String PREFS_NAME = "sing_box_service";

    public void setDebug(boolean enabled) {
        // apply() makes the value visible to getters at once and writes it to disk in the
        // background.
        prefs.edit().putBoolean(KEY_DEBUG, enabled).apply();
    }

    public boolean getDebug() {
        return prefs.getBoolean(KEY_DEBUG, false);
    }

    public void setLogMaxLines(int lines) {
        prefs.edit().putInt(KEY_LOG_MAX_LINES, lines).apply();
    }

    public int getLogMaxLines() {
        return prefs.getInt(KEY_LOG_MAX_LINES, DEFAULT_LOG_MAX_LINES);
    }

    public void setRecoverOnNetworkChange(boolean enabled) {
        prefs.edit().putBoolean(KEY_RECOVER_NETWORK, enabled).apply();
    }

    public boolean getRecoverOnNetworkChange() {
        // This flag defaults to true; the other boolean flags here default to false.
        return prefs.getBoolean(KEY_RECOVER_NETWORK, true);
    }

    public void setStartOnBoot(boolean enabled) {
        prefs.edit().putBoolean(KEY_START_ON_BOOT, enabled).apply();
    }

    public boolean getStartOnBoot() {
        return prefs.getBoolean(KEY_START_ON_BOOT, false);
    }

    public void setDisableMemoryLimit(boolean enabled) {
        prefs.edit().putBoolean(KEY_DISABLE_MEMORY_LIMIT, enabled).apply();
    }

    public boolean getDisableMemoryLimit() {
        return prefs.getBoolean(KEY_DISABLE_MEMORY_LIMIT, false);
    }

    public void setQuickSettingsTile(boolean enabled) {
        prefs.edit().putBoolean(KEY_QS_TILE, enabled).apply();
    }

    public boolean getQuickSettingsTile() {
        return prefs.getBoolean(KEY_QS_TILE, false);
    }

    public void setTileLabel(String label) {
        // Passing null to putString removes the key, so getTileLabel goes back to returning null.
        prefs.edit().putString(KEY_TILE_LABEL, label).apply();
    }

    public String getTileLabel() {
        return prefs.getString(KEY_TILE_LABEL, null);
    }

    public void setNotificationOptions(NotificationOptions options) {
        // All nine keys are set in one editor with one apply(), so a reader never sees a partly
        // updated set in memory.
        prefs.edit()
            .putString(KEY_N_CHANNEL_ID, options.getChannelId())
            .putString(KEY_N_CHANNEL_NAME, options.getChannelName())
            .putString(KEY_N_TITLE, options.getTitle())
            .putString(KEY_N_CONTENT, options.getContent())
            .putString(KEY_N_ICON, options.getIcon())
            .putBoolean(KEY_N_SHOW_TRAFFIC, options.getShowTraffic())
            .putBoolean(KEY_N_SHOW_STOP, options.getShowStopAction())
            .putString(KEY_N_STOP_TITLE, options.getStopActionTitle())
            .putString(KEY_N_SESSION, options.getSessionName())
            .apply();
    }

    public NotificationOptions getNotificationOptions() {
        // Unset keys fall back: channel id "sing_box_vpn", channel name "VPN", content "Connected"
        // and stop title "Stop", while title, icon and session name stay null and both flags are
        // true. A null string written by setNotificationOptions removes its key, so the default
        // comes back on the next read.
        String channelId = prefs.getString(KEY_N_CHANNEL_ID, null);
        String channelName = prefs.getString(KEY_N_CHANNEL_NAME, null);
        String content = prefs.getString(KEY_N_CONTENT, null);
        String stopActionTitle = prefs.getString(KEY_N_STOP_TITLE, null);
        return new NotificationOptions(
            channelId == null ? "sing_box_vpn" : channelId,
            channelName == null ? "VPN" : channelName,
            prefs.getString(KEY_N_TITLE, null),
            content == null ? "Connected" : content,
            prefs.getString(KEY_N_ICON, null),
            prefs.getBoolean(KEY_N_SHOW_TRAFFIC, true),
            prefs.getBoolean(KEY_N_SHOW_STOP, true),
            stopActionTitle == null ? "Stop" : stopActionTitle,
            prefs.getString(KEY_N_SESSION, null)
        );
    }

    /**
     * Whether the VPN was running.
     * <br><br>
     * Written with {@code commit()} (synchronous) rather than {@code apply()}, so the value is on
     * disk before this method returns.
     */
    public void setWasRunning(boolean running) {
        // commit() blocks the calling thread until the disk write finishes, and its boolean result
        // is ignored.
        prefs.edit().putBoolean(KEY_WAS_RUNNING, running).commit();
    }

    public boolean getWasRunning() {
        return prefs.getBoolean(KEY_WAS_RUNNING, false);
    }
}
