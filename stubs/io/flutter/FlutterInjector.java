// Stand-in for the Flutter embedding's FlutterInjector (the Flutter engine is the host, not served
// by a registry): holds the process-wide loader that the app installs; the builder makes a default
// loader from the JNI factory and executor when none is given.
package io.flutter;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.loader.FlutterLoader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FlutterInjector {
    private static FlutterInjector instance;

    private final FlutterLoader flutterLoader;

    private FlutterInjector(FlutterLoader flutterLoader) {
        this.flutterLoader = flutterLoader;
    }

    public static synchronized void setInstance(FlutterInjector injector) {
        instance = injector;
    }

    public static synchronized FlutterInjector instance() {
        if (instance == null) instance = new Builder().build();
        return instance;
    }

    public FlutterLoader flutterLoader() { return flutterLoader; }

    public static final class Builder {
        private FlutterLoader flutterLoader;
        private FlutterJNI.Factory flutterJniFactory;
        private ExecutorService executorService;

        public Builder setFlutterLoader(FlutterLoader flutterLoader) {
            this.flutterLoader = flutterLoader;
            return this;
        }

        public Builder setFlutterJNIFactory(FlutterJNI.Factory factory) {
            this.flutterJniFactory = factory;
            return this;
        }

        public Builder setExecutorService(ExecutorService executorService) {
            this.executorService = executorService;
            return this;
        }

        public FlutterInjector build() {
            if (flutterLoader == null) {
                if (flutterJniFactory == null) flutterJniFactory = new FlutterJNI.Factory();
                if (executorService == null) executorService = Executors.newCachedThreadPool();
                flutterLoader = new FlutterLoader(flutterJniFactory.provideFlutterJNI(), executorService);
            }
            return new FlutterInjector(flutterLoader);
        }
    }
}
