/*
 * Maps transport state and status strings to a playback decision, and stretches the confirmation
 * deadline while the state is transitioning.
 */
package com.galrafen.kingcinema.app

internal object KcDlnaPlaybackPolicy {
  fun evaluate(
    state: String,
    status: String,
    wasBuffering: Boolean = false,
  ): KcDlnaPlaybackDecision = when {
    status.equals("ERROR_OCCURRED", true) -> KcDlnaPlaybackDecision.REJECTED
    // STOPPED or NO_MEDIA_PRESENT rejects only once buffering was seen; before that it falls
    // through to WAIT.
    wasBuffering && (
      state.equals("STOPPED", true) || state.equals("NO_MEDIA_PRESENT", true)
    ) -> KcDlnaPlaybackDecision.REJECTED
    state.equals("PLAYING", true) -> KcDlnaPlaybackDecision.CONFIRMED
    else -> KcDlnaPlaybackDecision.WAIT
  }

  /**
   * TRANSITIONING gets at least 30 s from startedAt, so initial 10_000 with startedAt 0 gives
   * 30_000.
   */
  fun confirmationDeadline(
    initial: Long,
    startedAt: Long,
    state: String,
  ) = if (state.equals("TRANSITIONING", true)) maxOf(initial, startedAt + 30_000L)
    else initial
}
