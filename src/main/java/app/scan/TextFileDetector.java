package app.scan;

import android.content.Context;
import android.util.Log;

import app.error.ArchiveException;
import app.error.IdGenerator;
import node.FileNode;
import app.task.CancelException;

import java.io.IOException;
import java.io.InputStream;

public class TextFileDetector {
    // A file counts as text if the first block read holds no control characters other than tab, LF and CR.
    public static boolean isTextFile(Context context, FileNode fileNode) {
        InputStream in = null;
        try {
            in = fileNode.openInputStream2(context);
            // Only the first 1024 bytes are checked. A read that reaches that many counts as text
            // on the next pass.
            byte[] buf = new byte[1024];
            int total = 0;
            while (true) {
                int len = in.read(buf);
                // An empty file is text, because read returns -1 at once.
                if (len == -1 || total >= 1024) {
                    return true;
                }
                int s = Math.min(len, 1024);
                for (int c = 0; c < s; c++) {
                    // The mask makes the byte unsigned, so bytes of 128 and above (for example
                    // UTF-8) are not seen as control characters.
                    int b = buf[c] & 255;
                    if (b < 32 && b != 9 && b != 10 && b != 13) {
                        return false;
                    }
                }
                total += len;
            }
        } catch (Exception e) {
            // Cancelled or unreadable files are treated as not text. openInputStream2 throws
            // CancelException and ArchiveException without declaring them.
            if (!(e instanceof CancelException)) {
                Log.d(IdGenerator.logTag, "Error reading file: " + fileNode.getPath().getLabel(context), e);
            }
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.d(IdGenerator.logTag, "Error reading file: " + fileNode.getPath().getLabel(context), e);
                }
            }
        }
    }
}
