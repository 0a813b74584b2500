package com.ixvimex.photo.background.eraser.app;

import android.app.Application;

/**
 * Stand-in for the ad network: the app's screens call these two, and they show no ad.
 */
public class MainApplication extends Application {

    public void createWallAd() {
    }

    public static void requestAdd() {
    }
}
