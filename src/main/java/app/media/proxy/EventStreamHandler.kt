/*
 * Ties a Flutter event channel to the player's errorReporter: onListen installs the sink and
 * onCancel clears it, and both then call report().
 */
package app.media.proxy

import io.flutter.plugin.common.EventChannel
import uz.shs.better_player_plus.BetterPlayerCore

class EventStreamHandler(val player: BetterPlayerCore) : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        val reporter = player.errorReporter
        reporter.sink = sink
        reporter.report()
    }

    override fun onCancel(arguments: Any?) {
        val reporter = player.errorReporter
        reporter.sink = null
        reporter.report()
    }
}
