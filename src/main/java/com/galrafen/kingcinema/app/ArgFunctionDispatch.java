/*
 * Lets one class stand in for five single-argument functions: kind picks the target, and the
 * argument is cast to the type that target takes.
 */
package com.galrafen.kingcinema.app;

import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi;
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;

import kotlin.Result;

public final class ArgFunctionDispatch implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public ArgFunctionDispatch(int kind) { this.kind = kind; }
    /**
     * Every kind above 3, not only 4, reaches the WebViewClientImpl call; an argument whose type
     * does not match the chosen branch throws ClassCastException.
     */
    @Override public final Object invoke(Object arg) {
        switch (kind) {
            case 0: return KcNetworkChangeMonitor.formatByteHex((Byte) arg);
            case 1: return KcNotificationIntentClassifier.toLowerRoot((String) arg);
            case 2: return MainActivity.formatFingerprintByte((Byte) arg);
            case 3: return WebChromeClientProxyApi.WebChromeClientImpl.b((Result) arg);
            default: return WebViewClientProxyApi.WebViewClientImpl.a((Result) arg);
        }
    }
}
