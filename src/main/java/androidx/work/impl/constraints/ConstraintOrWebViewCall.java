/*
 * Adapts one of five single-argument static calls to invoke(), chosen by the kind fixed at
 * construction; the argument is cast to the type that call expects and its result is returned
 * unchanged.
 */
package androidx.work.impl.constraints;

import kotlin.jvm.functions.Function1;

import androidx.work.impl.constraints.controllers.ConstraintController;
import androidx.work.impl.model.WorkSpecDao_Impl;

import com.galrafen.kingcinema.app.KcDownloadStorage;

import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;

import kotlin.Result;

import s1.Continuation;

public final class ConstraintOrWebViewCall implements Function1 {
    // selects which of the bundled calls invoke() makes
    public final int kind;

    public ConstraintOrWebViewCall(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object input) {
        // Any kind outside 0 to 3, negatives included, falls to the default branch rather than
        // failing.
        switch (this.kind) {
            case 0:
                return WorkConstraintsTracker.a((ConstraintController) input);
            case 1:
                return WorkSpecDao_Impl.E((Continuation) input);
            case 2:
                return KcDownloadStorage.unwrapCause((Throwable) input);
            case 3:
                return WebViewClientProxyApi.WebViewClientImpl.q((Result) input);
            default:
                return WebViewClientProxyApi.WebViewClientImpl.B((Result) input);
        }
    }
}
