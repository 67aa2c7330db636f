package androidx.media3.session;

import androidx.media3.common.util.Consumer;

public final class u_2 implements Consumer {
    public final MediaBrowserImplBase a;
    public final String b;
    public final int c;
    public final MediaLibraryService.LibraryParams d;

    /**
     * The browser comes last in the constructor but first in the call. The page size is passed
     * through unchanged.
     */
    public u_2(String mediaId, int pageSize, MediaLibraryService.LibraryParams libraryParams, MediaBrowserImplBase mediaBrowserImplBase) {
        this.a = mediaBrowserImplBase;
        this.b = mediaId;
        this.c = pageSize;
        this.d = libraryParams;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object listener) {
        MediaBrowserImplBase.z1(this.a, this.b, this.c, this.d, (MediaBrowser.Listener) listener);
    }
}
