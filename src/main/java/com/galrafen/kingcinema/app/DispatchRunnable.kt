/*
 * Routes a deferred result to one of four receivers chosen by kind, so one Runnable type can be
 * posted for all of them.
 */
package com.galrafen.kingcinema.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import io.flutter.plugins.imagepicker.ImagePickerDelegate

/** Runnable that hands [payload] to [host]; [kind] selects the handler and [mode] is passed through to it. */
internal class DispatchRunnable(
    val host: Any,
    val mode: Int,
    val kind: Int,
    val payload: Any,
) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> KcInternalDlnaCast.deliverResult(host as KcInternalDlnaCast, mode, payload as Map<String, Any?>)
            1 -> {
                val registry: g.f_2 = host as ComponentActivity.f
                val result = (payload as h.a_2.a_3<*>).a
                // For kind 1, mode is used as an index into registry.a to find a string key; if
                // there is no key, the result is dropped.
                val key = registry.a[mode] as String?
                if (key != null) {
                    val entry = registry.e[key] as g.f_2.a_2<*>?
                    if (entry?.a == null) {
                        // No callback registered yet: keep the result as pending.
                        registry.g.remove(key)
                        registry.f[key] = result
                    } else {
                        val callback = entry.a as g.b_2<Any?>
                        // The callback runs only when the key is actually removed from registry.d,
                        // so a key that is absent from registry.d gets no delivery.
                        if (registry.d.remove(key)) {
                            callback.a(result)
                        }
                    }
                }
            }
            2 -> ImagePickerDelegate.d(host as ImagePickerDelegate, mode, payload as Intent)
            else -> (host as u.m_2)
                    .onGreatestScrollPercentageIncreased(mode, payload as Bundle)
        }
    }
}
