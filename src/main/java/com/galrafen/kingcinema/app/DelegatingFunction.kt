/*
 * Wraps a download bridge or an executor host as a one-argument function, with the mode fixed at
 * construction choosing how each argument is handled.
 */
package com.galrafen.kingcinema.app

import androidx.media3.common.util.p_2

import events.Event

import executing.ExecutorHost

class DelegatingFunction(@JvmField val delegate: Any, @JvmField val mode: Int) :
    Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // Any mode other than 0 and 1 takes the executor path, and a delegate or argument of the
        // wrong type fails with ClassCastException only when invoked.
        return when (mode) {
            0 -> (delegate as KcDownloadMediaStoreBridge).postToMainThread(p1 as Runnable)
            1 -> (delegate as KcDownloadMediaStoreBridge).runInBackground(p1 as Runnable)
            else -> {
                val host = delegate as ExecutorHost
                host.executor.execute(
                    p_2(12, host, p1 as Event),
                )
                Unit
            }
        }
    }
}
