/*
 * Sorts cast devices by name, ignoring case via root-locale lowercasing.
 */
package com.galrafen.kingcinema.app

import java.util.Locale

internal class KcInternalDlnaCastSnapshotComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as KcInternalDlnaCast.Device).name.lowercase(Locale.ROOT),
        (b as KcInternalDlnaCast.Device).name.lowercase(Locale.ROOT),
    )
}
