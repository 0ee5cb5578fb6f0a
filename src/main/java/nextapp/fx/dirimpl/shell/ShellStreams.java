/*
 * Opens byte streams on files through the root shell. Reading runs cat on the quoted path and
 * wraps its output in a ConnectionInputStream. Writing creates a pipe, starts a thread that runs
 * cat on the pipe with its output redirected to the target, and hands the caller a stream that
 * writes into the pipe. In both directions the returned stream owns the acquired connection, which
 * is released here only when opening fails.
 */
package nextapp.fx.dirimpl.shell;

import android.content.Context;
import android.util.Log;

import app.device.FileCommands;
import app.device.ShellException;
import app.device.ShellUtils;
import app.device.StderrListener;
import app.error.ArchiveException;
import app.mime.ForwardingOutputStream;
import app.task.CancelException;
import app.task.TaskThread;

import nextapp.xf.connection.ConnectionInputStream;
import nextapp.xf.connection.ConnectionOutputStream;
import nextapp.xf.connection.SessionManager;
import nextapp.xf.shell.PipeFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

class ShellStreams {

    /**
     * Runs on the pump thread and blocks until the shell command finishes; ArchiveException is
     * wrapped so that both failure kinds take one path.
     */
    private static void pumpOutput(File file, ShellConnection connection, String path, final ErrorHolder errorHolder) {
        String fullPipePath = file.getAbsolutePath();
        try {
            try {
                String command = "cat " + fullPipePath;
                connection.getSession2().execRedirectTo(command, path);
            } catch (ArchiveException e) {
                throw new IOException(e);
            }
        } catch (IOException ioe) {
            // The error is stored first so that the caller's next write throws. The pipe is then
            // read to end of stream, so anything the caller still writes is consumed and discarded
            // until it closes its end.
            errorHolder.error = ioe;

            // Flush the output pipe
            try {
                FileInputStream fin = new FileInputStream(file);
                byte[] buffer = new byte[4096];
                while (true) {
                    int result = fin.read(buffer);
                    if (result == -1) {
                        // End of stream.
                        break;
                    }
                }
            } catch (IOException flushException) {
                Log.e("nextapp.fx", "Failed to flush output pipe.");
            }
        }
    }

    /**
     * Carries the pump thread's failure to the output stream's write and close methods.
     */
    private static class ErrorHolder {
        private IOException error = null;
    }

    /**
     * Turns each stderr line into an IOException, except a line containing "broken pipe" in any
     * letter case on a cancelled TaskThread; a broken pipe that follows a cancelled task is
     * therefore not reported as a failure.
     */
    private static final StderrListener BROKEN_PIPE_CHECKER = new StderrListener() {
        @Override
        public void onOutput(String line) throws IOException {
            String lowerLine = line.toLowerCase();
            boolean rethrow = true;
            if (lowerLine.contains("broken pipe")) {
                Thread ct = Thread.currentThread();
                if (ct instanceof TaskThread) {
                    if (TaskThread.isCurrentCancelled()) {
                        rethrow = false;
                    }
                }
            }
            if (rethrow) {
                throw new IOException(line);
            }
        }
    };

    static InputStream openInput(Context context, String path) {
        try {
            ShellConnection connection = (ShellConnection) SessionManager.acquire(context, ShellCatalog.ROOT_LOCATION);
            // On success the returned stream owns the connection; it is released here only on failure.
            try {
                try {
                    String command = "cat " + ShellUtils.quote(path);
                    // The connection passes to the ConnectionInputStream, and a failure to start
                    // cat becomes a read error that names only the file's last segment.
                    return new ConnectionInputStream(connection, connection.getSession2().execCommand(command, BROKEN_PIPE_CHECKER));
                } catch (IOException ioe) {
                    File file = new File(path);
                    String displayFileName = file.getName();
                    throw ArchiveException.readError(ioe, displayFileName);
                }
            } catch (Throwable t) {
                SessionManager.releaseConnection(connection);
                throw t;
            }
        } catch (Throwable t) {
            // Rethrows whatever was caught, including checked ArchiveException and
            // CancelException, even though the method declares no checked exceptions.
            throw sneakyThrow(t);
        }
    }

    static OutputStream openOutput(Context context, String path)
            throws ArchiveException, CancelException {
        ErrorHolder errorHolder = new ErrorHolder();

        ShellConnection connection = (ShellConnection) SessionManager.acquire(context, ShellCatalog.ROOT_LOCATION);
        // On success the returned stream owns the connection; it is released here only on failure.
        try {
            try {
                OutputStream out;
                final File pipe = PipeFactory.createPipe(context);
                // The reading side runs on its own thread and starts before the pipe is opened for
                // writing, because the caller's writes and the shell's cat run at the same time.
                Thread pumpThread = new Thread(() -> pumpOutput(pipe, connection, path, errorHolder));
                pumpThread.start();
                FileOutputStream fos = new FileOutputStream(pipe);
                ForwardingOutputStream fout = new ForwardingOutputStream(fos) {
                    @Override
                    public void write(int oneByte) throws IOException {
                        // Each write first rethrows a failure recorded by the pump thread, so a
                        // failed copy stops the writer early.
                        if (errorHolder.error != null) {
                            throw errorHolder.error;
                        }
                        super.write(oneByte);
                    }

                    @Override
                    public void close() throws IOException {
                        // Closing the pipe ends cat's input, and the join then waits for the copy
                        // to finish before the pipe is released and any pump error is thrown.
                        super.close();
                        try {
                            pumpThread.join();
                        } catch (InterruptedException e) {
                            // An interrupt during the wait restores the thread's interrupt flag
                            // and ends close with InterruptedIOException.
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException();
                        }
                        PipeFactory.releasePipe(pipe);
                        if (errorHolder.error != null) {
                            throw errorHolder.error;
                        }
                        try {
                            // Mode 0644 (owner read and write, others read) is applied only after
                            // a successful copy; a chmod failure is only logged.
                            FileCommands.chmod(connection.getSession2(), 0644, path);
                        } catch (ShellException | ArchiveException e) {
                            Log.w("nextapp.fx", "Error performing chmod on new file: " + path, e);
                        }
                    }

                    @Override
                    public void write(byte[] buffer) throws IOException {
                        if (errorHolder.error != null) {
                            throw errorHolder.error;
                        }
                        super.write(buffer);
                    }

                    @Override
                    public void write(byte[] buffer, int offset, int count)
                            throws IOException {
                        if (errorHolder.error != null) {
                            throw errorHolder.error;
                        }
                        super.write(buffer, offset, count);
                    }
                };
                out = fout;
                return new ConnectionOutputStream(connection, out);
            } catch (IOException ioe) {
                throw ArchiveException.writeError(ioe, new File(path).getName());
            }
        } catch (Throwable t) {
            SessionManager.releaseConnection(connection);
            throw t;
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the compiler accepts the throw.
        // The RuntimeException return type only lets callers write throw sneakyThrow(t); the
        // method never returns.
        throw (T) thrown;
    }

    private ShellStreams() {
    }

}
