/*
 * Presents an enum's constants as a read-only list backed by the given array, relying on each
 * constant sitting at the index equal to its ordinal. That layout lets contains, indexOf and
 * lastIndexOf answer with one bounds check and one comparison instead of a scan. Serialization is
 * redirected through EnumEntriesSerialized.
 */
package dorbetia

import java.io.InvalidObjectException
import java.io.ObjectInputStream
import java.io.Serializable
import kotlin.enums.EnumEntries

internal class EnumEntriesList<T : Enum<T>>(val entries: Array<out T>) : AbstractList<T>(), EnumEntries<T>, Serializable {

    override val size: Int
        get() = entries.size

    // Entries are stored by ordinal, so membership is a single lookup.
    override fun contains(element: T): Boolean {
        val ordinal = element.ordinal
        return ordinal >= 0 && ordinal < entries.size && entries[ordinal] == element
    }

    override operator fun get(index: Int): T {
        // An out-of-range index throws, with both the index and the size in the message.
        if (index < 0 || index >= entries.size)
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        return entries[index]
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        // Identity comparison is enough because each enum constant is a single instance.
        return if (ordinal >= 0 && ordinal < entries.size && entries[ordinal] === element) ordinal else -1
    }

    override fun lastIndexOf(element: T): Int {
        val ordinal = element.ordinal
        // The result always equals indexOf, since a constant can sit only at its ordinal.
        return if (ordinal >= 0 && ordinal < entries.size && entries[ordinal] === element) ordinal else -1
    }

    /**
     * Serialization writes an EnumEntriesSerialized in place of this list.
     */
    private fun writeReplace(): Any = EnumEntriesSerialized(entries)
    /**
     * Any stream that tries to rebuild this class directly is rejected, so the proxy is the only
     * way back.
     */
    private fun readObject(input: ObjectInputStream): Unit = throw InvalidObjectException("Deserialization is supported via proxy only")
}
