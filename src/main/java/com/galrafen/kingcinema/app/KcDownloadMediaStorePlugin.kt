/*
 * Keeps at most one bridge alive, created on engine attach and disposed on detach.
 */
package com.galrafen.kingcinema.app

import io.flutter.embedding.engine.plugins.FlutterPlugin

class KcDownloadMediaStorePlugin : FlutterPlugin {
    private var bridge: KcDownloadMediaStoreBridge? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Disposed before the replacement registers, because dispose clears the handler on the
        // same channel name.
        bridge?.dispose()
        bridge = KcDownloadMediaStoreBridge(
            context = binding.applicationContext,
            messenger = binding.binaryMessenger,
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        bridge?.dispose()
        bridge = null
    }
}
