/*
 * Two MotionEvent helpers. One checks that every coordinate an event carries, including history
 * and scroll axes, is finite. The other turns an event into an ACTION_CANCEL with the same
 * pointers but zeroed coordinates, so a gesture can be ended without repeating bad values.
 */
package com.galrafen.kingcinema.app

import android.os.Build
import android.view.MotionEvent

internal fun MotionEvent.hasFiniteInput(): Boolean {
    if (!rawX.isFinite() || !rawY.isFinite()) return false
    for (index in 0 until pointerCount) {
        if (!getX(index).isFinite() || !getY(index).isFinite()) return false
        // Per-pointer raw coordinates are only available from Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            (!getRawX(index).isFinite() || !getRawY(index).isFinite())
        ) {
            return false
        }
        for (historicalIndex in 0 until historySize) {
            if (!getHistoricalX(index, historicalIndex).isFinite() ||
                !getHistoricalY(index, historicalIndex).isFinite()
            ) {
                return false
            }
        }
    }
    if (actionMasked == MotionEvent.ACTION_SCROLL &&
        (!getAxisValue(MotionEvent.AXIS_HSCROLL).isFinite() ||
            !getAxisValue(MotionEvent.AXIS_VSCROLL).isFinite())
    ) {
        return false
    }
    return true
}

internal fun MotionEvent.withSafeCancelCoordinates(): MotionEvent {
    val pointers = Array(pointerCount) { index ->
        MotionEvent.PointerProperties().also { getPointerProperties(index, it) }
    }
    // New PointerCoords start at zero, so no original coordinate is copied.
    val coords = Array(pointerCount) { MotionEvent.PointerCoords() }
    // obtain returns a pooled event that the caller should recycle; x and y precision are set to
    // 1.
    return MotionEvent.obtain(
        downTime,
        eventTime,
        MotionEvent.ACTION_CANCEL,
        pointerCount,
        pointers,
        coords,
        metaState,
        buttonState,
        1f,
        1f,
        deviceId,
        edgeFlags,
        source,
        flags
    )
}
