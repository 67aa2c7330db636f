package app.media.proxy

import io.flutter.plugin.common.EventChannel
import uz.shs.better_player_plus.BetterPlayerCore

class EventStreamHandler(val player: BetterPlayerCore) : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        val er = player.errorReporter
        // The sink is set before report(), so the call sees the listener that was just attached.
        er.sink = sink
        er.report()
    }

    override fun onCancel(arguments: Any?) {
        val er = player.errorReporter
        // Clearing the sink before report() means the call runs with no listener attached.
        er.sink = null
        er.report()
    }
}
