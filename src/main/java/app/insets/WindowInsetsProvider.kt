/*
 * Reads the current window metrics from the context's WindowManager and wraps their insets as a
 * WindowInsetsCompat with no view attached.
 */
package app.insets

import android.content.Context
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat

object WindowInsetsProvider {
    fun computeWindowInsets(context: Context): WindowInsetsCompat {
        val windowInsets = context.getSystemService(WindowManager::class.java)!!.currentWindowMetrics.windowInsets
        return WindowInsetsCompat.toWindowInsetsCompat(windowInsets, null)
    }
}
