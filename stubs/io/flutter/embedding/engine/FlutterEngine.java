// Stand-in for the Flutter embedding's FlutterEngine (the Flutter engine is the host). Creating one
// completes the injector's loader initialisation, as the real engine does; plugins are attached to
// its DartExecutor's messenger and detached when it is destroyed.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final List<FlutterPlugin> attached = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        Context app = context.getApplicationContext();
        FlutterInjector.instance().flutterLoader().ensureInitializationComplete(app, null);
        binding = new FlutterPlugin.FlutterPluginBinding(app, dartExecutor.getBinaryMessenger());
        plugins = plugin -> {
            attached.add(plugin);
            plugin.onAttachedToEngine(binding);
        };
    }

    public DartExecutor getDartExecutor() { return dartExecutor; }

    public PluginRegistry getPlugins() { return plugins; }

    public void destroy() {
        for (FlutterPlugin plugin : attached) plugin.onDetachedFromEngine(binding);
        attached.clear();
        dartExecutor.destroy();
    }
}
