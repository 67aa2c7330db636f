/*
 * Runnable that forwards an owner and three values to one of three unrelated static methods,
 * chosen by kind. Kind 0 reports a PreloadException for a MediaItem to BasePreloadManager.i, kind
 * 1 calls Schedulers.b with a work id and a WorkDatabase, and any other kind calls
 * WebViewClientImpl.b with a WebView and two Messages.
 */
package androidx.media3.exoplayer.source.preload;

import android.os.Message;
import android.webkit.WebView;

import androidx.media3.common.MediaItem;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkGenerationalId;

import functions.ExactVideoSizeHeaderPredicate;

import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;

import java.util.List;

public final class PreloadErrorOrResubmissionRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;
    public final Object third;

    public PreloadErrorOrResubmissionRunnable(Object owner, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BasePreloadManager.i((BasePreloadManager)this.owner, (MediaItem)this.first, (ExactVideoSizeHeaderPredicate)this.second, (PreloadException)this.third);
                break;
            }
            case 1: {
                // In this branch owner must be a plain List, not an object that owns the call.
                Schedulers.b((List)this.owner, (WorkGenerationalId)this.first, (androidx.work.a_2)this.second, (WorkDatabase)this.third);
                break;
            }
            default: {
                // Any kind other than 0 or 1, such as 2, lands here, and both second and third
                // must then be Messages.
                WebViewClientProxyApi.WebViewClientImpl.b((WebViewClientProxyApi.WebViewClientImpl)this.owner, (WebView)this.first, (Message)this.second, (Message)this.third);
            }
        }
    }
}
