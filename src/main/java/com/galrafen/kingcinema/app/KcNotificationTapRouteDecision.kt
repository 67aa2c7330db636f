/*
 * One tap outcome; externalUrl stays empty unless the destination is EXTERNAL.
 */
package com.galrafen.kingcinema.app

data class KcNotificationTapRouteDecision(
    val destination: KcNotificationTapDestination,
    val externalUrl: String = "",
)
