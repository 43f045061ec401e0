package wl.smartled;

import android.app.Application;
import android.content.Context;

import wl.smartled.device.DeviceDatabase;

/**
 * Holds the application context and the one database for the rest of the app.
 */
public class SmartLedApplication extends Application {
    private static SmartLedApplication instance;
    private static DeviceDatabase database;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        database = new DeviceDatabase(this);
    }

    public static Context getContext() {
        return instance;
    }

    public static DeviceDatabase getDatabase() {
        return database;
    }
}
