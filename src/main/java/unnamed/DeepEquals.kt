/*
 * Compares two values structurally, recursing into object arrays, lists and maps so that nested
 * arrays are compared by content rather than by identity.
 */
package unnamed

import java.util.Arrays

@Suppress("UNCHECKED_CAST")
public fun deepEquals(a: Any?, b: Any?): Boolean {
   return if (a is ByteArray && b is ByteArray) {
      Arrays.equals(a, b)
   } else if (a is IntArray && b is IntArray) {
      Arrays.equals(a, b)
   } else if (a is LongArray && b is LongArray) {
      Arrays.equals(a, b)
   } else if (a is DoubleArray && b is DoubleArray) {
      Arrays.equals(a, b)
   } else if (a is Array<*> && b is Array<*>) {
      // Elements are compared by position, so arrayOf(byteArrayOf(1)) and a separate
      // arrayOf(byteArrayOf(1)) are equal through the ByteArray branch.
      if (a.size != b.size) {
         return false
      } else {
         for (index in a.indices) {
            if (!deepEquals(a[index], b[index])) {
               return false
            }
         }

         true
      }
   } else if (a is List<*> && b is List<*>) {
      if (a.size != b.size) {
         return false
      } else {
         for (index in a.indices) {
            if (!deepEquals(a[index], b[index])) {
               return false
            }
         }

         true
      }
   } else if (a is Map<*, *> && b is Map<*, *>) {
      if (a.size != b.size) {
         return false
      } else if (a.isEmpty()) {
         true
      } else {
         val other = b as Map<Any?, Any?>
         for ((key, value) in a) {
            // containsKey separates a missing key from a key mapped to null: {k=null} against
            // {x=null} gives other[k] == null, yet the result is still false.
            if (!other.containsKey(key) || !deepEquals(value, other[key])) {
               return false
            }
         }

         true
      }
   } else {
      // An array against a list, such as arrayOf(1) and listOf(1), lands here and is unequal; two
      // nulls are equal.
      a == b
   }
}
