/*
 * Captures the five arguments of MediaLibraryServiceLegacyStub.f so the call can run later on
 * whatever executes this Runnable. The counter, list and result object are stored as references,
 * not copies, so changes f makes through them are seen by every other holder of the same objects.
 */
package androidx.media3.session;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class LibraryLegacyStubRunnable implements Runnable {
    public final MediaLibraryServiceLegacyStub stub;
    public final AtomicInteger counter;
    public final R2.L_2 data;
    public final ArrayList list;
    public final com.google.common.util.concurrent.L_2 resultFuture;

    public LibraryLegacyStubRunnable(MediaLibraryServiceLegacyStub mediaLibraryServiceLegacyStub, AtomicInteger atomicInteger, R2.L_2 data, ArrayList arrayList, com.google.common.util.concurrent.L_2 resultFuture) {
        this.stub = mediaLibraryServiceLegacyStub;
        this.counter = atomicInteger;
        this.data = data;
        this.list = arrayList;
        this.resultFuture = resultFuture;
    }

    @Override
    public final void run() {
        // Arguments reach f in the same order the constructor received them.
        MediaLibraryServiceLegacyStub.f(this.stub, this.counter, this.data, this.list, this.resultFuture);
    }
}
