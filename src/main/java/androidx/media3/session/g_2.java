/*
 * Runnable with two construction shapes, each of which fixes the kind so that run can cast the
 * stored objects back to the types that constructor took. Kind 0 packs a connected-controllers
 * manager, two AtomicBoolean flags and a controller record. Kind 1 packs a notification manager, a
 * controller, a String and a Bundle.
 */
package androidx.media3.session;

import android.os.Bundle;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class g_2 implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;
    /**
     * Typed as Serializable because it stores either an AtomicBoolean or a String, and both
     * implement that interface.
     */
    public final Serializable serialized;

    public g_2(ConnectedControllersManager connectedControllersManager, AtomicBoolean atomicBoolean, ConnectedControllersManager.ConnectedControllerRecord connectedControllerRecord, AtomicBoolean atomicBoolean2) {
        this.kind = 0;
        this.target = connectedControllersManager;
        this.first = atomicBoolean;
        this.second = connectedControllerRecord;
        this.serialized = atomicBoolean2;
    }

    /**
     * The text goes into serialized and the bundle into second, which is the reverse of the
     * argument order.
     */
    public g_2(MediaNotificationManager mediaNotificationManager, MediaController mediaController, String text, Bundle bundle) {
        this.kind = 1;
        this.target = mediaNotificationManager;
        this.first = mediaController;
        this.serialized = text;
        this.second = bundle;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // Arguments are passed in the kind 0 constructor's order: manager, first flag,
                // record, second flag.
                ConnectedControllersManager.a((ConnectedControllersManager) this.target, (AtomicBoolean) this.first, (ConnectedControllersManager.ConnectedControllerRecord) this.second, (AtomicBoolean) this.serialized);
                return;
            default:
                MediaNotificationManager.g((MediaNotificationManager) this.target, (MediaController) this.first, (String) this.serialized, (Bundle) this.second);
                return;
        }
    }
}
