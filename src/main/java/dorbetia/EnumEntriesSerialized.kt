/*
 * Serialization proxy that records only the enum's class, taken from the entries array's component
 * type. On reading, it passes that class's current constants to O_2.d, whose result replaces the
 * proxy.
 */
package dorbetia

import M3.O_2
import java.io.Serializable

internal class EnumEntriesSerialized<E : Enum<E>>(entries: Array<out E>) : Serializable {
    private val enumClass: Class<E> = entries.javaClass.componentType!! as Class<E>

    private fun readResolve(): Any = O_2.d(enumClass.enumConstants)

    companion object {
        private const val serialVersionUID: Long = 0
    }
}
