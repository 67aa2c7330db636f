package app.dispatch

import androidx.work.impl.WorkDatabase_Impl
import java.util.Collections
import java.util.IdentityHashMap

/**
 * keys and values are untyped so one class can hold either a database with an identity set, or
 * parallel int and float arrays of equal length.
 */
class KeyframeArrays {
    @JvmField
    val keys: Any

    @JvmField
    val values: Any

    // Holds the database together with an identity-based set.
    constructor(workDatabase_Impl: WorkDatabase_Impl) {
        this.keys = workDatabase_Impl
        val set = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        this.values = set
    }

    /**
     * Both lists are read by the same index, so arrayList2 must be at least as long as arrayList;
     * elements must be Int and Float or the casts throw.
     */
    constructor(arrayList: ArrayList<*>, arrayList2: ArrayList<*>) {
        this.keys = IntArray(arrayList.size)
        this.values = FloatArray(arrayList.size)
        for (i in 0 until arrayList.size) {
            (this.keys as IntArray)[i] = arrayList[i] as Int
            (this.values as FloatArray)[i] = arrayList2[i] as Float
        }
    }

    /**
     * Two keys map to the fractions 0 and 1.
     */
    constructor(i: Int, i2: Int) {
        this.keys = intArrayOf(i, i2)
        this.values = floatArrayOf(0.0f, 1.0f)
    }

    /**
     * Three keys are spread evenly: 0, 0.5 and 1.
     */
    constructor(i: Int, i2: Int, i3: Int) {
        this.keys = intArrayOf(i, i2, i3)
        this.values = floatArrayOf(0.0f, 0.5f, 1.0f)
    }
}
