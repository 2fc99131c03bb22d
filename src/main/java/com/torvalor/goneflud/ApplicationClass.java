/*
 * Sets up OneSignal push once when the app process starts. Notifications are shown while the app
 * is in focus, and the device unsubscribes when notifications are turned off.
 */
package com.torvalor.goneflud;

import android.app.Application;

import com.onesignal.OneSignal;

public class ApplicationClass extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        OneSignal.Builder builder = OneSignal.startInit(this);
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        builder.unsubscribeWhenNotificationsAreDisabled(true);
        builder.init();

    }
}
