/*
 * Runnable that forwards a target and three arguments to one of three unrelated static methods,
 * picked by kind. Kind 0 reports a PreloadException for a MediaItem to BasePreloadManager.i
 * together with a Q2.j value. Kind 1 passes a List, a WorkGenerationalId, an androidx.work.a_2 and
 * a WorkDatabase to Schedulers.b. Any other kind passes a WebView, a request and an error to the
 * Flutter WebViewClientImpl.i.
 */
package androidx.media3.exoplayer.source.preload;

import Q2.j;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.media3.common.MediaItem;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkGenerationalId;

import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;

import java.util.List;

public final class PreloadErrorOrWebErrorRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * All four values are kept as Object, so their types are not checked until run casts them in
     * each branch.
     */
    public PreloadErrorOrWebErrorRunnable(Object target, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                BasePreloadManager.i((BasePreloadManager) this.target, (MediaItem) this.first, (j) this.second, (PreloadException) this.third);
                break;
            case 1:
                // In this branch the target is a plain List, not an object that owns the call.
                Schedulers.b((List) this.target, (WorkGenerationalId) this.first, (androidx.work.a_2) this.second, (WorkDatabase) this.third);
                break;
            default:
                WebViewClientProxyApi.WebViewClientImpl.i((WebViewClientProxyApi.WebViewClientImpl) this.target, (WebView) this.first, (WebResourceRequest) this.second, (WebResourceError) this.third);
                break;
        }
    }
}
