// Stand-in for the Flutter embedding's MethodChannel (the Flutter engine is the host). The same
// class serves both ends: on the engine's messenger it is the platform side, on
// DartExecutor.dart it drives the platform side the way Dart code does.
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicBoolean;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;
    private final BinaryMessenger.TaskQueue taskQueue;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE, null);
    }

    public MethodChannel(BinaryMessenger messenger, String name, MethodCodec codec,
            BinaryMessenger.TaskQueue taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.taskQueue = taskQueue;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            AtomicBoolean replied = new AtomicBoolean();
            Result result = new Result() {
                @Override public void success(Object value) {
                    submit(codec.encodeSuccessEnvelope(value));
                }

                @Override public void error(String code, String errorMessage, Object details) {
                    submit(codec.encodeErrorEnvelope(code, errorMessage, details));
                }

                @Override public void notImplemented() {
                    submit(null);
                }

                private void submit(Object envelope) {
                    if (replied.getAndSet(true)) throw new IllegalStateException("Reply already submitted");
                    reply.reply(envelope);
                }
            };
            try {
                handler.onMethodCall((MethodCall) message, result);
            } catch (RuntimeException e) {
                // The SDK also attaches the exception's stack trace to this error reply; this stub
                // sends only the code and message.
                result.error("error", e.getMessage(), null);
            }
        }, taskQueue);
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        // Arguments are checked but never encoded to bytes, since the MethodCall itself crosses
        // the messenger; replies arrive as the codec's Object arrays, with one field for success,
        // three for an error and null for not implemented.
        messenger.send(name, new MethodCall(method, StandardMethodCodec.check(arguments)),
                callback == null ? null : envelope -> {
                    Object[] fields = (Object[]) envelope;
                    if (fields == null) {
                        callback.notImplemented();
                    } else if (fields.length == 1) {
                        callback.success(fields[0]);
                    } else {
                        callback.error((String) fields[0], (String) fields[1], fields[2]);
                    }
                });
    }
}
