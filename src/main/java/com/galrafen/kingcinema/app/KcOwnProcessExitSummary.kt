/*
 * Summarises how this app's own process last exited, using the platform's historical exit records
 * on API 30 and later, and decides whether the next start should use recovery mode. read fetches
 * the records through ActivityManager and passes them as ExitRecord values to select, which picks
 * one exit and builds a string-keyed map. Each record can carry a lazy diagnostics lambda, so
 * trace data is collected only when the summary or the graphics check needs it.
 * shouldUseStartupRecovery reuses the same records for two checks: a recent crash loop, or a
 * recent native graphics crash.
 */
package com.galrafen.kingcinema.app

import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build

internal object KcOwnProcessExitSummary {
    /**
     * Limits both the request to the system and the records kept afterwards, because a loader may
     * return more than it was asked for.
     */
    const val MAX_HISTORY = 8

    /**
     * Seven days in milliseconds (604,800,000); exits older than this never get diagnostic
     * context.
     */
    private const val DIAGNOSTIC_CONTEXT_MAX_AGE_MS = 7 * 24 * 60 * 60 * 1000L
    /**
     * Twenty-four hours in milliseconds (86,400,000), the look-back window for the graphics crash
     * check.
     */
    private const val GRAPHICS_RECOVERY_AGE_MS = 24 * 60 * 60 * 1000L

    /**
     * These are matched against reasonName output, so a summary gets a "context" entry only for
     * these exit kinds.
     */
    private val diagnosticReasons = setOf(
        "anr",
        "native_crash",
        "low_memory",
        "signaled",
    )

    /**
     * diagnostics is a function rather than a map, so the trace is read only if something invokes
     * it.
     */
    data class ExitRecord(
        val processName: String,
        val reason: Int,
        val timestampMs: Long,
        val diagnostics: (() -> Map<String, Any?>)? = null,
    )

    /**
     * A negative diagnosticsAfterMs is clamped to 0. Null means no diagnostic window, and the
     * newest exit is summarised instead.
     */
    fun read(
        context: Context,
        diagnosticsAfterMs: Long? = null,
    ): Map<String, Any?> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return mapOf("supported" to false)
        return readApi30(
            context = context,
            diagnosticsAfterMs = diagnosticsAfterMs
                ?.coerceAtLeast(0L),
        )
    }

    fun shouldUseStartupRecovery(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        return readStartupRecovery(context.applicationContext)
    }

    @TargetApi(Build.VERSION_CODES.R)
    private fun readApi30(
        context: Context,
        diagnosticsAfterMs: Long?,
    ): Map<String, Any?> {
        // Any failure here, including a package lookup error, makes the result say "supported" is
        // false rather than throwing.
        return try {
            val appContext = context.applicationContext
            val activityManager =
                appContext.getSystemService(Context.ACTIVITY_SERVICE)
                    as? ActivityManager
                    ?: return mapOf("supported" to false)
            // now is read once, so the loader's diagnostics filter and select's filter judge each
            // record against the same instant.
            val nowMs = System.currentTimeMillis()
            select(
                apiLevel = Build.VERSION.SDK_INT,
                packageName = appContext.packageName,
                lastUpdateTimeMs = appContext.packageManager.getPackageInfo(
                    appContext.packageName,
                    0,
                ).lastUpdateTime,
                diagnosticsAfterMs = diagnosticsAfterMs,
                nowMs = nowMs,
                load = { limit ->
                    activityManager
                        .getHistoricalProcessExitReasons(
                            appContext.packageName,
                            0,
                            limit,
                        )
                        .take(limit)
                        .map { exitInfo ->
                            ExitRecord(
                                processName = exitInfo.processName,
                                reason = exitInfo.reason,
                                timestampMs = exitInfo.timestamp,
                                diagnostics = exitInfo.takeIf {
                                    // Only records inside the diagnostic window get a diagnostics
                                    // lambda; the rest keep null, which matches the records select
                                    // can choose when a window is given.
                                    shouldReadDiagnostics(
                                        timestampMs = it.timestamp,
                                        afterMs = diagnosticsAfterMs,
                                        nowMs = nowMs,
                                    )
                                }?.let { info ->
                                    {
                                        // The trace stream is passed as a lambda, so collect
                                        // decides whether it is opened at all.
                                        KcOwnProcessExitDiagnostics.collect(
                                            Build.VERSION.SDK_INT,
                                            reasonName(info.reason),
                                            info.importance,
                                            info.status,
                                            info.pss,
                                            info.rss,
                                        ) { info.traceInputStream }
                                    }
                                },
                            )
                        }
                },
            )
        } catch (e: Exception) {
            mapOf("supported" to false)
        }
    }

    /**
     * Takes a loader instead of a Context, so selection can run with any list of records. It
     * returns {"supported" to true} with no other keys when no record qualifies.
     */
    fun select(
        apiLevel: Int,
        packageName: String,
        lastUpdateTimeMs: Long,
        diagnosticsAfterMs: Long? = null,
        nowMs: Long = System.currentTimeMillis(),
        load: (Int) -> List<ExitRecord>,
    ): Map<String, Any?> {
        if (apiLevel < Build.VERSION_CODES.R || packageName.isBlank()) return mapOf("supported" to false)
        return try {
            // Records from other process names, or with a non-positive timestamp, are dropped
            // before any choice is made.
            val records = load(MAX_HISTORY)
                .take(MAX_HISTORY)
                .filter { it.processName == packageName && it.timestampMs > 0L }
            // With a window, the earliest exit after the threshold is chosen, and on equal
            // timestamps native_crash wins over anr, then everything else. Example: exits at 1,500
            // (crash) and 2,000 with after 1,000 give the one at 1,500.
            val record = if (diagnosticsAfterMs != null) {
                records
                    .filter {
                        shouldReadDiagnostics(
                            timestampMs = it.timestampMs,
                            afterMs = diagnosticsAfterMs.coerceAtLeast(0L),
                            nowMs = nowMs,
                        )
                    }
                    .sortedWith(
                        compareBy<ExitRecord> { it.timestampMs }
                            .thenBy {
                                when (reasonName(it.reason)) {
                                    "native_crash" -> 0
                                    "anr" -> 1
                                    else -> 2
                                }
                            },
                    )
                    .firstOrNull()
            } else {
                // Without a window, the newest qualifying exit is summarised.
                records.maxByOrNull { it.timestampMs }
            } ?: return mapOf("supported" to true)
            // "before_current_update" is true only for a known update time later than the exit.
            // For example, an update at 5,000 and an exit at 4,000 give true, and an update time
            // of 0 always gives false.
            mutableMapOf<String, Any?>(
                "supported" to true,
                "timestamp_ms" to record.timestampMs,
                "reason" to reasonName(record.reason),
                "before_current_update" to (
                    lastUpdateTimeMs > 0L && record.timestampMs < lastUpdateTimeMs
                    ),
            ).also { summary ->
                if (reasonName(record.reason) in diagnosticReasons) {
                    // An empty diagnostics map is left out, and a throwing collector leaves the
                    // summary without "context".
                    try {
                        record.diagnostics?.invoke()
                            ?.takeIf { it.isNotEmpty() }
                            ?.let { summary["context"] = it }
                    } catch (e: Exception) {
                        // Diagnostics are optional; the summary is returned without them.
                    }
                }
            }
        } catch (e: Exception) {
            // A throwing loader produces "supported" false.
            mapOf("supported" to false)
        }
    }

    /**
     * True only when the exit is after afterMs, not in the future, and at most seven days old.
     * Example: now 10,000,000, after 9,000,000, exit 9,500,000 gives true, and an exit at
     * 10,000,001 gives false.
     */
    internal fun shouldReadDiagnostics(
        timestampMs: Long,
        afterMs: Long?,
        nowMs: Long,
    ): Boolean =
        afterMs != null &&
            afterMs >= 0L &&
            timestampMs > afterMs &&
            timestampMs <= nowMs &&
            nowMs - timestampMs <= DIAGNOSTIC_CONTEXT_MAX_AGE_MS

    /**
     * Unlike readApi30, every record gets a diagnostics lambda here, and only
     * hasRecentGraphicsCrash invokes it.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private fun readStartupRecovery(context: Context): Boolean =
        try {
            val records = context.getSystemService(ActivityManager::class.java)
                ?.getHistoricalProcessExitReasons(context.packageName, 0, MAX_HISTORY)
                .orEmpty()
                .take(MAX_HISTORY)
                .map { exitInfo ->
                    ExitRecord(
                        processName = exitInfo.processName,
                        reason = exitInfo.reason,
                        timestampMs = exitInfo.timestamp,
                        diagnostics = {
                            KcOwnProcessExitDiagnostics.collect(
                                Build.VERSION.SDK_INT,
                                reasonName(exitInfo.reason),
                                exitInfo.importance,
                                exitInfo.status,
                                exitInfo.pss,
                                exitInfo.rss,
                            ) { exitInfo.traceInputStream }
                        },
                    )
                }
            val nowMs = System.currentTimeMillis()
            // The crash loop check runs first, and || skips the graphics check, and its trace
            // reading, when a loop is already found. The graphics check needs API 31 or later.
            hasRecentCrashLoop(context.packageName, nowMs, records) ||
                (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        hasRecentGraphicsCrash(context.packageName, nowMs, records)
                )
        } catch (e: Exception) {
            // Any error means normal startup, with no recovery.
            false
        }

    // A crash loop is two crashes at distinct times within the last five minutes.
    internal fun hasRecentCrashLoop(
        packageName: String,
        nowMs: Long,
        records: Iterable<ExitRecord>,
    ): Boolean =
        records
            .asSequence()
            .filter {
                // Both Java and native crashes count. Example: crashes at now−60s and now−120s
                // give true, while two records with the same timestamp count only once.
                it.processName == packageName &&
                    it.timestampMs > 0L &&
                    it.timestampMs <= nowMs &&
                    nowMs - it.timestampMs <= 5 * 60 * 1000L &&
                    (
                        it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
                            it.reason == ApplicationExitInfo.REASON_CRASH
                        )
            }
            .map { it.timestampMs }
            .distinct()
            .take(2)
            .count() == 2

    /**
     * Looks only at native crashes from the last 24 hours, and a future timestamp gives a negative
     * difference outside the range. Only the first two matches, in record order, have their
     * diagnostics read.
     */
    internal fun hasRecentGraphicsCrash(
        packageName: String,
        nowMs: Long,
        records: Iterable<ExitRecord>,
    ): Boolean =
        records
            .asSequence()
            .filter {
                it.processName == packageName &&
                    it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE &&
                    it.timestampMs > 0L &&
                    nowMs - it.timestampMs in 0L..GRAPHICS_RECOVERY_AGE_MS
            }
            .take(2)
            .any { record ->
                val diagnostics = record.diagnostics?.invoke().orEmpty()
                // The first entry of "native_frames" is treated as the top frame, and a missing
                // list or a non-String entry gives null, so the check fails.
                val topFrame = (diagnostics["native_frames"] as? List<*>)
                    ?.firstOrNull() as? String
                // A missing or non-numeric signal gives null, which never equals 11.
                val signal = (diagnostics["signal"] as? Number)?.toInt()
                // 11 is SIGSEGV.
                signal == 11 &&
                    topFrame?.contains("libGLESv2_adreno.so:") == true
            }

    /**
     * Unknown codes map to "other". These strings also drive diagnosticReasons and the sort
     * priority in select, so changing one changes which exits are chosen.
     */
    fun reasonName(reason: Int): String =
        when (reason) {
            ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
            ApplicationExitInfo.REASON_SIGNALED -> "signaled"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
            ApplicationExitInfo.REASON_CRASH -> "crash"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "native_crash"
            ApplicationExitInfo.REASON_ANR -> "anr"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization_failure"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource_usage"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested"
            ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died"
            ApplicationExitInfo.REASON_FREEZER -> "freezer"
            ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "package_state_change"
            ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package_updated"
            else -> "other"
        }

}
