package app.holder

import android.util.Base64
import android.view.View
import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds one of three payload kinds, chosen by the constructor: a 32-byte array, an AtomicBoolean,
 * or a map keyed by view. Callers must know which kind an instance carries.
 */
class ValueHolder {
    @JvmField
    val payload: Serializable

    /**
     * Constructs a ValueHolder instance from a byte array.
     *
     * @param value `ByteArray` to be held, must be 32 bytes in size.
     */
    constructor(value: ByteArray) {
        // The copy is taken before the size check, so later writes to the caller's array never
        // reach the payload.
        val clone = value.copyOf()
        // Any other length throws IllegalArgumentException; a 16-byte array is rejected.
        require((clone.size == 32)) {"Failed requirement."}
        payload = clone
    }

    /**
     * Constructs a ValueHolder instance holding an AtomicBoolean with the given initial value.
     *
     * @param value Initial value of the held AtomicBoolean.
     */
    constructor(value: Boolean) {
        payload = AtomicBoolean(value)
    }

    /**
     * Constructs a ValueHolder instance representing an empty map of target-property pairs.
     */
    constructor() {
        payload = HashMap<Any, Any>()
    }

    /**
     * Retrieves a float value for the given property and target.
     * If the map doesn't contain the target, the property map is null or doesn't
     * contain the property, or the float array is null or empty, returns Float.NaN.
     * Otherwise, returns the first float in the float array retrieved from the map.
     *
     * @param property The name of the property for which to obtain the float value.
     * @param target The target object for which to obtain the float value.
     * @return The retrieved float value, or Float.NaN if any condition is not met.
     */
    fun getFloat(property: String, target: View): Float {
        // Only the no-argument constructor stores a HashMap, so this cast throws
        // ClassCastException on a byte-array or Boolean holder.
        val current: HashMap<View, HashMap<String, FloatArray?>> =
            payload as HashMap<View, HashMap<String, FloatArray?>>
        if (current.containsKey(target)) {
            val properties: HashMap<String, FloatArray?>? = current.get(target)
            if (properties == null || !properties.containsKey(property)) {
                return Float.NaN
            } else {
                val value: FloatArray? = properties.get(property)
                // An empty array yields NaN instead of an index error.
                if (value == null || !(value.size != 0)) {
                    return Float.NaN
                } else {
                    return value.get(0)
                }
            }
        } else {
            return Float.NaN
        }
    }

    companion object {
        @JvmStatic
        fun decodeBase64Url(input: String): ByteArray {
            // Maps the URL-safe alphabet back to the standard one before decoding, so "a-_b"
            // decodes as "a+/b".
            return Base64.decode(
                input.replace('-', '+').replace('_', '/'),
                Base64.DEFAULT
            )
        }
    }
}
