/*
 * Chooses where a notification tap goes by checking in order. A non-tap is dropped. A URL from the
 * trusted FCM router check comes next, then a direct URL from the data, and anything else goes to
 * Flutter.
 */
package com.galrafen.kingcinema.app

internal object KcNotificationTapRoutePolicy {
    fun decide(
        action: String?,
        data: Map<String, String>,
        nowEpochSeconds: Long,
    ): KcNotificationTapRouteDecision {
        if (!KcNotificationIntentClassifier.isNotificationTap(action, data)) {
            return KcNotificationTapRouteDecision(KcNotificationTapDestination.DROP)
        }

        val fallbackUrl = KcNotificationIntentClassifier.directExternalUrlForTrustedFcmRouter(
            action = action,
            data = data,
            nowEpochSeconds = nowEpochSeconds,
        )
        if (fallbackUrl.isNotEmpty()) {
            return KcNotificationTapRouteDecision(KcNotificationTapDestination.EXTERNAL, fallbackUrl)
        }

        val directUrl = KcNotificationIntentClassifier.directExternalUrl(data)
        if (directUrl.isNotEmpty()) {
            return KcNotificationTapRouteDecision(KcNotificationTapDestination.EXTERNAL, directUrl)
        }

        // Data that claims an external route but yielded no usable URL is dropped rather than
        // passed to Flutter.
        return if (KcNotificationIntentClassifier.claimsExternalRoute(data)) {
            KcNotificationTapRouteDecision(KcNotificationTapDestination.DROP)
        } else {
            KcNotificationTapRouteDecision(KcNotificationTapDestination.FLUTTER)
        }
    }
}
