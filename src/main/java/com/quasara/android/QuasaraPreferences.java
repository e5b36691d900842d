/*
 * Reads and writes user settings and app state flags in one SharedPreferences file named Quasara.
 * A single instance is created on the first getInstance call, and its constructor stores the
 * SharedPreferences in a static field that every accessor reads. Each getter returns a fixed
 * default when its key has never been written, and each setter opens an editor, puts one value and
 * commits it. A matching getter and setter repeat the same key literal, so renaming a key in one
 * but not the other silently splits the setting.
 */
package com.quasara.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper around the private Quasara SharedPreferences file; every setter writes synchronously
 * with commit.
 */
public final class QuasaraPreferences {

    /**
     * Set once and never cleared, so only the context passed to the first getInstance call is
     * used; contexts from later calls are ignored.
     */
    private static QuasaraPreferences mInstance = null;

    private static SharedPreferences mPreferences = null;

    private QuasaraPreferences(Context context) {
        mPreferences = context.getSharedPreferences("Quasara",
                Context.MODE_PRIVATE);
    }

    public static QuasaraPreferences getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new QuasaraPreferences(context);
        }
        return mInstance;
    }

    public int getDefaultTheme() {
        // Stores a style resource id. Until a theme is saved the light Quasara style is returned,
        // and QuasaraActivity passes the result to setTheme.
        return mPreferences.getInt("def_theme",
                R.style.Theme_Quasara_light);
    }

    public void setDefaultTheme(int theme) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("def_theme", theme);
        // commit finishes the write on the calling thread before returning, unlike apply.
        editor.commit();
    }

    public int getServerPostCount() {
        return mPreferences.getInt("def_server_post_count", 0);
    }

    public void setServerPostCount(int count) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("def_server_post_count", count);
        editor.commit();
    }

    /**
     * Returns 15 until setDefaultPostListCount stores another value; getDefaultTextSize below
     * likewise falls back to 14.
     */
    public int getDefaultPostListCount() {
        return mPreferences.getInt("def_post_list_count",
                15);
    }

    public int getDefaultTextSize() {
        return mPreferences.getInt("font_size",
                14);
    }

    public void setDefaultPostListCount(int count) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("def_post_list_count", count);
        editor.commit();
    }

    public void setDefaultTextSize(int size) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("font_size", size);
        editor.commit();
    }

    public String getName() {
        // Name, email and website each return an empty string, not null, when never saved, so
        // callers can test them with isEmpty.
        return mPreferences.getString("name", "");
    }

    public void setName(String name) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("name", name);
        editor.commit();
    }

    public String getEmail() {
        return mPreferences.getString("email", "");
    }

    public void setEmail(String email) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("email", email);
        editor.commit();
    }

    public String getWebsite() {
        return mPreferences.getString("website", "");
    }

    public void setWebsite(String site) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("website", site);
        editor.commit();
    }

    public boolean downloadImages() {
        return mPreferences.getBoolean("def_download_images",
                true);
    }

    public void setDownloadImages(boolean download) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("def_download_images", download);
        editor.commit();
    }

    public boolean forceHandset() {
        // The key is spelled def_force_handest and must match setHandset exactly.
        return mPreferences.getBoolean("def_force_handest", false);
    }

    public void setHandset(boolean handset) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("def_force_handest", handset);
        editor.commit();
    }

    /**
     * Flags whose setters take no argument, such as this one and setToggled, can only be set to
     * true; no method here turns them back to false.
     */
    public boolean isStarted() {
        return mPreferences.getBoolean("def_app_started_3", false);
    }

    public void setStarted() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("def_app_started_3", true);
        editor.commit();
    }

    /**
     * Unlike isStarted, this flag can be cleared, since setStartedPost takes the value to store.
     */
    public boolean isStartedPost() {
        return mPreferences.getBoolean("def_app_started_post_3", false);
    }

    public void setStartedPost(boolean start) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("def_app_started_post_3", start);
        editor.commit();
    }

    public boolean isToggled() {
        return mPreferences.getBoolean("def_app_toggled", false);
    }

    public void setToggled() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("def_app_toggled", true);
        editor.commit();
    }

    /**
     * Automatic download defaults to false, while the vibrate and Wi-Fi flags below default to
     * true.
     */
    public boolean autoUpdate() {
        return mPreferences.getBoolean("def_download_auto", false);
    }

    public void setAutoUpdate(boolean auto) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("def_download_auto", auto);
        editor.commit();
    }

    public boolean vibrateUpdate() {
        return mPreferences.getBoolean("def_download_vibrate",
                true);
    }

    public void setVibrateUpdate(boolean vibrate) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("def_download_vibrate", vibrate);
        editor.commit();
    }

    public boolean wifiUpdate() {
        return mPreferences.getBoolean("def_download_wifi", true);
    }

    public void setWifiUpdate(boolean wifi) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("def_download_wifi", wifi);
        editor.commit();
    }

    public boolean notifyApp() {
        return mPreferences.getBoolean("def_notify_app", true);
    }

    public void setNotifyApp(boolean notify) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("def_notify_app", notify);
        editor.commit();
    }

    public int getDefaultSpace() {
        // Returns 90 when no space value has been saved.
        return mPreferences.getInt("def_space",
                90);
    }

    public void setDefaultSpace(int count) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("def_space", count);
        editor.commit();
    }

    /**
     * The unread and start counters begin at zero. Callers must read, change and store the value
     * themselves, since nothing here increments it.
     */
    public int getUnread() {
        return mPreferences.getInt("def_count_unread", 0);
    }

    public void setUnread(int count) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("def_count_unread", count);
        editor.commit();
    }

    public int getStartCount() {
        return mPreferences.getInt("def_start_count", 0);
    }

    public void setStartCount(int count) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("def_start_count", count);
        editor.commit();
    }

}
