/*
 * Outcome of evaluating a transport state: playback confirmed, keep waiting, or rejected.
 */
package com.galrafen.kingcinema.app

internal enum class KcDlnaPlaybackDecision { CONFIRMED, WAIT, REJECTED }
