// Stand-in for the Flutter embedding's DartExecutor (the Flutter engine is the host). Its
// binaryMessenger is the platform side; `dart` is the other end, where the Dart half of the app
// would be. A message sent on one end reaches the handler set for that channel on the other, and
// the reply comes back to the sender's callback. Platform handlers run on the main looper, or on
// their task queue's single background thread; with no handler the reply is null (not implemented).
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DartExecutor implements BinaryMessenger {
    private final Side platform = new Side(true);
    public final BinaryMessenger dart = new Side(false);

    public DartExecutor() {
        platform.other = (Side) dart;
        ((Side) dart).other = platform;
    }

    public BinaryMessenger getBinaryMessenger() { return platform; }

    @Override public TaskQueue makeBackgroundTaskQueue() { return platform.makeBackgroundTaskQueue(); }

    @Override public void send(String channel, Object message, BinaryReply callback) {
        platform.send(channel, message, callback);
    }

    @Override public void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
        platform.setMessageHandler(channel, handler, taskQueue);
    }

    /** The channels that have a handler on the platform side, sorted. */
    public java.util.List<String> registeredChannels() {
        return new java.util.ArrayList<>(new java.util.TreeSet<>(platform.handlers.keySet()));
    }

    /** Shuts down the background queues that the platform side made. */
    public void destroy() {
        for (ExecutorService queue : platform.queues) queue.shutdown();
    }

    private static final class Queue implements TaskQueue {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
    }

    private static final class Side implements BinaryMessenger {
        final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
        private final Map<String, Executor> executors = new ConcurrentHashMap<>();
        final Set<ExecutorService> queues = ConcurrentHashMap.newKeySet();
        private final boolean mainLooper;
        Side other;

        Side(boolean mainLooper) {
            this.mainLooper = mainLooper;
        }

        @Override public TaskQueue makeBackgroundTaskQueue() {
            Queue queue = new Queue();
            queues.add(queue.executor);
            return queue;
        }

        @Override public void send(String channel, Object message, BinaryReply callback) {
            BinaryReply reply = callback == null ? r -> { } : callback;
            BinaryMessageHandler handler = other.handlers.get(channel);
            Executor executor = other.executors.get(channel);
            if (handler == null) {
                reply.reply(null);
            } else {
                executor.execute(() -> handler.onMessage(message, reply));
            }
        }

        @Override public void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
            if (handler == null) {
                handlers.remove(channel);
                executors.remove(channel);
                return;
            }
            Executor executor;
            if (taskQueue != null) {
                executor = ((Queue) taskQueue).executor;
            } else if (mainLooper) {
                executor = new Handler(Looper.getMainLooper())::post;
            } else {
                executor = Runnable::run;
            }
            executors.put(channel, executor);
            handlers.put(channel, handler);
        }
    }
}
