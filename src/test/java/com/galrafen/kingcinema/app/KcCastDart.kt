/*
 * Lets a test act as the Dart side of a running Flutter engine. send posts a method call on a
 * named channel and returns a Reply that the result callback fills in. call waits for that Reply
 * by idling the main looper, and listen records the calls the platform makes toward Dart. Replies
 * arrive only while the main looper runs, so every wait goes through idleUntil.
 */
package com.galrafen.kingcinema.app

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/** Dart's end of the engine's channels for the cast tests: calls made as Dart makes them. */
internal class KcCastDart(private val engine: FlutterEngine) {
    /**
     * Stands for an error result, so a test can tell it apart from a success value by its type.
     */
    data class Failure(val code: String, val message: String?, val details: Any?)

    class Reply {
        @Volatile var done = false
        @Volatile var value: Any? = null
    }

    fun send(channel: String, method: String, args: Any? = null): Reply {
        val reply = Reply()
        MethodChannel(engine.dartExecutor.dart, channel).invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) = answer(reply, result)
            override fun error(code: String, message: String?, details: Any?) =
                answer(reply, Failure(code, message, details))
            override fun notImplemented() = answer(reply, "notImplemented")
        })
        return reply
    }

    /**
     * Sets value before the volatile done flag, so a poller that sees done true also reads the
     * answer.
     */
    private fun answer(reply: Reply, value: Any?) {
        reply.value = value
        reply.done = true
    }

    fun call(channel: String, method: String, args: Any? = null, timeoutMs: Long = 10_000): Any? {
        val reply = send(channel, method, args)
        idleUntil(timeoutMs) { reply.done }
        return reply.value
    }

    /** The calls the platform makes to Dart on [channel], in arrival order. */
    fun listen(channel: String): List<MethodCall> {
        val calls = CopyOnWriteArrayList<MethodCall>()
        MethodChannel(engine.dartExecutor.dart, channel).setMethodCallHandler { call, result ->
            calls += call
            // Each recorded call is answered with success(null), so the platform side is never
            // left waiting on Dart.
            result.success(null)
        }
        return calls
    }
}

/** Runs the main looper until [done] holds, within [timeoutMs]. */
internal fun idleUntil(timeoutMs: Long, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // Past the deadline this throws IllegalStateException. The looper is idled before the
        // check, so even a zero timeout gets one pass.
        check(System.currentTimeMillis() < end) { "not done within $timeoutMs ms" }
        Thread.sleep(20)
    }
}
