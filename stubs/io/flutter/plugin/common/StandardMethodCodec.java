// Stand-in for the Flutter embedding's StandardMethodCodec (the Flutter engine is the host). It
// refuses, as the real codec does, a value of a type that the standard message codec cannot carry.
package io.flutter.plugin.common;

import java.util.List;
import java.util.Map;

public final class StandardMethodCodec implements MethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    @Override
    public Object encodeSuccessEnvelope(Object result) {
        return new Object[] {check(result)};
    }

    @Override
    public Object encodeErrorEnvelope(String code, String message, Object details) {
        return new Object[] {code, message, check(details)};
    }

    static Object check(Object value) {
        if (value == null || value instanceof Boolean || value instanceof Integer || value instanceof Long
                || value instanceof Double || value instanceof java.math.BigInteger || value instanceof String
                || value instanceof byte[] || value instanceof int[] || value instanceof long[]
                || value instanceof float[] || value instanceof double[]) {
            return value;
        }
        if (value instanceof List) {
            for (Object item : (List<?>) value) check(item);
            return value;
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                check(entry.getKey());
                check(entry.getValue());
            }
            return value;
        }
        throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
    }
}
