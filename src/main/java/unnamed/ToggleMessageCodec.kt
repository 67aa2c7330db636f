/*
 * Extends Flutter's standard codec with two custom types. Each is written as a marker byte
 * followed by a one-element list holding its Boolean field, and is read back in the same shape.
 */
package unnamed

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal class ToggleMessageCodec : StandardMessageCodec() {
   @Suppress("UNCHECKED_CAST")
   public override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
      return when (type) {
         (-127).toByte() -> {
            // A payload that is not a list decodes to null, while an empty list throws on list[0].
            val list = readValue(buffer) as? List<Any?> ?: return null
            val enabled = list[0] as Boolean?
            ToggleMessage(enabled)
         }
         (-126).toByte() -> {
            val list = readValue(buffer) as? List<Any?> ?: return null
            val value = list[0] as Boolean?
            FlagMessage(value)
         }
         else -> super.readValueOfType(type, buffer)
      }
   }

   public override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
      when (value) {
         is ToggleMessage -> {
            // 129 is written as an unsigned byte and read back as the signed byte -127; 130 and
            // -126 pair the same way.
            stream.write(129)
            writeValue(stream, listOf(value.enabled))
         }
         is FlagMessage -> {
            stream.write(130)
            writeValue(stream, listOf(value.enabled))
         }
         else -> super.writeValue(stream, value)
      }
   }
}
