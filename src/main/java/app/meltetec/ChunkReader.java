/*
 * Reads little-endian integers, length-prefixed strings and typed values from an InputStream while
 * counting the bytes consumed. The chunk code uses that count for bounds and skipping.
 * EndOfStreamException marks an end found at the first byte of a value; a value cut short after
 * that is an ordinary IOException.
 */
package app.meltetec;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@SuppressWarnings("Convert2Diamond")
class ChunkReader {
    private final InputStream in;
    /**
     * Count of bytes consumed so far; it is the offset used for chunk start and end positions.
     */
    private int position;

    ChunkReader(InputStream in) {
        this.in = in;
    }

    int getPosition() {
        return position;
    }

    byte readByte() throws IOException {
        // Counts one byte on every call.
        ++position;
        return (byte) in.read();
    }

    ChunkHeader readChunkHeader() throws IOException {
        int startOffset = position;
        int type = readShort();
        int headerSize = readShort();
        int chunkSize = readInt();
        return new ChunkHeader(type, headerSize, chunkSize, startOffset);
    }

    int readShort() throws IOException {
        int v1 = in.read();
        if (v1 == -1) {
            // Thrown before anything is consumed, which nextChunk treats as a clean end of input
            // when reading a header.
            throw new EndOfStreamException();
        }

        int v2 = in.read();
        if (v2 == -1) {
            throw new IOException("Unexpected end of stream.");
        }
        // The position moves only once both bytes are in, so an end at the first byte leaves it
        // unchanged.
        position += 2;
        // Low byte first: bytes 0x02, 0x01 give 0x0102, and the result is always in 0..65535.
        return (v1 & 0xFF) | (0xFF00 & (v2 << 8));
    }

    int readInt() throws IOException {
        int v1 = in.read();
        if (v1 == -1) {
            throw new EndOfStreamException();
        }

        int v2 = in.read();
        if (v2 == -1) {
            throw new IOException("Unexpected end of stream.");
        }

        int v3 = in.read();
        if (v3 == -1) {
            throw new IOException("Unexpected end of stream.");
        }

        int v4 = in.read();
        if (v4 == -1) {
            throw new IOException("Unexpected end of stream.");
        }
        position += 4;

        // Bytes 0x18, 0, 0, 0 give 24; the top byte supplies the sign.
        return (v1 & 0xFF) | (0xFFFFFF00 & (v4 << 24)) | (0xFF0000 & (v3 << 16)) | (0xFF00 & (v2 << 8));
    }

    int readUnsignedByte() throws IOException {
        ++position;
        return in.read();
    }

    /**
     * With the high bit clear, the short is the length. Otherwise its low 15 bits are the upper
     * half of a 31-bit length, e.g. 0x8001 then 0x0000 gives 65536.
     */
    int readEncodedLength() throws IOException {
        int firstShort = readShort();
        if ((firstShort & 0x8000) == 0) {
            return firstShort;
        }
        return ((0x7FFF & firstShort) << 16) | readShort();
    }

    /**
     * Same scheme in bytes: 0x05 is 5, while 0x81 then 0x05 gives (1 << 8) | 5 = 261.
     */
    int readCompactInt() throws IOException {
        int firstByte = readUnsignedByte();
        if ((firstByte & 0x80) == 0) {
            return firstByte;
        }
        return ((0x7F & firstByte) << 8) | readUnsignedByte();
    }

    ResourceValue readStartElement() throws IOException {
        // Reads eight bytes: a short, two single bytes and the data int that callers use.
        int extend = readShort();
        int size = readUnsignedByte();
        int datatype = readUnsignedByte();
        int data = readInt();
        return new ResourceValue(extend, size, datatype, data);
    }

    String readUtf16String() throws IOException {
        int length = readEncodedLength();
        // Capacity is capped so a large declared length does not allocate up front.
        StringBuilder sb = new StringBuilder(Math.min(length, 1024));
        for (int a = 0; a < length; a++) {
            sb.append((char) readShort());
        }
        // The terminating short is consumed so the next string starts at the right offset.
        int terminal = readShort();
        return sb.toString();
    }

    String readStringRef(StringPool stringPool) throws IOException {
        // The index is consumed before the pool check, so the four bytes are read even when it
        // throws.
        int index = readInt();
        if (stringPool == null) {
            throw new IOException("String pool not provided.");
        }
        return stringPool.getString(index);
    }

    String readUtf8String() throws IOException {
        // The first length is read and not used; the second is the number of bytes decoded as
        // UTF-8.
        int strlen1 = readCompactInt();
        int strlen2 = readCompactInt();
        byte[] bytes = new byte[strlen2];
        for (int a = 0; a < strlen2; a++) {
            bytes[a] = readByte();
        }
        int terminal = readUnsignedByte();
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static class EndOfStreamException extends IOException {
    }
}
