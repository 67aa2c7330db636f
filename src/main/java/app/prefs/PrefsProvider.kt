/*
 * Supplies SharedPreferences lazily, as a zero-argument function that opens the preferences file
 * named by prefsName.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences

import kotlin.jvm.internal.Lambda

public class PrefsProvider(public val context: Context, public val prefsName: String) :
    Lambda<SharedPreferences>(0), () -> SharedPreferences {
    /**
     * Each call asks the context again, with mode 0 (MODE_PRIVATE).
     */
    override fun invoke(): SharedPreferences {
        return context.getSharedPreferences(prefsName, 0)
    }
}
