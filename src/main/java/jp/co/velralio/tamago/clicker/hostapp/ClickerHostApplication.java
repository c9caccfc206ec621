package jp.co.velralio.tamago.clicker.hostapp;

import android.app.Application;

import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;

public class ClickerHostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, before any activity's onCreate, so the SDK is initialized before
        // the launcher or URL handlers use it.
        ClickerSDK.initializeClicker(this);
    }

}
