/*
 * Routes the single invoke argument to one of eight static calls chosen by kind, keeping no other
 * state. Kinds 0 and 1 take a Continuation for WorkSpecDao_Impl, 2 formats a Byte via hexByte, 3
 * passes a String to MainActivity.toFingerprintText, and 4 onward take a Result for the
 * download-listener and webview-client handlers.
 */
package androidx.work.impl.model;

import kotlin.jvm.functions.Function1;

import com.galrafen.kingcinema.app.KcNotificationIntentClassifier;
import com.galrafen.kingcinema.app.MainActivity;

import io.flutter.plugins.webviewflutter.DownloadListenerProxyApi;
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;

import kotlin.Result;

import s1.Continuation;

public final class WorkSpecOrWebViewCall implements Function1 {
    // selects which of the bundled calls invoke() makes
    public final int kind;

    public WorkSpecOrWebViewCall(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object input) {

        switch (kind) {


            case 0:


                return WorkSpecDao_Impl.a((Continuation) input);


            case 1: {

                final Continuation connection = (Continuation) input;

                return WorkSpecDao_Impl.z(connection);

            }



            case 2:
            {


                // The cast to the boxed Byte means a null argument reaches hexByte as null, while
                // an Integer, even one in byte range, fails the cast.
                final Byte value = (Byte) input;


                return KcNotificationIntentClassifier.hexByte(value);
            }






            case 3: {


                final String text = (String) input;



                return MainActivity.toFingerprintText(text);

            }



            case 4: {


                final Result outcome = (Result) input;


                return DownloadListenerProxyApi.DownloadListenerImpl.a(outcome);

            }

            case 5:

            {


                final Result outcome = (Result) input;


                return WebViewClientProxyApi.WebViewClientImpl.c(outcome);
            }

            case 6:

            {



                final Result outcome = (Result) input;



                return WebViewClientProxyApi.WebViewClientImpl.x(outcome);


            }




            // Every kind from 7 up, and any negative kind, ends here.
            default:
            {


                final Result outcome = (Result) input;



                return WebViewClientProxyApi.WebViewClientImpl.p(outcome);

            }



        }


    }






}
