/*
 * Runnable that forwards a target and three arguments to a static method chosen by kind. Kind 0
 * reports a PreloadException for a MediaSource to BasePreloadManager.j with a Q2.j value. Kind 1
 * passes an Intent, a Context, the Firebase messaging receiver and a B3.a_2 to receiveWithFinish.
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
        int kind = this.kind;
        Object target = this.target;
        Object first = this.first;
        Object second = this.second;
        Object third = this.third;
        switch (kind) {
            case 0:
                BasePreloadManager.j((BasePreloadManager) target, (MediaSource) first, (j) second, (PreloadException) third);
                break;
            case 1:
                // The call order here differs from the storage order: second is the Intent and
                // goes first, first is the Context, and target is the receiver and goes third.
                KcChatFirebaseMessagingReceiver.receiveWithFinish((Intent) second, (Context) first, (KcChatFirebaseMessagingReceiver) target, (B3.a_2) third);
                break;
            default:
                WebViewClientProxyApi.WebViewClientImpl.k((WebViewClientProxyApi.WebViewClientImpl) target, (WebView) first, (WebResourceRequest) second, (WebResourceResponse) third);
                break;
        }
    }
}
