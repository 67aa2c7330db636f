/*
 * Bounds how long a broadcast stays open. A deadline task and a durable enqueue race to call one
 * shared finishOnce, and the AtomicBoolean lets only the first call through.
 */
package com.galrafen.kingcinema.app

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs a broadcast receiver's finish callback at most once: through the callback handed to the
 * durable enqueue, after a failure, or when [deadlineMs] elapses, whichever comes first.
 */
internal class KcBoundedBroadcastDispatch(
    private val executor: Executor,
    private val scheduleDeadline: (Long, () -> Unit) -> KcBroadcastDeadline,
    private val deadlineMs: Long = 7000L,
    private val onFailure: (Exception) -> Unit = {},
) {
    fun dispatch(finish: () -> Unit, enqueueDurably: (() -> Unit) -> Unit) {
        val completed = AtomicBoolean(false)
        val deadlineTaskRef = AtomicReference<KcBroadcastDeadline?>()
        val finishOnce: () -> Unit = {
            if (completed.compareAndSet(false, true)) {
                try {
                    // The cancel call sits in a try block, so a deadline handle that throws still
                    // lets finish run.
                    deadlineTaskRef.get()?.cancel()
                } finally {
                    finish()
                }
            }
        }
        try {
            val deadlineTask = scheduleDeadline(deadlineMs, finishOnce)
            deadlineTaskRef.set(deadlineTask)
            // If scheduleDeadline fired finishOnce before the reference was set, that call found
            // no task to cancel, so the task is cancelled here instead.
            if (completed.get()) deadlineTask.cancel()
            executor.execute {
                try {
                    // enqueueDurably receives finishOnce. If it throws, onFailure reports the
                    // exception and finishOnce still runs from the finally block.
                    enqueueDurably(finishOnce)
                } catch (exception: Exception) {
                    try {
                        onFailure(exception)
                    } finally {
                        finishOnce()
                    }
                }
            }
        } catch (exception: Exception) {
            try {
                onFailure(exception)
            } finally {
                finishOnce()
            }
        }
    }
}
