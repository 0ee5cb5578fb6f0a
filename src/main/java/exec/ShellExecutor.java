/*
 * Runs one command line in a user or root shell and passes its output to a listener while the
 * shell runs. execute starts the shell process and writes the command line to its standard input.
 * It then starts one reader thread per output stream and blocks until the shell exits. Both reader
 * threads and the calling thread append to shared buffers under this object's lock and report a
 * snapshot through update. cancel may be called from any thread, before or during execute. It sets
 * a flag and destroys the process, and execute then reports ABORTED and throws.
 */
package exec;

import android.content.Context;

import app.device.ShellType;
import app.task.CancelException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Runs one command line in a user ("sh") or root ("su") shell and streams its standard output and
 * error to a listener as they arrive. The state is one of the negative phase values below, or the
 * exit status (0 and up) once the shell has ended.
 */
public class ShellExecutor {

    /**
     * The listener may be called from the two reader threads as well as from the thread running
     * execute, so it must handle calls from more than one thread.
     */
    public interface Listener {

        /**
         * Called with the text collected so far each time either stream delivers more, and once
         * more with the final state.
         */
        void onUpdate(int state, CharSequence out, CharSequence err);

        /**
         * Called in place of the final onUpdate when the shell cannot be started or its input
         * cannot be written. The state is FAILED, or ABORTED if cancel had been called.
         */
        void onFailure(int state, IOException ioe);
    }

    /**
     * The phases are all negative so they can never clash with an exit status. isFinished counts
     * FAILED, ABORTED and EXITED_UNKNOWN as finished, along with every exit status.
     */
    private static final int STATE_FAILED = -5;
    private static final int STATE_ABORTED = -4;
    private static final int STATE_RUNNING = -3;
    private static final int STATE_INITIALIZING = -2;
    private static final int STATE_EXITED_UNKNOWN = -1;

    private final ShellType shellType;
    private final Listener listener;
    private final StringBuilder out = new StringBuilder();
    private final StringBuilder err = new StringBuilder();
    /**
     * volatile because getState may read it from other threads, and because update reads it on the
     * reader threads without the lock.
     */
    private volatile int state = STATE_INITIALIZING;
    private volatile boolean cancelled = false;
    /**
     * Guarded by this object's lock and null until execute has started the shell. A cancel that
     * comes before that point only sets the flag, and execute destroys the process as soon as it
     * stores it.
     */
    private Process process;

    public ShellExecutor(Context context, boolean root, Listener listener) {
        this.shellType = root ? ShellType.ROOT : ShellType.USER;
        this.listener = listener;
    }

    public static boolean isExitStatus(int state) {
        return state >= 0;
    }

    public static boolean isFinished(int state) {
        // For example, 0 or 1 is finished, and so is -5 (FAILED); only -3 and -2 count as running.
        return state != STATE_RUNNING && state != STATE_INITIALIZING;
    }

    public static boolean isRunning(int state) {
        return !isFinished(state);
    }

    public int getState() {
        return state;
    }

    /**
     * Stops the shell; execute then reports the aborted state and throws CancelException.
     */
    public void cancel() {
        Process process;
        synchronized (this) {
            cancelled = true;
            process = this.process;
        }
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * Both builders are copied under the lock so the listener gets a matching pair of texts even
     * while the other reader thread is appending. The state is read outside the lock and may
     * already be newer than the text.
     */
    private void update() {
        String outText, errText;
        synchronized (this) {
            outText = out.toString();
            errText = err.toString();
        }
        listener.onUpdate(state, outText, errText);
    }

    /**
     * Runs on its own reader thread until the stream ends. Each chunk is decoded as UTF-8,
     * appended and reported at once, so the listener sees output as it arrives.
     */
    private void pump(InputStream in, StringBuilder target) {
        char[] buffer = new char[4096];
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            int count;
            while ((count = reader.read(buffer)) != -1) {
                synchronized (this) {
                    target.append(buffer, 0, count);
                }
                update();
            }
        } catch (IOException e) {
            // The stream closes when the process is destroyed; what was read is kept.
        }
    }

    /**
     * Runs the command (with the parameters appended after a space) and blocks until the shell
     * ends. The command line is written to the shell's standard input, which is then closed.
     * The parameters are also set as the shell's positional parameters first, so a script
     * sourced with ". " sees them on a shell whose "." takes no arguments (dash).
     */
    public void execute(String command, String parameters) throws CancelException {
        // For example, command "ls" with parameters "-l /sdcard" becomes "set -- -l /sdcard", a
        // newline, then "ls -l /sdcard". With null parameters the command goes through unchanged.
        String commandLine = parameters == null ? command : "set -- " + parameters + "\n" + command + " " + parameters;
        try {
            Process process = new ProcessBuilder(shellType.binary).start();
            // Storing the process and checking the flag under the same lock as cancel means a
            // cancel that ran during start() is not lost.
            synchronized (this) {
                this.process = process;
                if (cancelled) {
                    process.destroy();
                }
            }
            state = STATE_RUNNING;
            update();

            // Closing stdin after the single line gives the shell end of input, so it exits once
            // the command finishes.
            OutputStream stdin = process.getOutputStream();
            try {
                stdin.write((commandLine + "\n").getBytes(StandardCharsets.UTF_8));
            } finally {
                stdin.close();
            }

            // Each stream gets its own reader, because a shell that fills one pipe while only the
            // other is being read would block. As daemon threads they do not hold up shutdown.
            Thread outThread = new Thread(() -> pump(process.getInputStream(), out), "ShellExecutor stdout");
            Thread errThread = new Thread(() -> pump(process.getErrorStream(), err), "ShellExecutor stderr");
            outThread.setDaemon(true);
            errThread.setDaemon(true);
            outThread.start();
            errThread.start();

            int exitCode;
            try {
                exitCode = process.waitFor();
                // After a cancel the readers are not waited for: children of the shell may still
                // hold its output open.
                if (!cancelled) {
                    outThread.join();
                    errThread.join();
                }
            } catch (InterruptedException e) {
                // If the waiting thread is interrupted, the shell is killed and the exit status is
                // reported as unknown (-1).
                process.destroy();
                exitCode = STATE_EXITED_UNKNOWN;
            }
            // A cancel overrides any exit status the destroyed shell returned.
            state = cancelled ? STATE_ABORTED : exitCode;
            update();
        } catch (IOException e) {
            state = cancelled ? STATE_ABORTED : STATE_FAILED;
            listener.onFailure(state, e);
        }
        // The final state has already been sent to the listener by this point, so callers catching
        // CancelException need no further report.
        if (cancelled) {
            throw new CancelException();
        }
    }
}
