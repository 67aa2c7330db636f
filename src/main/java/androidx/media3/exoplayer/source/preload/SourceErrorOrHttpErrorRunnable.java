/*
 * Runnable that forwards a target and three arguments to a static method chosen by kind. Kind 0
 * reports a PreloadException for a MediaSource to BasePreloadManager.j with a Q2.j value. Kind 1
 * passes an Intent, a Context, the Firebase messaging receiver and a kotlin.jvm.functions.Function0 to receiveWithFinish.
 * Any other kind passes a WebView, a request and a response to WebViewClientImpl.k.
 */
package androidx.media3.exoplayer.source.preload;

import Q2.j;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.media3.exoplayer.source.MediaSource;

import com.galrafen.kingcinema.app.KcChatFirebaseMessagingReceiver;

import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;

public final class SourceErrorOrHttpErrorRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;

    public SourceErrorOrHttpErrorRunnable(Object target, Object first, Object second, Object third, int kind) {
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
                BasePreloadManager.j((BasePreloadManager) this.target, (MediaSource) this.first, (j) this.second, (PreloadException) this.third);
                break;
            case 1:
                // The call order here differs from the storage order: second is the Intent and
                // goes first, first is the Context, and target is the receiver and goes third.
                KcChatFirebaseMessagingReceiver.receiveWithFinish((Intent) this.second, (Context) this.first, (KcChatFirebaseMessagingReceiver) this.target, (kotlin.jvm.functions.Function0) this.third);
                break;
            default:
                WebViewClientProxyApi.WebViewClientImpl.k((WebViewClientProxyApi.WebViewClientImpl) this.target, (WebView) this.first, (WebResourceRequest) this.second, (WebResourceResponse) this.third);
                break;
        }
    }
}
