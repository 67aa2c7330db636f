/*
 * Holds an int and two objects that are reused by two task interfaces, and each interface casts
 * the objects differently.
 */
package androidx.media3.session;

import java.util.List;

public final class e1_2 implements MediaControllerImplBase.RemoteSessionTask, MediaControllerStub.ControllerTask {
    public final int number;
    public final Object first;
    public final Object second;

    /**
     * The constructor order is number, first, second, which differs from the field order.
     */
    public e1_2(int number, Object first, Object second) {
        this.first = first;
        this.number = number;
        this.second = second;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession session, int seq) {
        // Here first is the controller and second a List, forwarded with the int to
        // MediaControllerImplBase.w.
        MediaControllerImplBase.w((MediaControllerImplBase) this.first, this.number, (List) this.second, session, seq);
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public final void run(MediaControllerImplBase controllerImplBase) {
        // Here first is a String and second the library params; the controller passed in must be a
        // MediaBrowserImplBase, or the cast fails.
        MediaControllerStub.K((String) this.first, this.number, (MediaLibraryService.LibraryParams) this.second, (MediaBrowserImplBase) controllerImplBase);
    }
}
