/*
 * Sets up the process before Flutter starts. It picks a renderer backend from the SDK level,
 * Vulkan support and whether the GPU looks emulated, then installs a FlutterInjector whose loader
 * carries that backend. It also supplies a WorkManager configuration that tolerates full storage,
 * creates notification channels at startup, and logs lifecycle timing for Google's fullscreen ad
 * activity. The injector work lives in attachBaseContext because that runs before onCreate and
 * before any component reads FlutterInjector.
 */
package com.galrafen.kingcinema.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.core.util.Consumer
import androidx.work.Configuration
import io.flutter.FlutterInjector
import io.flutter.app.FlutterApplication
import io.flutter.embedding.engine.FlutterJNI
import java.util.WeakHashMap
import java.util.concurrent.Executors

/**
 * Application subclass that selects a Flutter renderer backend before the engine starts.
 */
class KcApplication : FlutterApplication(), Configuration.Provider {
    /**
     * A new configuration is built on each read. Its error consumer logs and swallows only the
     * failures that KcDownloadStorage.isFull recognises, and rethrows every other throwable
     * unchanged.
     */
    override val workManagerConfiguration: Configuration
        get() {
            val builder = Configuration.Builder()
            builder.setInitializationExceptionHandler(Consumer<Throwable> { error ->
                if (KcDownloadStorage.isFull(error)) {
                    Log.w("KC_DOWNLOAD_WORK", "WorkManager storage is full")
                } else {
                    throw error
                }
            })
            return builder.build()
        }

    /**
     * Maps each ad activity to the elapsedRealtime of its created callback. Weak keys stop a
     * leftover entry from keeping an activity alive, although the destroyed callback normally
     * removes the entry anyway.
     */
    private val fullscreenAdCreatedAt = WeakHashMap<Activity, Long>()

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)

        // Both the hardware-level feature and the version feature at the given level must be
        // reported. A RuntimeException from the package manager is treated as no Vulkan.
        val hasRuntimeVulkan = try {
            packageManager.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL) &&
                packageManager.hasSystemFeature(
                    PackageManager.FEATURE_VULKAN_HARDWARE_VERSION,
                    4198400, // Vulkan 1.1
                )
        } catch (e: RuntimeException) {
            false
        }
        val backend = KcRendererPolicy.select(
            sdkInt = Build.VERSION.SDK_INT,
            hasRuntimeVulkan = hasRuntimeVulkan,
            emulatedGpu = KcRendererPolicy.isEmulatedGpu(
                fingerprint = Build.FINGERPRINT,
                hardware = Build.HARDWARE,
                model = Build.MODEL,
            ),
        )

        // Install our loader before any embedding class reads FlutterInjector.instance().
        val jniFactory = FlutterJNI.Factory()
        // One cached pool serves both the injector and the custom loader, so loader work and other
        // injector tasks share the same threads.
        val loaderExecutor = Executors.newCachedThreadPool()
        val injector = FlutterInjector.Builder()
            .setFlutterJNIFactory(jniFactory)
            .setExecutorService(loaderExecutor)
            .setFlutterLoader(
                KcCompatibleFlutterLoader(
                    backend = backend,
                    flutterJNI = jniFactory.provideFlutterJNI(),
                    executor = loaderExecutor,
                ),
            )
            .build()
        FlutterInjector.setInstance(injector)

        Log.i(
            "KC_RENDERER",
            "backend=${backend.name.lowercase()} api=${Build.VERSION.SDK_INT}",
        )
    }

    override fun onCreate() {
        super.onCreate()
        // Runs in onCreate, so the channels exist before any activity or worker needs them.
        KcNotificationChannels.ensure(this)
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private fun isGoogleFullscreenAd(activity: Activity): Boolean =
                activity.javaClass.name == "com.google.android.gms.ads.AdActivity"

            private fun record(activity: Activity, phase: String) {
                if (!isGoogleFullscreenAd(activity)) return
                val now = SystemClock.elapsedRealtime()
                // Events that arrive before any created record, or after the entry is gone, log
                // elapsed_ms=0. For example, created at 5000 and paused at 5420 logs
                // elapsed_ms=420.
                val createdAt = fullscreenAdCreatedAt[activity] ?: now
                if (phase == "created") fullscreenAdCreatedAt[activity] = now
                Log.i(
                    "KC_AD_ACTIVITY",
                    "phase=$phase elapsed_ms=${now - createdAt} finishing=${activity.isFinishing} destroyed=${activity.isDestroyed}",
                )
                // Removal happens after logging, so the destroyed line still reports its elapsed
                // time.
                if (phase == "destroyed") fullscreenAdCreatedAt.remove(activity)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = record(activity, "created")
            override fun onActivityStarted(activity: Activity) = record(activity, "started")
            override fun onActivityResumed(activity: Activity) = record(activity, "resumed")
            override fun onActivityPaused(activity: Activity) = record(activity, "paused")
            override fun onActivityStopped(activity: Activity) = record(activity, "stopped")
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = record(activity, "destroyed")
        })
    }
}
