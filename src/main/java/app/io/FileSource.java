/*
 * A read-only RandomAccessFile that acts as a SeekableSource. seek2 and position forward to seek
 * and getFilePointer.
 */
package app.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSource extends RandomAccessFile implements SeekableSource {

    public FileSource(File file) throws FileNotFoundException {
        super(file, "r");
    }

    public void seek2(long pos) throws IOException {
        super.seek(pos);
    }

    @Override
    public int readChunk(byte[] dest, int amount) throws IOException {
        // readFully blocks until amount bytes arrive and throws EOFException if the file ends
        // first, so any normal return is exactly amount.
        readFully(dest, 0, amount);
        return amount;
    }

    public long position() throws IOException {
        return super.getFilePointer();
    }
}
