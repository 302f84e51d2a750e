package com.lanmenia.app.app;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.Gson;
import com.lanmenia.app.ui.login.domain.model.Access;
import com.lanmenia.app.ui.login.domain.model.LoginResponse;
import com.lanmenia.app.ui.login.domain.model.User;

/**
 * The signed-in session, kept in shared preferences: the API token, the user, the user's access
 * and the push token. Access is also offered as live data, so screens follow its changes.
 */
public class LoginManager {

    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER = "user";
    private static final String KEY_ACCESS = "access";
    private static final String KEY_PUSH_TOKEN = "push_token";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();
    private final MutableLiveData<Access> access = new MutableLiveData<>();

    public LoginManager(Context context) {
        preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        access.setValue(read(KEY_ACCESS, Access.class));
    }

    public boolean isLoggedIn() {
        return getToken() != null;
    }

    public String getToken() {
        return preferences.getString(KEY_TOKEN, null);
    }

    public int getUserId() {
        User user = read(KEY_USER, User.class);
        return user != null ? user.getId() : 0;
    }

    public String getLanguage() {
        User user = read(KEY_USER, User.class);
        return user != null && user.getLanguage() != null ? user.getLanguage() : "en";
    }

    public void storeSession(LoginResponse session) {
        preferences.edit()
                .putString(KEY_TOKEN, session.getKey())
                .putString(KEY_USER, gson.toJson(session.getUser()))
                .apply();
        updateAccess(session.getAccess());
    }

    public LiveData<Access> getAccessLiveData() {
        return access;
    }

    /** Stores the access and publishes it; returns whether it differs from the stored one. */
    public boolean updateAccess(Access newAccess) {
        String json = gson.toJson(newAccess);
        boolean changed = !json.equals(preferences.getString(KEY_ACCESS, null));
        preferences.edit().putString(KEY_ACCESS, json).apply();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            access.setValue(newAccess);
        } else {
            access.postValue(newAccess);
        }
        return changed;
    }

    public String getPushToken() {
        return preferences.getString(KEY_PUSH_TOKEN, null);
    }

    public void updatePushToken(String token) {
        preferences.edit().putString(KEY_PUSH_TOKEN, token).apply();
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /** Ends the session; the push token belongs to the device and stays. */
    public void clearUserData() {
        preferences.edit().remove(KEY_TOKEN).remove(KEY_USER).remove(KEY_ACCESS).apply();
        access.postValue(null);
    }

    private <T> T read(String key, Class<T> type) {
        String json = preferences.getString(key, null);
        return json == null ? null : gson.fromJson(json, type);
    }
}
