package com.torvalor.goneflud.util;

import android.view.View;

/**
 * State shared between the screens.
 */
public class AppState {
    // The action Main runs once the storage permission is granted.
    public static int pendingAction;
    // Asset path of the font used by the toolbar titles and new text.
    public static String defaultFontPath = "fonts/DejaVuSans.ttf";

    public static int getViewX(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[0];
    }

    public static int getViewY(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }
}
