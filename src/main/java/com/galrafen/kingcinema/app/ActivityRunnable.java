/*
 * Runs MainActivity work as a Runnable: kind 0 runs the posted startup step, and any other kind
 * starts observing the app's own APK.
 */
package com.galrafen.kingcinema.app;

public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public ActivityRunnable(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void run() {
        switch (kind) {
            case 0: MainActivity.runPostedStartup(activity); break;
            default: MainActivity.startOwnApkObservation2(activity); break;
        }
    }
}
