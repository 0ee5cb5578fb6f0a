/*
 * Base type for parsed chunks, carrying the header they were read from.
 */
package app.meltetec;

@SuppressWarnings("Convert2Diamond")
class ChunkBase {
    final ChunkHeader header;

    ChunkBase(ChunkHeader header) {
        this.header = header;
    }
}
