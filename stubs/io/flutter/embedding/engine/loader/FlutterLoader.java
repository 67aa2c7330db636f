// Stand-in for the Flutter embedding's FlutterLoader (the engine is the host): initialisation hands
// the caller's switches to FlutterJNI once; the async form does it on the executor and then posts
// the callback to the given handler.
package io.flutter.embedding.engine.loader;

import android.content.Context;
import android.os.Handler;
import io.flutter.embedding.engine.FlutterJNI;
import java.util.concurrent.ExecutorService;

public class FlutterLoader {
    private final FlutterJNI flutterJNI;
    private final ExecutorService executorService;
    private boolean initialized;

    public FlutterLoader(FlutterJNI flutterJNI, ExecutorService executorService) {
        this.flutterJNI = flutterJNI;
        this.executorService = executorService;
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        synchronized (this) {
            if (initialized) return;
            flutterJNI.init(args);
            initialized = true;
        }
    }

    public void ensureInitializationCompleteAsync(Context applicationContext, String[] args,
            Handler callbackHandler, Runnable callback) {
        executorService.execute(() -> {
            ensureInitializationComplete(applicationContext, args);
            callbackHandler.post(callback);
        });
    }

    public FlutterJNI getFlutterJNI() { return flutterJNI; }
}
