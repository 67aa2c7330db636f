/*
 * Handles broadcasts from the download notification's buttons by mapping each action to a command
 * word, validating it with KcDownloadNotificationCommand.create and passing it to
 * KcDownloadNotificationCommandWorker. goAsync keeps the broadcast alive after onReceive returns.
 */
package com.galrafen.kingcinema.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class KcDownloadNotificationActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val command: String =
      when (intent.action) {
        KcDownloadNotificationActions.actionPause -> "pause"
        KcDownloadNotificationActions.actionResume -> "resume"
        // Unknown actions, and commands rejected by create, end the broadcast without doing
        // anything.
        KcDownloadNotificationActions.actionCancel -> "cancel"
        else -> return
      }
    val parsed: KcDownloadNotificationCommand =
      KcDownloadNotificationCommand.create(
            intent.getStringExtra(KcDownloadNotificationActions.extraJobId).orEmpty(),
            command,
          )
        ?: return
    // The pending broadcast is finished only when enqueueFromReceiver invokes the callback passed
    // to it.
    val pending: PendingResult = goAsync()
    KcDownloadNotificationCommandWorker.enqueueFromReceiver(
      context,
      parsed,
      { pending.finish() },
    )
  }
}
