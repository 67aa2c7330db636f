package app.enums

import app.credentials.CredentialErrorFactory
import java.io.Serializable

/** Serialization proxy that keeps only the enum class and rebuilds the entries from it. */
@Suppress("UNCHECKED_CAST")
class EnumEntriesSerialized<E : Enum<E>> : Serializable {
    @JvmField
    val enumClass: Class<E>

    constructor(entries: Array<E>) {
        // The array's component type is the enum class. Only the class is serialized, not the
        // entries.
        enumClass = entries::class.java.componentType!! as Class<E>
    }

    /**
     * On read, the list is rebuilt from the enum class's current constants.
     */
    private fun readResolve(): Any =
        CredentialErrorFactory.toEnumEntries(enumClass.enumConstants)

    companion object {
        private const val serialVersionUID: Long = 0
    }
}
