/*
 * Holds two decision rules for notification commands, one for checking a job's owner lease and one
 * for choosing the job a command applies to.
 */
package com.galrafen.kingcinema.app

object KcDownloadNotificationCommandPolicy {
  /**
   * Returns true only if the owner is flutter, the lease ends strictly after now and the state is
   * one of the two flutter states.
   */
  fun hasLiveFlutterOwner(state: String, owner: String, leaseUntil: Long, now: Long): Boolean {
    return owner == "flutter" && leaseUntil > now &&
        state in listOf("flutter_running", "flutter_terminal")
  }

  fun <T> selectTarget(
    id: String,
    findExplicit: (String) -> T?,
    firstActive: () -> T?,
    state: (T) -> String,
  ): T? {
    // A blank id falls back to the first active job.
    val normalized: String = id.trim()
    val target: T =
        (if (normalized.isEmpty()) {
          firstActive()
        } else {
          findExplicit(normalized)
        })
        ?: return null
    // Jobs in a terminal state return null, so a command never targets a finished job.
    return when (state(target)) {
      "completed", "cancelled", "invalid_media" -> null
      else -> target
    }
  }
}
