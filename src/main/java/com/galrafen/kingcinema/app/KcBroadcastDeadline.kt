/*
 * Defines a one-method functional interface, so a lambda can supply its cancel action.
 */
package com.galrafen.kingcinema.app

internal fun interface KcBroadcastDeadline {
    fun cancel()
}
