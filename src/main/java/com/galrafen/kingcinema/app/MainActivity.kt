package com.galrafen.kingcinema.app

import android.content.Intent
import android.content.IntentFilter
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import java.util.concurrent.atomic.AtomicBoolean

/** Launcher activity: joins the native channels to the engine's messenger and disposes them. */
class MainActivity : FlutterActivity() {
    private val disposers = mutableListOf<() -> Unit>()
    private val screenOffReceiver = ScreenOffReceiver()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        KcDurableDownloadBridge(this, messenger).let { disposers += it::dispose }
        KcInternalDlnaCast(this, messenger).let { disposers += it::dispose }
        KcNativeCastDiscovery(this, messenger).let { disposers += it::dispose }
        KcNetworkChangeMonitor(this, messenger).let { disposers += it::dispose }
        KcStoryVideoThumbnail(this, messenger).let { disposers += it::dispose }
        flutterEngine.plugins.add(KcDownloadMediaStorePlugin())
        ActivityCompatHelper.registerReceiverCompat(this, screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        unregisterReceiver(screenOffReceiver)
        disposers.forEach { it() }
        disposers.clear()
        super.cleanUpFlutterEngine(flutterEngine)
    }

    companion object {
        /** Set by ScreenOffReceiver when the screen turns off after the app was opened. */
        @JvmField
        val screenOffSinceAppOpenCheck = AtomicBoolean(false)
    }
}
