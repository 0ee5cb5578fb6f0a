/*
 * Runs one shell command in a ShellSession, as root or as the user, and collects its standard
 * output, reporting progress and the outcome through OutputListener. start checks root access in
 * root mode, then execute runs on the caller's thread. It records the shell PID when in root mode,
 * launches the command, reads lines until end of stream, and then asks the shell for $? to replace
 * the output-finished status with the exit code. Progress reports are throttled to about one per
 * second with a helper thread. terminate may run from another thread and shares the object lock
 * with the launch step, so cancelling before launch stops the command from starting.
 */
package app.shell2;

import android.content.Context;
import android.util.Log;

import access.check.AccessCache;

import app.device.ShellExec;
import app.device.ShellType;
import app.device.StderrListener;
import app.error.ArchiveException;
import app.task.CancelException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ProcessRunner {
    private final Context context;
    /**
     * Each stdout line is appended followed by a newline. The same object goes to every onComplete
     * call, so listeners see it grow.
     */
    private final StringBuffer output;
    private ShellSession shell;
    private long lastUpdateTime;
    /**
     * -1 means no PID is known, in which case terminate skips the kill command.
     */
    private int pid;
    // -2 not started, -3 running, -1 output finished, -4 cancelled, -5 I/O error, 0..255 exit code
    private int status;
    /**
     * Assigned once and never reset, so only the first update that falls inside the one-second
     * window gets a delayed follow-up; later ones are skipped.
     */
    private Thread updateThread;
    private String lastLine;
    private final OutputListener listener;
    private final boolean rootMode;
    private final StderrListener lineListener;

    public interface OutputListener {
        void onComplete(int status, CharSequence output, CharSequence lastLine);

        void onError(int errorType, IOException e);
    }

    private void execute(final String command, final String arg) {
        try {
            // A null arg runs the command alone; otherwise the two are joined with one space, so
            // "ls" and "-l" become "ls -l".
            String fullCommand = arg != null ? command + " " + arg : command;
            this.shell = new ShellSession(this.context, this.rootMode ? ShellType.ROOT : ShellType.USER);
            if (this.rootMode) {
                try {
                    // echo $$ prints the shell's own PID. If the output does not parse, pid stays
                    // -1.
                    this.pid = Integer.parseInt(this.shell.execToString("echo $$"));
                } catch (NumberFormatException e) {
                }
            }
            BufferedReader bufferedReader = null;
            try {
                // This block holds the lock that terminate uses. If cancellation already set -4,
                // the method returns without launching, and the finally blocks still close the
                // shell and report -4.
                synchronized (this) {
                    if (this.status == -4) {
                        return;
                    }
                    InputStream stdout = this.shell.execCommand(fullCommand, this.lineListener);
                    this.status = -3;
                    bufferedReader = new BufferedReader(new InputStreamReader(stdout));
                }
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    this.output.append(line);
                    this.output.append("\n");
                    throttleUpdate();
                }
                // Only a running status becomes -1. A -4 set by terminate while reading is kept.
                if (this.status == -3) {
                    this.status = -1;
                }
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e3) {
                        Log.w("sampletool", "Failed to close STDOUT executing: " + command, e3);
                    }
                }
            }
            if (this.status == -1) {
                try {
                    // $? in the same session yields the previous command's exit code. If it cannot
                    // be read or parsed, the status stays -1, which isValidExitStatus still
                    // accepts.
                    this.status = Integer.parseInt(this.shell.execToString("echo $?"));
                } catch (IOException e4) {
                    Log.w("sampletool", "Unable to retrieve status code.");
                } catch (NumberFormatException e5) {
                }
            }
        } catch (IOException e8) {
            // The listener gets onError here and then onComplete with -5 from the finally block.
            this.status = -5;
            this.listener.onError(this.status, e8);
        } finally {
            if (this.shell != null) {
                try {
                    this.shell.close3();
                } catch (IOException e9) {
                    Log.w("sampletool", "Failed to close STDOUT executing: " + command, e9);
                }
            }
            // The final state is reported whether the command finished, was cancelled before
            // launch, or failed with I/O.
            reportResult();
        }
    }

    public static boolean isValidExitStatus(int status) {
        // -1 counts as valid, meaning output completed even when no exit code could be obtained.
        return status == -1 || (status >= 0 && status <= 255);
    }

    public static boolean isTerminal(int status) {
        return status == -4 || status == -5 || isValidExitStatus(status);
    }

    public static boolean isRunning(int status) {
        return status == -3;
    }

    private void scheduleUpdate(long when) {
        try {
            // The delay is whatever remains of the one-second window, but at least 100 ms. If
            // lastUpdateTime is 10000 and when is 10300, it sleeps 700 ms, and the recheck then
            // falls outside the window and reports.
            Thread.sleep(Math.max(100L, 1000 - (when - this.lastUpdateTime)));
            throttleUpdate();
        } catch (InterruptedException e) {
        }
    }

    private void throttleUpdate() {
        long currentTime = System.currentTimeMillis();
        // lastUpdateTime starts at 0, so the first line always reports at once.
        if (currentTime - this.lastUpdateTime < 1000) {
            if (this.updateThread == null) {
                this.updateThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ProcessRunner.this.scheduleUpdate(currentTime);
                    }
                });
                this.updateThread.start();
                return;
            }
            return;
        }
        this.lastUpdateTime = currentTime;
        // Terminal states are reported by execute's finally block, so a delayed update arriving
        // after the end adds no extra callback.
        if (!isTerminal(this.status)) {
            reportResult();
        }
    }

    private void reportResult() {
        this.listener.onComplete(this.status, this.output, this.lastLine);
    }

    public ProcessRunner(Context context, boolean rootMode, OutputListener listener) {
        this.lastUpdateTime = 0L;
        this.lineListener = new StderrListener() {
            @Override
            public void onOutput(String line) {
                ProcessRunner.this.lastLine = line;
            }
        };
        this.pid = -1;
        this.status = -2;
        this.context = context;
        this.listener = listener;
        this.rootMode = rootMode;
        this.output = new StringBuffer();
    }

    /**
     * Sets -4 under the lock before killing, so a launch that has not yet happened sees it and
     * returns. The kill uses a separate shell of the same type. The call does nothing once a
     * terminal status is reached.
     */
    public synchronized void terminate() {
        if (!isTerminal(this.status)) {
            this.status = -4;
            try {
                if (this.pid != -1) {
                    ShellExec.readOutput(this.rootMode ? ShellType.ROOT : ShellType.USER, "kill -9 " + this.pid);
                }
            } catch (IOException ioe) {
                Log.d("sampletool", "Failed to terminate process as root.", ioe);
            }
            try {
                if (this.shell != null) {
                    this.shell.destroy();
                }
            } catch (RuntimeException ioe) {
                Log.d("sampletool", "Failed to terminate process.", ioe);
            }
        }
    }

    public void start(final String command, final String args) {
        if (this.rootMode) {
            try {
                AccessCache.ensureAccess(this.context, 0);
            } catch (Exception e) {
                // A failed access check is reported only through onError, with a null exception
                // and status -4. execute never runs, so no onComplete follows.
                this.status = -4;
                this.listener.onError(this.status, null);
                return;
            }
        }
        execute(command, args);
    }

    public int getExitStatus() {
        return this.status;
    }
}
