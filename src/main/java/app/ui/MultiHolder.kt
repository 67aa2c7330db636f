/*
 * Holds one untyped data field whose meaning depends on the method called and on the constructor
 * used, with type recording that choice. It serves as a non-null Float property delegate (a, b,
 * toString for type 0). It also serves as an insets handler that sets the margins of a k_2's Q
 * view and keeps a guard view under the top inset (d), and as a per-table version counter held in
 * a MutableStateFlow (size constructor, bumpTableVersions, collectFlow). It also acts as a factory
 * for background Handlers or for a deep-link service object (zza). Methods cast data without
 * checking it, so each method must be paired with the matching constructor, or a
 * ClassCastException follows.
 */
package app.ui

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.util.Log
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.widget.FrameLayout

import androidx.appcompat.app.k_2
import androidx.core.content.ContextCompat
import androidx.lifecycle.o_2
import androidx.room.Q_2

import com.google.android.gms.internal.playcore_hsdp.zzg
import com.google.android.play.core.hsdp.service.HsdpDeepLinkServiceFactory

import java.lang.ref.WeakReference

import kotlin.reflect.KProperty

import kotlinx.coroutines.flow.MutableStateFlow

import E3.c_2
import Y.B_2
import Y.Y_2
import Y.n0_2
import o.P_2

public class MultiHolder : c_2, zzg, B_2 {
    /**
     * Set by each constructor: 0 for the no-argument form, 4 for the weak-owner form and 5 for the
     * flow form, otherwise as the caller passes it. toString and zza branch on it.
     */
    public val type: Int
    /**
     * Mutable only so that b can store a Float. Its runtime type is fixed by the constructor that
     * ran.
     */
    public var data: Any?

    public constructor() {
        this.type = 0
        this.data = null
    }

    public constructor(data: Any?, type: Int) {
        this.type = type
        this.data = data
    }

    public constructor(owner: o_2) {
        this.type = 4
        // A WeakReference does not keep the owner reachable, so the owner can be collected while
        // this holder lives.
        this.data = WeakReference(owner)
    }

    /**
     * Starts with size zero counters, one per table index, which bumpTableVersions later
     * increments.
     */
    public constructor(size: Int) {
        this.type = 5
        this.data =
            MutableStateFlow(IntArray(size))
    }

    /**
     * A null data, as left by the no-argument constructor, counts as uninitialized and throws. A
     * non-Float value throws ClassCastException instead.
     */
    override fun a(
        thisRef: Any?,
        kProperty: KProperty<*>,
    ): Any =
        (data as Float?)
            ?: throw IllegalStateException(
                "Property " + kProperty.name + " should be initialized before get.",
            )

    /**
     * After this, a returns value, and toString for type 0 shows it.
     */
    override fun b(
        kProperty: KProperty<*>,
        value: Float,
    ) {
        data = value
    }

    /**
     * Collecting a StateFlow never completes normally, so this only returns by cancellation or an
     * exception. Each array that bumpTableVersions publishes reaches the collector.
     */
    public suspend fun collectFlow(collector: Q_2.b) {
        (data as MutableStateFlow<IntArray>).collect(collector)
    }

    /**
     * Sets Q's margins from the insets, resizes and colours the guard view, and passes the insets
     * to Y_2.j, with the top inset set to 0 when the guard takes it. The insets accessors b, d, c
     * and a supply left, top, right and bottom, matching the Rect.set order below.
     */
    override fun d(
        view: View,
        windowInsetsCompat: n0_2,
    ): n0_2 {
        val delegate = data as k_2
        // Kept so that new insets are built only when the top actually changes.
        val originalTop = windowInsetsCompat.d()
        val context = delegate.F
        var newTop = windowInsetsCompat.d()

        // Stays false unless Q is shown and a guard exists, and it decides the guard's visibility
        // at the end.
        var showStatusGuard = false
        // Without Q or margin params, only the guard's visibility and the returned insets are
        // affected.
        if (delegate.Q != null &&
            delegate.Q!!.layoutParams is MarginLayoutParams
        ) {
            val marginLayoutParams =
                delegate
                    .Q!!
                    .layoutParams as MarginLayoutParams

            val layoutChanged: Boolean
            if (delegate.Q!!.isShown) {
                // The two rects are allocated on the first shown pass and reused after that.
                if (delegate.y0 == null) {
                    delegate.y0 = Rect()
                    delegate.z0 = Rect()
                }
                val rect = delegate.y0
                val rect2 = delegate.z0
                // rect starts as the raw insets. The fit-system-windows call may rewrite it in
                // place, and whatever it holds afterwards becomes Q's margins.
                rect.set(
                    windowInsetsCompat.b(),
                    windowInsetsCompat.d(),
                    windowInsetsCompat.c(),
                    windowInsetsCompat.a(),
                )
                val group = delegate.W_3
                if (Build.VERSION.SDK_INT >= 29) {
                    P_2.a_2.a(group, rect, rect2)
                } else {
                    // Older platforms only expose computeFitSystemWindows through reflection.
                    if (!P_2.a) {
                        P_2.a = true
                        try {
                            P_2.b =
                                View::class.java.getDeclaredMethod(
                                    "computeFitSystemWindows",
                                    Rect::class.java,
                                    Rect::class.java,
                                )
                            if (!P_2.b.isAccessible) {
                                P_2.b.isAccessible = true
                            }
                        } catch (e: NoSuchMethodException) {
                            Log.d("ViewUtils", "Could not find method computeFitSystemWindows. Oh well.")
                        }
                    }
                    val method = P_2.b
                    if (method != null) {
                        try {
                            // A failed invoke is logged and ignored, which also leaves rect
                            // unchanged.
                            method.invoke(group, rect, rect2)
                        } catch (e: Exception) {
                            Log.d("ViewUtils", "Could not invoke computeFitSystemWindows", e)
                        }
                    }
                }
                val top = rect.top
                val left = rect.left
                val right = rect.right
                // The guard's side margins follow the root insets of W_3, and fall back to 0 when
                // there are none.
                val rootInsets = Y_2.e_2.a(delegate.W_3)
                val insetLeft = if (rootInsets != null) rootInsets.b() else 0
                val insetRight = if (rootInsets != null) rootInsets.c() else 0
                val marginsChanged: Boolean
                // Margins are written only when they differ, so repeated equal insets leave
                // marginsChanged false and avoid reassigning Q's params. For example, top 63, left
                // 0, right 0 against the same margins changes nothing.
                if (marginLayoutParams.topMargin == top &&
                    marginLayoutParams.leftMargin == left &&
                    marginLayoutParams.rightMargin == right
                ) {
                    marginsChanged = false
                } else {
                    marginLayoutParams.topMargin = top
                    marginLayoutParams.leftMargin = left
                    marginLayoutParams.rightMargin = right
                    marginsChanged = true
                }
                // The guard is created once, and only with a positive top. 51 is
                // Gravity.TOP | Gravity.LEFT, so it spans the width at the top with height
                // equal to the top margin. It starts GONE, and its visibility is set after this
                // block.
                if (top > 0 && delegate.Y_3 == null) {
                    delegate.Y_3 =
                        View(context).apply {
                            visibility = View.GONE
                        }
                    val layoutParams =
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            marginLayoutParams.topMargin,
                            51,
                        )
                    layoutParams.leftMargin = insetLeft
                    layoutParams.rightMargin = insetRight
                    delegate.W_3.addView(
                        delegate.Y_3,
                        -1,
                        layoutParams,
                    )
                } else {
                    // When the guard already exists, its height follows Q's top margin, so a top
                    // change from 63 to 0 shrinks it to zero height. Its params are reassigned,
                    // which requests a layout, only on a difference.
                    val guardView = delegate.Y_3
                    if (guardView != null) {
                        val marginLayoutParams2 =
                            guardView.layoutParams as MarginLayoutParams
                        val topMargin = marginLayoutParams.topMargin
                        if (marginLayoutParams2.height != topMargin ||
                            marginLayoutParams2
                                .leftMargin != insetLeft ||
                            marginLayoutParams2.rightMargin != insetRight
                        ) {
                            marginLayoutParams2.height = topMargin
                            marginLayoutParams2.leftMargin = insetLeft
                            marginLayoutParams2.rightMargin = insetRight
                            delegate.Y_3!!.layoutParams = marginLayoutParams2
                        }
                    }
                }
                val statusGuard = delegate.Y_3
                // True whenever a guard exists, even one of zero height.
                showStatusGuard = statusGuard != null
                // The colour is set only while the guard is not visible. The light status bar flag
                // of the window's system UI visibility chooses between two colours.
                if (statusGuard != null && statusGuard.visibility != View.VISIBLE) {
                    val guard = delegate.Y_3!!
                    guard.setBackgroundColor(
                        if ((guard.windowSystemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0) {
                            ContextCompat.getColor(
                                context,
                                2131099654,
                            )
                        } else {
                            ContextCompat.getColor(
                                context,
                                2131099653,
                            )
                        },
                    )
                }
                // Unless d0 is set, a guard takes the top inset. For example, a top of 63 becomes
                // newTop 0, and new insets are built below.
                if (!delegate.d0 &&
                    showStatusGuard
                ) {
                    newTop = 0
                }
                layoutChanged = marginsChanged
            } else if (marginLayoutParams.topMargin != 0) {
                marginLayoutParams.topMargin = 0
                layoutChanged = true
            } else {
                layoutChanged = false
            }

            // Reassigning layoutParams is what triggers the relayout, so it is skipped when
            // nothing changed.
            if (layoutChanged) {
                delegate.Q!!.layoutParams =
                    marginLayoutParams
            }
        }
        val statusGuardView = delegate.Y_3
        if (statusGuardView != null) {
            // The guard shows only when Q was shown during this pass.
            statusGuardView.visibility = if (showStatusGuard) View.VISIBLE else View.GONE
        }
        return Y_2.j(
            view,
            if (originalTop != newTop) {
                windowInsetsCompat.f(
                    windowInsetsCompat.b(),
                    newTop,
                    windowInsetsCompat.c(),
                    windowInsetsCompat.a(),
                )
            } else {
                windowInsetsCompat
            },
        )
    }

    /**
     * Increments the counter at each index found in tableIds, and ids outside 0 until size are
     * ignored. For example, [0, 2, 5] with {1, 7} publishes [0, 3, 5]. An empty set publishes
     * nothing, and Int.MAX_VALUE wraps to Int.MIN_VALUE.
     */
    public fun bumpTableVersions(tableIds: Set<Int>) {
        if (tableIds.isNotEmpty()) {
            val stateFlow =
                data as MutableStateFlow<IntArray>
            // Retry until the incremented copy replaces an unchanged state.
            do {
                val versions = stateFlow.value
                val size = versions.size
                // A fresh array is needed because IntArray equality is identity. compareAndSet
                // then fails if another thread published first, and StateFlow emits every bump
                // instead of treating it as an equal value.
                val bumped = IntArray(size)
                for (i in 0 until size) {
                    bumped[i] =
                        if (tableIds.contains(i)) {
                            versions[i] + 1
                        } else {
                            versions[i]
                        }
                }
                if (
                    stateFlow.compareAndSet(
                        versions,
                        bumped,
                    )
                ) {
                    break
                }
            } while (true)
        }
    }

    /**
     * For type 0, data 1.5f gives "NotNullProperty(value=1.5)" and null gives the uninitialized
     * text. Other types use the default Any form.
     */
    override fun toString(): String {
        return if (type != 0) {
            super.toString()
        } else {
            "NotNullProperty(" +
                (if ((data as Float?) != null) "value=" + data else "value not initialized yet") +
                ')'
        }
    }

    /**
     * Type 1 needs a Context, and every other type needs a String.
     */
    override fun zza(): Any {
        // Any type other than 1 treats data as a thread name. Each call starts a new thread.
        if (type != 1) {
            // start must come before getLooper, which blocks until the thread's looper is ready.
            // The thread runs at background scheduling priority.
            val handlerThread = HandlerThread(data as String, Process.THREAD_PRIORITY_BACKGROUND)
            handlerThread.start()
            return Handler(handlerThread.getLooper())
        }
        // Returns whatever the factory's lambda produces for the given Context.
        return HsdpDeepLinkServiceFactory.`_lambda$createInternal$1`(data as Context)
    }
}
