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
    public final int a;
    public final Object b;
    public final Object c;
    public final Object d;
    public final Object e;

    /**
     * Four untyped payloads plus kind, with kind last. Nothing is validated here; types are
     * checked only by the casts in run.
     */
    public PreloadErrorOrResubmissionRunnable(Object owner, Object first, Object second, Object third, int kind) {
        this.a = kind;
        this.b = owner;
        this.c = first;
        this.d = second;
        this.e = third;
    }

    @Override
    public final void run() {
        // For kind 1 the owner slot holds a List, because Schedulers.b takes it as its first
        // argument. Any kind outside 0 and 1 runs the WebView branch with two Message values.
        switch (this.a) {
            case 0: {
                BasePreloadManager.i((BasePreloadManager)this.b, (MediaItem)this.c, (ExactVideoSizeHeaderPredicate)this.d, (PreloadException)this.e);
                break;
            }
            case 1: {
                Schedulers.b((List)this.b, (WorkGenerationalId)this.c, (androidx.work.a_2)this.d, (WorkDatabase)this.e);
                break;
            }
            default: {
                WebViewClientProxyApi.WebViewClientImpl.b((WebViewClientProxyApi.WebViewClientImpl)this.b, (WebView)this.c, (Message)this.d, (Message)this.e);
            }
        }
    }
}
