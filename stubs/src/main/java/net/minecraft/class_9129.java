// Stand-in for Minecraft's RegistryByteBuf: a byte buffer of length-prefixed UTF-8 strings that refuses a
// string over the given length.
package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Length prefixes are four-byte ints rather than Minecraft's VarInts, and a too-long string throws
 * IllegalArgumentException rather than an encoder or decoder exception.
 */
public class class_9129 {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private ByteBuffer reading;

    public class_9129 method_10788(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        written.writeBytes(ByteBuffer.allocate(4).putInt(bytes.length).array());
        written.writeBytes(bytes);
        return this;
    }

    public String method_10800(int maxLength) {
        if (reading == null) reading = ByteBuffer.wrap(written.toByteArray());
        byte[] bytes = new byte[reading.getInt()];
        reading.get(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        return value;
    }
}
