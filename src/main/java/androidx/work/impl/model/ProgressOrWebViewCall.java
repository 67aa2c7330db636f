/*
 * Adapts one of five static calls to invoke(), picked by kind: a Continuation for
 * WorkProgressDao_Impl.c, an Exception for KcBoundedBroadcastDispatch.ignoreFailure, or a Result
 * for one of three webview proxy handlers. Nothing but kind is stored, so the result depends only
 * on kind and the argument.
 */
package androidx.work.impl.model;

import kotlin.jvm.functions.Function1;

import com.galrafen.kingcinema.app.KcBoundedBroadcastDispatch;

import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi;
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;

import kotlin.Result;

import s1.Continuation;

public final class ProgressOrWebViewCall implements Function1 {
    // selects which of the bundled calls invoke() makes
    public final int kind;

    public ProgressOrWebViewCall(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object input) {


        // Kind values 4 and above, and negatives, all reach WebViewClientImpl.w in the default
        // branch.
        switch (this.kind)
        {
            case 0:
            {

                final Continuation connection = (Continuation) input;




                return WorkProgressDao_Impl.c(connection);
            }


            case 1:
            {


                final Exception exception = (Exception) input;


                return KcBoundedBroadcastDispatch.ignoreFailure(exception);
            }


            case 2:
            {

                final Result outcome = (Result) input;



                return WebChromeClientProxyApi.WebChromeClientImpl.g(outcome);
            }



            case 3:
            {

                final Result outcome = (Result) input;


                return WebViewClientProxyApi.WebViewClientImpl.t(outcome);
            }


            default:
            {


                final Result outcome = (Result) input;

               return WebViewClientProxyApi.WebViewClientImpl.w(outcome);

            }





        }


    }
}
