/*
 * Extends Flutter's standard codec with two custom types so that ToggleMessage and ToggleState can
 * cross the platform channel. Each is written as a one-byte tag followed by a list of its fields,
 * and is read back by matching the same tag. Every other value uses the standard encoding.
 */
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class TypedMessageCodec : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            (-127).toByte() -> {
                // Tag -127 is the 129 written below, read back as a signed byte; the field list
                // itself is decoded by the normal codec.
                val fields = readValue(buffer) as? List<Any?>
                // A payload that is not a list decodes to null rather than throwing, and a null
                // first field gives a null enabled.
                if (fields == null) {
                    null
                } else {
                    ToggleMessage(
                        enabled = fields[0] as Boolean?,
                    )
                }
            }
            (-126).toByte() -> {
                val fields = readValue(buffer) as? List<Any?>
                if (fields == null) {
                    null
                } else {
                    ToggleState(
                        enabled = fields[0] as Boolean?,
                    )
                }
            }
            else -> super.readValueOfType(type, buffer)
        }
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is ToggleMessage -> {
                // The tag goes first, then the field list; any change to a tag must also be made
                // in readValueOfType.
                stream.write(129)
                writeValue(stream, listOf(value.enabled))
            }
            is ToggleState -> {
                stream.write(130)
                writeValue(stream, listOf(value.enabled))
            }
            else -> super.writeValue(stream, value)
        }
    }
}
