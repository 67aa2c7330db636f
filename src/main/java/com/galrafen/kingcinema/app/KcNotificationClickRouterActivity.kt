/*
 * Serves as a short-lived trampoline for notification taps: every intent, whether from a first
 * launch or a repeat, is routed once, and then the activity finishes without animation. Routing
 * flattens the intent extras into a string map and asks KcNotificationTapRoutePolicy for a
 * destination. Unless the tap is dropped, it then records an opened receipt. Finally it opens an
 * http(s) link outside the app, forwards the original intent to MainActivity, or only logs.
 */
package com.galrafen.kingcinema.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log

class KcNotificationClickRouterActivity : Activity() {

    /**
     * finish runs first and the zero transition right after it, so the activity closes with no
     * exit animation.
     */
    private fun finishWithoutAnimation() {
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    /**
     * Rebuilds the tap as an explicit intent to MainActivity, copying the action, data, categories
     * and a fresh Bundle of the extras. SINGLE_TOP with CLEAR_TOP lets an existing MainActivity
     * receive it in onNewIntent, after the activities above it are closed, instead of stacking a
     * new instance. A null source starts nothing.
     */
    private fun forwardToMainActivity(source: Intent?) {
        if (source == null) return
        val forward = Intent(this, MainActivity::class.java).apply {
            action = source.action
            data = source.data
            source.categories?.forEach { addCategory(it) }
            source.extras?.let { replaceExtras(Bundle(it)) }
            addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            )
        }
        startActivity(forward)
    }

    /**
     * Flattens extras to text: null values are skipped and every other value becomes its toString,
     * so an Int extra 5 arrives as "5". A missing or empty bundle gives an empty map.
     */
    private fun notificationData(source: Intent?): Map<String, String> {
        val extras = source?.extras ?: return emptyMap()
        if (extras.keySet().isEmpty()) return emptyMap()
        return buildMap {
            for (key in extras.keySet()) {
                @Suppress("DEPRECATION")
                val value = extras.get(key) ?: continue
                put(key, value.toString())
            }
        }
    }

    /**
     * Returns true only once an activity has been started for the link. It returns false for
     * anything other than http or https with a host, when no other app can open the link, or when
     * starting fails.
     */
    private fun openOutsideKingCinema(rawUrl: String): Boolean {
        val uri = runCatching { Uri.parse(rawUrl) }.getOrNull() ?: return false
        if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.host.isNullOrEmpty()) return false

        val browsable = Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val resolved = packageManager
            .queryIntentActivities(browsable, PackageManager.MATCH_DEFAULT_ONLY)
        // Handlers from this app are removed so that a tap can never loop back into this app.
        val candidates = resolved
            .filterNot { it.activityInfo.packageName == packageName }
        if (candidates.isEmpty()) return false

        val defaultTarget = packageManager.resolveActivity(
            browsable,
            PackageManager.MATCH_DEFAULT_ONLY
        )
        val defaultPackage = defaultTarget?.activityInfo?.packageName.orEmpty()
        val defaultName = defaultTarget?.activityInfo?.name.orEmpty()
        // A default counts only when resolveActivity names a concrete activity outside this app;
        // with no default set, the system returns its resolver from the android package. Example:
        // with this app plus one browser and no default, the resolver comes back, this flag is
        // false, candidates holds one entry, and the browser is started by explicit component.
        val hasSingleEligibleDefault =
            defaultPackage.isNotEmpty() &&
                defaultPackage != packageName &&
                defaultPackage != "android" &&
                !defaultName.contains("ResolverActivity")

        // Any exception from starting an activity is logged by its class name and reported as
        // false.
        return runCatching {
            if (hasSingleEligibleDefault) {
                startActivity(browsable)
                true
            } else if (candidates.size == 1) {
                val target = candidates.first().activityInfo
                startActivity(
                    Intent(browsable).setComponent(
                        ComponentName(target.packageName, target.name)
                    )
                )
                true
            } else {
                // Keep this app's own handlers out of the chooser
                val excluded = resolved
                    .filter { it.activityInfo.packageName == packageName }
                    .map { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }
                    .toTypedArray()
                // The chooser needs its own NEW_TASK flag; the exclusion extra is added only when
                // this app itself matched the link.
                val chooser = Intent.createChooser(browsable, null).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    if (excluded.isNotEmpty()) {
                        putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excluded)
                    }
                }
                startActivity(chooser)
                true
            }
        }.getOrElse { error ->
            Log.w(
                logTag,
                "external_only failed=${error::class.java.simpleName}"
            )
            false
        }
    }

    /**
     * The policy gets the action, the flattened data and the current time in whole seconds. The
     * receipt is requested before navigation, so it goes out whether or not the launch then
     * succeeds.
     */
    private fun route(source: Intent?) {
        val data = notificationData(source)
        val decision = KcNotificationTapRoutePolicy.decide(
            action = source?.action,
            data = data,
            nowEpochSeconds = System.currentTimeMillis() / 1000L
        )

        if (decision.destination != KcNotificationTapDestination.DROP) {
            KcNotificationReceipts.pushOpenedAsync(applicationContext, data)
        }

        when (decision.destination) {
            KcNotificationTapDestination.EXTERNAL -> {
                // The URL comes from the policy decision, not from the raw intent; a false result
                // is only logged and never falls back to the app.
                val opened = openOutsideKingCinema(decision.externalUrl)
                Log.i(
                    logTag,
                    "external_only opened=$opened"
                )
            }
            KcNotificationTapDestination.FLUTTER -> forwardToMainActivity(source)
            KcNotificationTapDestination.DROP -> Log.w(
                logTag,
                "tap dropped fail_closed"
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        route(intent)
        finishWithoutAnimation()
    }

    /**
     * setIntent makes later reads of intent return this tap; routing and finishing then run
     * exactly as in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        route(intent)
        finishWithoutAnimation()
    }

    private companion object {
        const val logTag = "KC_NOTIFICATION_ROUTER"
    }
}
