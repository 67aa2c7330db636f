/*
 * Validates and normalizes a job id and command word coming from a notification action.
 */
package com.galrafen.kingcinema.app

import java.util.Locale

data class KcDownloadNotificationCommand(
  val jobId: String,
  val command: String,
) {
  companion object {
    fun create(jobId: String, command: String): KcDownloadNotificationCommand? {
      // For example, " Pause " becomes pause, and any word outside the three known commands gives
      // null.
      val normalizedCommand: String = command.trim().lowercase(Locale.ROOT)
      if (normalizedCommand !in listOf("pause", "resume", "cancel")) {
        return null
      }
      // The length limit applies before trimming, and a blank id is accepted.
      if (jobId.length > 1024 || jobId.contains('\u0000')) {
        return null
      }
      return KcDownloadNotificationCommand(
        jobId = jobId.trim(),
        command = normalizedCommand,
      )
    }
  }
}
