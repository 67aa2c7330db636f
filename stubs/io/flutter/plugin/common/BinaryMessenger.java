// Stand-in for the Flutter embedding's BinaryMessenger (the Flutter engine is the host). Messages
// stay in-process as objects; DartExecutor joins the platform side to the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** A serial queue on which a channel's handler runs instead of the platform main thread. */
    interface TaskQueue {}

    interface BinaryReply {
        void reply(Object reply);
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    TaskQueue makeBackgroundTaskQueue();

    void send(String channel, Object message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue);
}
