/**
 * Returns true if the two objects are equal, using an element-wise deep equality for Lists and Maps.
 *
 * `null` elements are considered equal only to `null` (null == null, null != anything else).
 */
fun deepEquals(a: Any?, b: Any?): Boolean {
    // Primitive arrays compare by content only when both have the same array type; a ByteArray
    // paired with an IntArray falls through to ==.
    if (a is ByteArray && b is ByteArray) {
        return a contentEquals b
    }
    if (a is IntArray && b is IntArray) {
        return a contentEquals b
    }
    if (a is LongArray && b is LongArray) {
        return a contentEquals b
    }
    if (a is DoubleArray && b is DoubleArray) {
        return a contentEquals b
    }
    if (a is Array<*> && b is Array<*>) {
        // Object arrays and lists recurse element by element, so nested lists, maps and arrays
        // inside them also compare deeply.
        return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
    }
    if (a is List<*> && b is List<*>) {
        return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
    }
    if (a is Map<*, *> && b is Map<*, *>) {
        // containsKey is needed because b[key] yields null both for a missing key and for a key
        // mapped to null.
        return a.size == b.size && a.all {
            (b as Map<*, *>).containsKey(it.key) &&
            deepEquals(it.value, b[it.key])
        }
    }
    // Everything else, including an Array paired with a List, uses ordinary equals.
    return a == b
}
