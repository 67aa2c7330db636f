/*
 * Defines a closed set of four outcome constants for callers to branch on.
 */
package com.galrafen.kingcinema.app

enum class KcNativeHlsOutcome {
    Completed,
    Retry,
    NeedsFlutterRefresh,
    Cancelled,
}
