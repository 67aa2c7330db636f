// Stand-in for the Flutter embedding's FlutterJNI (the native engine is the host): keeps the
// command-line switches that the loader started the engine with.
package io.flutter.embedding.engine;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FlutterJNI {
    private volatile List<String> engineSwitches = Collections.emptyList();

    public void init(String[] args) {
        engineSwitches = args == null ? Collections.emptyList() : Arrays.asList(args.clone());
    }

    public List<String> getEngineSwitches() { return engineSwitches; }

    public static class Factory {
        public FlutterJNI provideFlutterJNI() { return new FlutterJNI(); }
    }
}
