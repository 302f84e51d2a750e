package com.lanmenia.app.app;

import android.app.Application;

import io.realm.Realm;

import logging.log.Logger;

/**
 * The application: holds the Dagger component that owns the session, the network and the
 * updaters. Code without a context reaches it through getInstance().
 */
public class App extends Application {

    private static App instance;
    private static AppManager appManager;

    private AppComponent appComponent;
    private ConnectivityLiveData connectivityLiveData;

    public static App getInstance() {
        return instance;
    }

    public static AppManager appManager() {
        return appManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appManager = new AppManager(this);
        Realm.init(this);
        appComponent = DaggerAppComponent.builder().appModule(new AppModule(this)).build();
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    /** The holder of the live data updaters. */
    public AppComponent getLiveDataProvider() {
        return appComponent;
    }

    public LoginManager getPrefs() {
        return appComponent.getLoginManager();
    }

    public Realm getDatabase() {
        return Realm.getDefaultInstance();
    }

    public Network getNetwork() {
        return appComponent.getNetwork();
    }

    /** Starts polling the vehicles list and checks the user's access and overdue maintenance. */
    public void initUpdaters() {
        appComponent.getCarDataUpdater().start();
        appComponent.getAppUpdater().checkForUpdate(appComponent.getRetrofit(), getPrefs());
    }

    /** Whether the device is online, told to observers as it changes. */
    public ConnectivityLiveData getConnectivityLiveData() {
        if (connectivityLiveData == null) {
            connectivityLiveData = new ConnectivityLiveData(this);
        }
        return connectivityLiveData;
    }

    public void trackEvent(String category, String action) {
        Logger.log("event " + category + ": " + action);
    }
}
