/*
 * Sets a shared MainActivity flag once the screen turns off.
 */
package com.galrafen.kingcinema.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScreenOffReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions leave the flag untouched, and nothing here resets it.
        if (intent.action == Intent.ACTION_SCREEN_OFF) {
            MainActivity.screenOffSinceAppOpenCheck.set(true)
        }
    }
}
