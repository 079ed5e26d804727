package com.zalbetra.vegasscratch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * The Android host's part at start-up that Robolectric leaves out: on a phone, Firebase's
 * FirebaseInitProvider (a ContentProvider from the library's manifest) initialises FirebaseApp
 * before any activity starts, and the manifest's normal permissions are granted at install.
 * robolectric.properties names this class as the application.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.VIBRATE);
        // Each test starts the app as a new process would, where no FirebaseApp exists yet.
        FirebaseApp.clearInstancesForTest();
        // This must follow the clear. initializeApp throws IllegalStateException when a default
        // app already exists, and without it FirebaseApp.getInstance() throws for the missing
        // default app.
        FirebaseApp.initializeApp(this);
    }
}
