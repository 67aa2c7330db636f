/*
 * Orders map entries by the Boolean in their Pair value, descending: true, then false, then null.
 */
package com.galrafen.kingcinema.app

class KcInternalDlnaCastDiscoverComparator<T>: Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val selectedB = ((b as Map.Entry<*, *>).value as Pair<*, *>).second as Boolean?

        val selectedA = ((a as Map.Entry<*, *>).value as Pair<*, *>).second as Boolean?

        return compareValues(selectedB, selectedA)
    }

}
