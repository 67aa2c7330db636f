package com.galrafen.kingcinema.app

import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.MotionEvent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import java.util.concurrent.atomic.AtomicBoolean

/** Launcher activity: joins the native channels to the engine's messenger and disposes them. */
class MainActivity : FlutterActivity() {
    private val disposers = mutableListOf<() -> Unit>()
    private val screenOffReceiver = ScreenOffReceiver()
    private var gestureDown = false
    private var droppingGesture = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        KcDurableDownloadBridge(this, messenger).let { disposers += it::dispose }
        KcInternalDlnaCast(this, messenger).let { disposers += it::dispose }
        KcNativeCastDiscovery(this, messenger).let { disposers += it::dispose }
        KcNetworkChangeMonitor(this, messenger).let { disposers += it::dispose }
        KcStoryVideoThumbnail(this, messenger).let { disposers += it::dispose }
        flutterEngine.plugins.add(KcDownloadMediaStorePlugin())
        val screenOff = IntentFilter(Intent.ACTION_SCREEN_OFF)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompatHelper.registerReceiverCompat(this, screenOffReceiver, screenOff)
        } else {
            registerReceiver(screenOffReceiver, screenOff)
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        unregisterReceiver(screenOffReceiver)
        disposers.forEach { it() }
        disposers.clear()
        super.cleanUpFlutterEngine(flutterEngine)
    }

    /**
     * Forwards touch events whose input is all finite. A non-finite event ends a gesture that is
     * down with one safe ACTION_CANCEL, and the rest of that gesture is dropped until the next
     * ACTION_DOWN; any other non-finite event is dropped.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked
        if (action == MotionEvent.ACTION_DOWN) droppingGesture = false
        val dispatch = when {
            droppingGesture -> KcTouchDispatch.DROP
            event.hasFiniteInput() -> KcTouchDispatch.FORWARD
            gestureDown -> KcTouchDispatch.CANCEL
            else -> KcTouchDispatch.DROP
        }
        return when (dispatch) {
            KcTouchDispatch.FORWARD -> {
                if (action == MotionEvent.ACTION_DOWN) gestureDown = true
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) gestureDown = false
                super.dispatchTouchEvent(event)
            }
            KcTouchDispatch.CANCEL -> {
                gestureDown = false
                droppingGesture = true
                val cancel = event.withSafeCancelCoordinates()
                try {
                    super.dispatchTouchEvent(cancel)
                } finally {
                    cancel.recycle()
                }
            }
            KcTouchDispatch.DROP -> false
        }
    }

    /** Scroll and other generic events: forwarded when their input is finite, dropped otherwise. */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        event.hasFiniteInput() && super.dispatchGenericMotionEvent(event)

    companion object {
        /** Set by ScreenOffReceiver when the screen turns off after the app was opened. */
        @JvmField
        val screenOffSinceAppOpenCheck = AtomicBoolean(false)
    }
}
