// Stand-in for the Flutter embedding's MethodCodec (the Flutter engine is the host).
package io.flutter.plugin.common;

public interface MethodCodec {
    Object encodeSuccessEnvelope(Object result);

    Object encodeErrorEnvelope(String code, String message, Object details);
}
