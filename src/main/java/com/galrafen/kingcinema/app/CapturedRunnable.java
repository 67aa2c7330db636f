/*
 * Runs one of three deferred calls with up to four captured objects: a Flutter method-channel
 * dispatch on MainActivity, a VideoPlayerPlugin callback, or a WebViewClientImpl SSL error call.
 */
package com.galrafen.kingcinema.app;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.videoplayer.VideoPlayerPlugin;
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;

public final class CapturedRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    // Video player callback; always dispatches to kind 1.
    public CapturedRunnable(VideoPlayerPlugin first, Handler second, MethodChannel.Result fourth, byte[] third) {
        // The constructor takes the Result before the bytes but stores them as fourth and third,
        // the slots run reads when it passes them to VideoPlayerPlugin.c.
        this.kind = 1; this.first = first; this.second = second; this.fourth = fourth; this.third = third;
    }

    /**
     * Callers must place the arguments in the slots that run casts for their kind; a mismatch only
     * fails when run executes.
     */
    public CapturedRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind; this.first = first; this.second = second; this.third = third; this.fourth = fourth;
    }
    @Override public final void run() {
        switch (kind) {
            // first is the activity, second the String and third the Map, and fourth is the Result
            // that dispatchChannelCall answers through.
            case 0: MainActivity.dispatchChannelCall((MainActivity) first, (String) second, (java.util.Map) third, (MethodChannel.Result) fourth); break;
            case 1: VideoPlayerPlugin.c((VideoPlayerPlugin) first, (android.os.Handler) second, (MethodChannel.Result) fourth, (byte[]) third); break;
            // Every kind other than 0 and 1 lands here, with the WebView, the SslErrorHandler and
            // the SslError taken from second through fourth.
            default: WebViewClientProxyApi.WebViewClientImpl.n((WebViewClientProxyApi.WebViewClientImpl) first, (android.webkit.WebView) second, (android.webkit.SslErrorHandler) third, (android.net.http.SslError) fourth);
        }
    }
}
