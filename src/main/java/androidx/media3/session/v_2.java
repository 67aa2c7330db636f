package androidx.media3.session;

import androidx.media3.common.util.Consumer;

/**
 * Has the same fields as u_2, but accept calls A1 instead of z1, so the two are not
 * interchangeable.
 */
public final class v_2 implements Consumer {
    public final MediaBrowserImplBase a;
    public final String b;
    public final int c;
    public final MediaLibraryService.LibraryParams d;

    public v_2(String mediaId, int pageSize, MediaLibraryService.LibraryParams libraryParams, MediaBrowserImplBase mediaBrowserImplBase) {
        this.a = mediaBrowserImplBase;
        this.b = mediaId;
        this.c = pageSize;
        this.d = libraryParams;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object listener) {
        MediaBrowserImplBase.A1(this.a, this.b, this.c, this.d, (MediaBrowser.Listener) listener);
    }
}
