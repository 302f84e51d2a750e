package com.lanmenia.app.base;

import android.content.Intent;

import com.lanmenia.app.MainActivity;
import com.lanmenia.app.app.App;
import com.lanmenia.app.app.AppComponent;
import com.lanmenia.app.app.LoginManager;

import retrofit2.Retrofit;

/**
 * Base of the screens that use the session: the session, the network and the updaters, reached through App.
 */
public abstract class BaseActivity extends BaseActivity2 {

    public LoginManager prefs() {
        return App.getInstance().getPrefs();
    }

    public LoginManager getLoginManager() {
        return prefs();
    }

    public Retrofit getRetrofit() {
        return App.getInstance().getAppComponent().getRetrofit();
    }

    public AppComponent carDataUpdaterProvider() {
        return App.getInstance().getLiveDataProvider();
    }

    /** Ends the session and returns to the login screen, closing every other screen. */
    public void logout() {
        prefs().clearUserData();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
