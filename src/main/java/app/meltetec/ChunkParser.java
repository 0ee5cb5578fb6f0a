/*
 * Reads a stream as a sequence of chunks. nextChunk reads a header; string pool chunks become
 * StringPool objects, and every other type goes to the subclass's parseBody. After each chunk, any
 * unread bytes up to its end are skipped, so the next read starts at a header.
 */
package app.meltetec;

import android.util.Log;

import app.task.CancelException;
import app.error.ArchiveException;
import app.error.IdGenerator;
import app.error.ServiceManager;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("Convert2Diamond")
abstract class ChunkParser {
    final ChunkReader reader;

    ChunkParser(InputStream in) throws IOException {
        this.reader = new ChunkReader(in);

        try {
            // Any exception from this call is turned into an IOException, so construction fails
            // outside that context.
            ServiceManager.getWorkerThread();
        }
        catch (Exception ex) {
            throw new IOException("Task thread required.");
        }
    }

    private ChunkBase parseChunk(ChunkHeader header) throws CancelException, IOException {
        try {
            ChunkBase chunk;
            if (header.type == 0x1) {
                chunk = createStringPool(header);
            }
            else {
                chunk = parseBody(header);
            }

            // Skip the remaining bytes, in case we didn't read them all.
            int remainder = header.end - reader.getPosition();
            // A negative remainder, where the body read past the end, skips nothing.
            for (int a = 0; a < remainder; a++) {
                reader.readByte();
            }

            return chunk;
        }
        catch (ChunkReader.EndOfStreamException ex) {
            Log.w(IdGenerator.logTag, "Unexpected end of stream.", ex);
            // Rethrown after logging, so a stream that ends inside a chunk body fails the parse.
            throw ex;
        }
    }

    private StringPool createStringPool(ChunkHeader header) throws CancelException, IOException {
        return new StringPool(reader, header);
    }

    abstract ChunkBase parseBody(ChunkHeader header) throws CancelException, IOException;

    ChunkBase nextChunk() throws CancelException, IOException {
        ChunkHeader header;
        try {
            header = reader.readChunkHeader();
        }
        catch (ChunkReader.EndOfStreamException ex) {
            // End of stream at a header boundary is the normal end of input and is reported as
            // null.
            return null;
        }
        return parseChunk(header);
    }
}
