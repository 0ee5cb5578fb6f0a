/*
 * Holds one chunk's type, header size and total size, plus the reader offsets where the chunk
 * starts and ends.
 */
package app.meltetec;

@SuppressWarnings("Convert2Diamond")
class ChunkHeader {
    final int type;
    final int headerSize;
    final int chunkSize;
    final int start;
    final int end;

    ChunkHeader(int type, int headerSize, int chunkSize, int start) {
        this.type = type;
        this.headerSize = headerSize;
        this.chunkSize = chunkSize;
        this.start = start;
        // end is the offset just past the chunk, e.g. start 8 and chunkSize 24 give 32; parsers
        // read or skip up to it.
        this.end = start + chunkSize;
    }

    @Override
    public String toString() {
        return "ChunkHeader: type=0x" + Integer.toHexString(type)
            + ", headerSize=" + headerSize + ", chunkSize=" + chunkSize
            + ", offset=(" + start + "-" + end + ")";
    }
}
