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
    constructor(database: WorkDatabase_Impl) {
        this.keys = database
        val set = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        this.values = set
    }

    /**
     * Both lists are read by the same index, so valueList must be at least as long as keyList;
     * elements must be Int and Float or the casts throw.
     */
    constructor(keyList: ArrayList<*>, valueList: ArrayList<*>) {
        this.keys = IntArray(keyList.size)
        this.values = FloatArray(keyList.size)
        for (i in 0 until keyList.size) {
            (this.keys as IntArray)[i] = keyList[i] as Int
            (this.values as FloatArray)[i] = valueList[i] as Float
        }
    }

    /**
     * Two keys map to the fractions 0 and 1.
     */
    constructor(startKey: Int, endKey: Int) {
        this.keys = intArrayOf(startKey, endKey)
        this.values = floatArrayOf(0.0f, 1.0f)
    }

    /**
     * Three keys are spread evenly: 0, 0.5 and 1.
     */
    constructor(startKey: Int, centerKey: Int, endKey: Int) {
        this.keys = intArrayOf(startKey, centerKey, endKey)
        this.values = floatArrayOf(0.0f, 0.5f, 1.0f)
    }
}
