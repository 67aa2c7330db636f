/*
 * Binds a MainActivity into a no-argument callback: kind 0 resolves the video probe state, and any
 * other kind reads the startup recovery flag.
 */
package com.galrafen.kingcinema.app;

public final class ActivitySupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final MainActivity activity;
    public ActivitySupplier(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final Object invoke() {
        switch (kind) {
            case 0: return MainActivity.resolveVideoProbeState(activity);
            default: return MainActivity.getStartupRecoveryFlag(activity);
        }
    }
}
