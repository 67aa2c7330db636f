/*
 * Dispatches the invoke argument by kind: a Continuation goes to WorkSpecDao_Impl.H, a File to
 * KcDownloadStorage.parentDirectory, and for every other kind a Result to WebChromeClientImpl.f;
 * nothing but kind is stored.
 */
package androidx.work.impl.model;

import kotlin.jvm.functions.Function1;

import com.galrafen.kingcinema.app.KcDownloadStorage;

import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi;

import kotlin.Result;

import s1.Continuation;

import java.io.File;

public final class WorkSpecOrWebChromeCall implements Function1 {
    // selects which of the bundled calls invoke() makes
    public final int kind;

    public WorkSpecOrWebChromeCall(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object input) {
        // The argument's runtime type must match the kind, since each branch casts
        // unconditionally; a File passed with kind 0 throws ClassCastException.
        switch (this.kind) {


            case 0:
            {

            final Continuation connection=(Continuation) input;





                return WorkSpecDao_Impl.H(connection);
            }





            case 1:
                {


                final File file = (File) input;
                return KcDownloadStorage.parentDirectory(file);

            }
            default: {


           final Result outcome = (Result) input;

            return WebChromeClientProxyApi.WebChromeClientImpl.f(outcome);

            }
        }
    }
}
