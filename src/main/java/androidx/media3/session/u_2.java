/*
 * Captures a media id, a page size and LibraryParams for a browser. Each MediaBrowser.Listener
 * passed to accept triggers a call to z1 with these stored values. The listener is cast, so an
 * object of any other type fails.
 */
package androidx.media3.session;

import androidx.media3.common.util.Consumer;

public final class u_2 implements Consumer {
    public final MediaBrowserImplBase browser;
    public final String mediaId;
    public final int pageSize;
    public final MediaLibraryService.LibraryParams libraryParams;

    public u_2(String mediaId, int pageSize, MediaLibraryService.LibraryParams libraryParams, MediaBrowserImplBase mediaBrowserImplBase) {
        this.browser = mediaBrowserImplBase;
        this.mediaId = mediaId;
        this.pageSize = pageSize;
        this.libraryParams = libraryParams;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object listener) {
        MediaBrowserImplBase.z1(this.browser, this.mediaId, this.pageSize, this.libraryParams, (MediaBrowser.Listener) listener);
    }
}
