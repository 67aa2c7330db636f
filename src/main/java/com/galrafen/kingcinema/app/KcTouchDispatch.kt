/*
 * Lists the three dispatch outcomes for a touch event: forward, drop, cancel.
 */
package com.galrafen.kingcinema.app

internal enum class KcTouchDispatch {
    FORWARD,
    DROP,
    CANCEL
}
