// Stand-in for the Flutter embedding's PluginRegistry (the Flutter engine is the host).
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
