/*
 * Orders map entries by the Boolean in their Pair value, descending: true, then false, then null.
 */
package com.galrafen.kingcinema.app

class KcInternalDlnaCastDiscoverComparator<T>: Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val selectedA = ((b as Map.Entry<*, *>).value as Pair<*, *>).second as Boolean?

        val selectedB = ((a as Map.Entry<*, *>).value as Pair<*, *>).second as Boolean?

        return compareValues(selectedA, selectedB)
    }

}
