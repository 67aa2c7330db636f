/*
 * Captures the five arguments of MediaLibraryServiceLegacyStub.f so the call can run later on
 * whatever executes this Runnable. The counter, list and result object are stored as references,
 * not copies, so changes f makes through them are seen by every other holder of the same objects.
 */
package androidx.media3.session;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class LibraryLegacyStubRunnable implements Runnable {
    public final MediaLibraryServiceLegacyStub a;
    public final AtomicInteger b;
    public final R2.L_2 c;
    public final ArrayList d;
    public final com.google.common.util.concurrent.L_2 e;

    public LibraryLegacyStubRunnable(MediaLibraryServiceLegacyStub mediaLibraryServiceLegacyStub, AtomicInteger atomicInteger, R2.L_2 data, ArrayList arrayList, com.google.common.util.concurrent.L_2 resultFuture) {
        this.a = mediaLibraryServiceLegacyStub;
        this.b = atomicInteger;
        this.c = data;
        this.d = arrayList;
        this.e = resultFuture;
    }

    @Override
    public final void run() {
        ArrayList arrayList = this.d;
        com.google.common.util.concurrent.L_2 resultFuture = this.e;
        // Arguments reach f in the same order the constructor received them.
        MediaLibraryServiceLegacyStub.f(this.a, this.b, this.c, arrayList, resultFuture);
    }
}
