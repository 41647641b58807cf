// Stand-in for Minecraft's NbtIo: gzip-compressed NBT in files and streams, for the tag types that
// class_2487 holds.
package net.minecraft;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes gzip-compressed NBT holding only the tag types class_2487 stores.
 */
public final class class_2507 {
    private class_2507() {}

    /**
     * The tracker is ignored, so no size limit applies, unlike Minecraft's tracker-checked read.
     */
    public static class_2487 method_30613(Path path, class_2505 tracker) throws IOException {
        try (InputStream input = Files.newInputStream(path);
             DataInputStream data = new DataInputStream(new GZIPInputStream(input))) {
            if (data.readByte() != 10) throw new IOException("Root tag is not a compound");
            data.readUTF();
            return readCompound(data);
        }
    }

    public static void method_30614(class_2487 nbt, Path path) throws IOException {
        try (OutputStream output = Files.newOutputStream(path)) {
            method_10634(nbt, output);
        }
    }

    public static void method_10634(class_2487 nbt, OutputStream output) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(output);
        DataOutputStream data = new DataOutputStream(gzip);
        data.writeByte(10);
        data.writeUTF("");
        writeCompound(nbt, data);
        data.flush();
        gzip.finish();
    }

    private static void writeCompound(class_2487 nbt, DataOutputStream data) throws IOException {
        for (Map.Entry<String, Object> entry : nbt.values.entrySet()) {
            Object value = entry.getValue();
            int type = value instanceof Byte ? 1 : value instanceof Integer ? 3 : value instanceof Float ? 5 : value instanceof String ? 8 : 10;
            data.writeByte(type);
            data.writeUTF(entry.getKey());
            switch (type) {
                case 1 -> data.writeByte((Byte) value);
                case 3 -> data.writeInt((Integer) value);
                case 5 -> data.writeFloat((Float) value);
                case 8 -> data.writeUTF((String) value);
                default -> writeCompound((class_2487) value, data);
            }
        }
        data.writeByte(0);
    }

    private static class_2487 readCompound(DataInputStream data) throws IOException {
        class_2487 nbt = new class_2487();
        for (int type = data.readByte(); type != 0; type = data.readByte()) {
            String key = data.readUTF();
            nbt.values.put(key, switch (type) {
                case 1 -> data.readByte();
                case 3 -> data.readInt();
                case 5 -> data.readFloat();
                case 8 -> data.readUTF();
                case 10 -> readCompound(data);
                // Any other tag type fails here, where Minecraft also reads lists, arrays and the
                // rest.
                default -> throw new IOException("Unsupported tag type " + type);
            });
        }
        return nbt;
    }
}
