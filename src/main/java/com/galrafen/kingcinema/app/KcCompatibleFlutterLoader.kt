/*
 * Extends FlutterLoader so that both the blocking and the asynchronous initialization paths pass
 * the engine arguments through backend.initializationArgs before calling the base loader. The
 * backend is fixed at construction, so every initialization through this loader gets the same
 * argument rewriting, while the context, handler and callback pass through unchanged.
 */
package com.galrafen.kingcinema.app

import android.content.Context
import android.os.Handler
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.embedding.engine.loader.FlutterLoader
import java.util.concurrent.ExecutorService

internal class KcCompatibleFlutterLoader(
    private val backend: KcRendererPolicy.Backend,
    flutterJNI: FlutterJNI,
    executor: ExecutorService
) : FlutterLoader(
    flutterJNI,
    executor
) {
    override fun ensureInitializationComplete(
        context: Context,
        args: Array<out String>?
    ) {
        super.ensureInitializationComplete(
            context,
            backend.initializationArgs(
                args
            )
        )
    }

    override fun ensureInitializationCompleteAsync(
        context: Context,
        args: Array<out String>?,
        callbackHandler: Handler,
        callback: Runnable
    ) {
        super.ensureInitializationCompleteAsync(
            context,
            backend.initializationArgs(
                args
            ),
            callbackHandler,
            callback
        )
    }
}
