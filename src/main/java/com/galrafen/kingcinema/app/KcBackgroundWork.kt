/*
 * Runs work through one callback (execute) and hands its Result to complete through another
 * (deliver). isActive is checked before scheduling, before running, and both before and during
 * delivery, so once it returns false no further step happens.
 */
package com.galrafen.kingcinema.app

import java.util.concurrent.atomic.AtomicBoolean

internal class KcBackgroundWork(
    private val execute: (Runnable) -> Unit,
    private val deliver: (Runnable) -> Unit,
    private val isActive: () -> Boolean = { true },
) {
    fun <T> submit(work: () -> T, complete: (Result<T>) -> Unit) {
        // This per-submission flag is shared by every path, so complete is called at most once
        // even if both the catch below and the task reach finish.
        val finished = AtomicBoolean(false)
        if (!isActive.invoke()) return
        try {
            execute(Runnable { runSubmitTask(work, finished, complete) })
        } catch (throwable: Throwable) {
            finish(finished, complete, Result.failure(throwable))
        }
    }

    private fun <T> runSubmitTask(
        task: () -> T,
        finished: AtomicBoolean,
        complete: (Result<T>) -> Unit,
    ) {
        if (!isActive.invoke()) return
        // Any throwable from the task, errors included, becomes a failure Result instead of
        // escaping the execute callback.
        val result: Result<T> = try {
            Result.success(task())
        } catch (throwable: Throwable) {
            Result.failure(throwable)
        }
        finish(finished, complete, result)
    }

    private fun <T> finish(
        finished: AtomicBoolean,
        complete: (Result<T>) -> Unit,
        result: Result<T>,
    ) {
        if (!isActive.invoke()) return
        try {
            deliver(Runnable {
                if (!finished.compareAndSet(false, true) || !isActive.invoke()) return@Runnable
                try {
                    complete(result)
                } catch (throwable: Throwable) {
                    Result.failure<Unit>(throwable)
                }
            })
        } catch (throwable: Throwable) {
            Result.failure<Unit>(throwable)
        }
    }
}
