package com.lanmenia.app.app;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.lanmenia.app.socket.SocketManager;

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
    private SocketManager socketManager;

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
        registerActivityLifecycleCallbacks(appComponent.getAppLifecycleObserver());
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    /** The holder of the live data updaters. */
    public AppComponent getLiveDataProvider() {
        return appComponent;
    }

    /** The holder of the socket repository, where the live map observes the socket's events. */
    public AppComponent getRepositoryManager() {
        return appComponent;
    }

    /** The realtime socket, made on first use; it connects while the app is in the foreground. */
    public SocketManager getSocketManager() {
        if (socketManager == null) socketManager = new SocketManager(this);
        return socketManager;
    }

    public RequestQueue getRequestQueue() {
        return appComponent.getRequestQueue();
    }

    public Gson getGson() {
        return appComponent.getGson();
    }

    public LoginManager getPrefs() {
        return appComponent.getLoginManager();
    }

    /** The signed-in account, with what it may do. */
    public LoginManager getAccountManager() {
        return getPrefs();
    }

    public Realm getDatabase() {
        return Realm.getDefaultInstance();
    }

    public Network getNetwork() {
        return appComponent.getNetwork();
    }

    /**
     * Starts polling the vehicles list with the user's access and overdue maintenance, and the
     * realtime socket.
     */
    public void initUpdaters() {
        appComponent.getCarDataUpdater().start();
        // The first sign-in's socket opens when it is made; after a logout, it is opened again.
        if (socketManager != null) socketManager.getSocketConnectionHelper().openSocketConnection();
        else getSocketManager();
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
