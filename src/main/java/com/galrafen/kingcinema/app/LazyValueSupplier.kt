/*
 * invoke runs one of three deferred calls chosen by kind, casting arg to the type that branch
 * needs. Kind 0 collects startup diagnostics from an ApplicationExitInfo, kind 1 passes a
 * ComponentActivity to ComponentActivity.l, and any other kind returns the result of f_2.b_2 for
 * an f_2 argument.
 */
package com.galrafen.kingcinema.app

import android.app.ApplicationExitInfo
import androidx.activity.ComponentActivity
import u1.f_2
import java.io.File

internal class LazyValueSupplier(@JvmField val arg: Any?, @JvmField val kind: Int) : Function0<Any?> {
    override fun invoke(): Any? = when (kind) {
        0 -> KcOwnProcessExitSummary.collectStartupDiagnostics(arg as ApplicationExitInfo)
        1 -> ComponentActivity.l(arg as ComponentActivity)
        else -> {
            val configuration = arg as f_2
            // A named database may be placed in the no-backup files directory.
            val helper = if (configuration.b != null && configuration.d) {
                val noBackupFilesDir = configuration.a.noBackupFilesDir
                val databaseFile = File(noBackupFilesDir, configuration.b!!)
                val databaseFilePath = databaseFile.absolutePath
                f_2.b_2(
                    configuration.a,
                    databaseFilePath,
                    f_2.a_2(),
                    configuration.c,
                    configuration.e
                )
            } else {
                f_2.b_2(
                    configuration.a,
                    configuration.b,
                    f_2.a_2(),
                    configuration.c,
                    configuration.e
                )
            }
            // Write-ahead logging follows n before the result is returned.
            helper.setWriteAheadLoggingEnabled(configuration.n)
            helper
        }
    }
}
