/*
 * Presents an enum's constants as a read-only list that answers lookups through each constant's
 * ordinal rather than by scanning. When written, it swaps itself for a serialization proxy.
 */
package app.enums

import text.ResponseMessages
import java.io.InvalidObjectException
import java.io.ObjectInputStream
import java.io.Serializable
import kotlin.collections.AbstractList

class EnumEntriesList<T : Enum<T>>(@JvmField val entries: Array<T>) : AbstractList<T>(), EnumEntries<T>, Serializable {
    override val size: Int
        get() = entries.size

    override operator fun contains(element: T): Boolean {
        val ordinal = element.ordinal
        // An element counts as found only if the slot at its ordinal holds that same constant;
        // getOrNull turns an out-of-range ordinal into a miss rather than an exception.
        return entries.getOrNull(ordinal) == element
    }

    override operator fun get(index: Int): T {
        val length = entries.size
        if (index < 0 || index >= length) {
            throw IndexOutOfBoundsException(ResponseMessages.format(index, length, "index: ", ", size: "))
        }
        return entries[index]
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) == element) ordinal else -1
    }

    /**
     * Each constant appears once, so its last index equals its first.
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)

    private fun writeReplace(): Any = EnumEntriesSerialized(entries)

    /** Direct deserialization is rejected; instances are restored through the serialization proxy. */
    private fun readObject(stream: ObjectInputStream) {
        throw InvalidObjectException("Deserialization is supported via proxy only")
    }
}
