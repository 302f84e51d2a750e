package com.lanmenia.app.app;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.lanmenia.app.base.ApiCallback;
import com.lanmenia.app.base.usecase.UseCase;
import com.lanmenia.app.network.api.UserService;
import com.lanmenia.app.ui.login.domain.model.Access;
import com.lanmenia.app.ui.login.domain.model.LoginResponse;
import com.lanmenia.app.ui.login.domain.model.User;
import com.lanmenia.app.ui.login.domain.model.UserSettings;

import java.util.TimeZone;

import kotlin.Pair;

/**
 * The signed-in session, kept in shared preferences: the API token, the user, the user's access
 * and the push token. Access is also offered as live data, so screens follow its changes.
 */
public class LoginManager {

    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER = "user";
    private static final String KEY_ACCESS = "access";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_BEHAVIOR_TYPE = "behavior_type";
    private static final String KEY_BEHAVIOR_ID = "behavior_id";
    private static final String KEY_GROUPING = "map_grouping";
    private static final String KEY_TERRITORIES = "map_territories";
    private static final String KEY_ACTIVE_ALERTS = "active_alerts";
    private static final String KEY_MESSAGES = "notify_messages";
    private static final String KEY_TONE = "notify_tone";
    private static final String KEY_VIBRATE = "notify_vibrate";
    private static final String KEY_MAP_TYPE = "map_type";
    private static final String KEY_TRAFFIC = "map_traffic";
    private static final String KEY_BEACONS = "map_beacons";
    private static final String KEY_OSM_SHOWN = "map_osm_shown";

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

    public String getLanguage() {
        User user = read(KEY_USER, User.class);
        return user != null && user.getLanguage() != null ? user.getLanguage() : "en";
    }

    public int getCompanyId() {
        User user = read(KEY_USER, User.class);
        return user != null ? user.getCompanyId() : 0;
    }

    /** The pattern of the dates that the server reads and writes. */
    public String getDateFormat() {
        return "yyyy-MM-dd HH:mm:ss";
    }

    /** The behaviour map's last choice: "car" or "driver" (null before the first), and its id. */
    public String getType() {
        return preferences.getString(KEY_BEHAVIOR_TYPE, null);
    }

    public void setType(String type) {
        preferences.edit().putString(KEY_BEHAVIOR_TYPE, type).apply();
    }

    public String getId() {
        return preferences.getString(KEY_BEHAVIOR_ID, "");
    }

    public void setId(String id) {
        preferences.edit().putString(KEY_BEHAVIOR_ID, id).apply();
    }

    /** The user's distance unit: "km" (the default) or "mi". */
    public String getDistanceUnit() {
        User user = read(KEY_USER, User.class);
        return user != null && user.getDistanceUnit() != null ? user.getDistanceUnit() : "km";
    }

    /** The user's fuel unit: "l" (the default) or "gal". */
    public String getFuelUnit() {
        User user = read(KEY_USER, User.class);
        return user != null && user.getFuelUnit() != null ? user.getFuelUnit() : "l";
    }

    public boolean useKilometers() {
        return !"mi".equals(getDistanceUnit());
    }

    public boolean isImperialUnits() {
        return !useKilometers();
    }

    /** Who the signed-in user is and what the user may open; null when nobody is signed in. */
    public UserSettings getUserSettings() {
        User user = read(KEY_USER, User.class);
        return user == null ? null : new UserSettings(new UserSettings.General(String.valueOf(user.getId())), access.getValue());
    }

    public boolean hasUserSettings() {
        return getUserSettings() != null;
    }

    /** Whether the user may change every booking, not only the user's own. */
    public boolean isEditAllowed() {
        Access current = access.getValue();
        return current != null && current.getBooking().getEdit();
    }

    /** The date and time patterns that dates are shown with, as DateFormatter takes them. */
    public Pair<String, String> dateTimeFormat() {
        return new Pair<>("dd.MM.yyyy", "HH:mm");
    }

    public String getUserName() {
        User user = read(KEY_USER, User.class);
        return user != null ? user.getName() : null;
    }

    public String getEmail() {
        User user = read(KEY_USER, User.class);
        return user != null ? user.getEmail() : null;
    }

    /** Stores the language the user chose as the user's language. */
    public void setLanguage(String language) {
        User user = read(KEY_USER, User.class);
        if (user == null) return;
        User changed = new User(user.getId(), user.getName(), user.getEmail(), language, user.getTimezone(),
                user.getDistanceUnit(), user.getFuelUnit(), user.getCompanyId());
        preferences.edit().putString(KEY_USER, gson.toJson(changed)).apply();
    }

    public boolean isGroupingEnabled() {
        return preferences.getBoolean(KEY_GROUPING, true);
    }

    public void setGroupingEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_GROUPING, enabled).apply();
    }

    public boolean isTerritoriesEnabled() {
        return preferences.getBoolean(KEY_TERRITORIES, false);
    }

    public void setTerritoriesEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_TERRITORIES, enabled).apply();
    }

    /** The live map's type: 0 OpenStreetMap, 1 normal, 2 satellite, 3 terrain, 4 hybrid. */
    public int getMapType() {
        return preferences.getInt(KEY_MAP_TYPE, 1);
    }

    public void setMapType(int type) {
        preferences.edit().putInt(KEY_MAP_TYPE, type).apply();
    }

    public boolean isTrafficEnabled() {
        return preferences.getBoolean(KEY_TRAFFIC, false);
    }

    public void setTrafficEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_TRAFFIC, enabled).apply();
    }

    public boolean isBeaconsEnabled() {
        return preferences.getBoolean(KEY_BEACONS, true);
    }

    public void setBeaconsEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_BEACONS, enabled).apply();
    }

    /** Whether OpenStreetMap's attribution has been shown to the user. */
    public boolean isOsmShown() {
        return preferences.getBoolean(KEY_OSM_SHOWN, false);
    }

    public void setOsmShown(boolean shown) {
        preferences.edit().putBoolean(KEY_OSM_SHOWN, shown).apply();
    }

    /** A user without access to territories keeps the territories map setting to this device. */
    public boolean isRestricted() {
        Access current = access.getValue();
        return current == null || !current.getTerritories();
    }

    /** The number of alerts the user has set up, or -1 before it is known. */
    public int getActiveAlertsCount() {
        return preferences.getInt(KEY_ACTIVE_ALERTS, -1);
    }

    public void setActiveAlertsCount(int count) {
        preferences.edit().putInt(KEY_ACTIVE_ALERTS, count).apply();
    }

    public boolean isMessagesEnabled() {
        return preferences.getBoolean(KEY_MESSAGES, true);
    }

    public void setMessagesEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_MESSAGES, enabled).apply();
    }

    /** The notification tone the user chose, or Uri.EMPTY for the default one. */
    public Uri getToneUri() {
        String uri = preferences.getString(KEY_TONE, null);
        return uri == null ? Uri.EMPTY : Uri.parse(uri);
    }

    public void setToneUri(Uri uri) {
        preferences.edit().putString(KEY_TONE, uri.toString()).apply();
    }

    /** The id of the vibration pattern the user chose (see VibrationPatterns), or null for the default. */
    public String getVibratePattern() {
        return preferences.getString(KEY_VIBRATE, null);
    }

    public void setVibratePattern(String pattern) {
        preferences.edit().putString(KEY_VIBRATE, pattern).apply();
    }

    /** Ends the session on the server; the callback hears each step on the main thread. */
    public void logout(ApiCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        callback.onLoading();
        UserService service = App.getInstance().getAppComponent().getRetrofit().create(UserService.class);
        String token = getToken();
        new Thread(() -> {
            try {
                UseCase.execute(service.logout(token));
                main.post(callback::onSuccess);
            } catch (Exception e) {
                main.post(callback::onError);
            }
        }).start();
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
        preferences.edit().remove(KEY_TOKEN).remove(KEY_USER).remove(KEY_ACCESS).remove(KEY_ACTIVE_ALERTS).apply();
        access.postValue(null);
        // The socket is logged in as this user: it closes with the session (App.initUpdaters opens it again).
        App.getInstance().getSocketManager().getSocketConnectionHelper().closeSocketConnection();
    }

    /** The signed-in user's id, 0 when no one is signed in. */
    public int getUserId() {
        User user = read(KEY_USER, User.class);
        return user != null ? user.getId() : 0;
    }

    /** The user's time zone; the device's while the user has none. */
    public TimeZone getTimeZone() {
        User user = read(KEY_USER, User.class);
        return user != null && user.getTimezone() != null ? TimeZone.getTimeZone(user.getTimezone()) : TimeZone.getDefault();
    }

    /** The pattern times of day are shown in. */
    public String getTimeFormat() {
        return "HH:mm";
    }

    private <T> T read(String key, Class<T> type) {
        String json = preferences.getString(key, null);
        return json == null ? null : gson.fromJson(json, type);
    }
}
