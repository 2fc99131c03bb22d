package com.torvalor.goneflud;

import android.app.Application;

import com.onesignal.OneSignal;

public class ApplicationClass extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        OneSignal.Builder buil = OneSignal.startInit(this);
        buil.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        buil.unsubscribeWhenNotificationsAreDisabled(true);
        buil.init();

    }
}
