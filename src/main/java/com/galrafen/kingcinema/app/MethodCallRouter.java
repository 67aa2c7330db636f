/*
 * Routes Flutter method-channel calls into MainActivity, with kind choosing the handler: 0 for
 * device resources, any other value for app launch.
 */
package com.galrafen.kingcinema.app;

import io.flutter.plugin.common.MethodChannel;

public final class MethodCallRouter implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final MainActivity activity;
    public MethodCallRouter(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    /**
     * The call and result pass through unchanged, so the chosen handler alone must reply through
     * result.
     */
    @Override public final void onMethodCall(io.flutter.plugin.common.MethodCall call, MethodChannel.Result result) {
        switch (kind) {
            case 0: MainActivity.handleDeviceResourcesCall(activity, call, result); break;
            default: MainActivity.handleAppLaunchCall(activity, call, result); break;
        }
    }
}
