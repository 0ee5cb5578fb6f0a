/*
 * Makes FIFOs with names unique to this process and deletes them on release; each createPipe
 * should be paired with a releasePipe.
 */
package nextapp.xf.shell;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Named pipes (FIFOs) for shell command output, created in the app's private "pipes" directory.
 * A pipe is deleted when it is released.
 */
public class PipeFactory {

    /**
     * Being atomic, the counter never gives two concurrent callers the same number; together with
     * the pid, it also keeps names apart between processes.
     */
    private static final AtomicLong pipeCounter = new AtomicLong(0);

    private PipeFactory() {
    }

    public static File createPipe(Context context) throws IOException {
        File dir = context.getDir("pipes", Context.MODE_PRIVATE);
        File pipe = new File(dir, "pipe" + android.os.Process.myPid() + "_" + pipeCounter.incrementAndGet());
        // A file of the same name can be left by an earlier process that had the same pid; it is
        // removed first, because mkfifo fails on an existing path.
        if (pipe.exists() && !pipe.delete()) {
            throw new IOException("Cannot remove stale pipe: " + pipe);
        }
        try {
            // Mode 0600 lets only the app's own user read and write the pipe.
            Os.mkfifo(pipe.getAbsolutePath(), 0600);
        } catch (ErrnoException e) {
            throw new IOException("Cannot create pipe: " + pipe, e);
        }
        return pipe;
    }

    public static void releasePipe(File pipe) {
        pipe.delete();
    }
}
