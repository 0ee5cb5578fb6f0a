/*
 * Runs one command by starting a shell binary, writing the command line to its stdin, and
 * returning the process's stdout as a stream. Unless errors are merged into stdout, a background
 * thread drains stderr into a buffer. That buffer goes to a StderrListener, or to the log, when
 * stdin or stdout closes. Calls must go in order: construct, optionally setListener, start once,
 * read getStdout, then finish, which closes both streams and waits for exit. execStream bundles
 * these so that closing its stream runs finish, and readOutput joins that stream into text.
 */
package app.device;

import android.util.Log;

import app.core.DebugFlags;
import app.error.IdGenerator;
import app.mime.ForwardingOutputStream;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/*
 * Wrapper around subprocess exec. It supports running root command,
 * redirecting stderr {@link StderrListener} and/or keeping stdin open.
 */
public class ShellExec {
  public static final int STDIN_OPEN = 1 << 1;
  public static final int MERGE_ERRORS = 1 << 0;

  private final ProcessBuilder processBuilder;
  private final boolean mergeErrors;
  private final boolean keepStdinOpen;

  private final String command;
  private StderrListener listener;
  private InputStream stdout;
  private BufferedReader stderr;
  private OutputStream stdin;
  private Process process;

  /**
   * Written by the stderr thread and read by whichever thread closes a stream; StringBuffer
   * synchronizes each append and read.
   */
  private final StringBuffer stderrOutput = new StringBuffer();

  /**
   * A Thread can be started only once, so start() may be called only once per instance.
   */
  private final Thread stderrThread =
      new Thread() {
        @Override
        public void run() {
          BufferedReader reader = stderr;
          if (reader == null) {
            return;
          }

          // Lines are joined with '\n' and no trailing newline, so stderr lines "a" and "b" become
          // "a\nb".
          boolean notFirstRow = false;
          try {
            String line;
            while ((line = reader.readLine()) != null) {
              if (notFirstRow) {
                stderrOutput.append('\n');
              }
              stderrOutput.append(line);

              notFirstRow = true;
            }
          } catch (IOException anyError) {
            System.err.println("Error reading from stderr.");
            anyError.printStackTrace();
          } finally {
            try {
              reader.close();
            } catch (IOException anyError) {
              System.err.println("Unable to close stderr.");
              anyError.printStackTrace();
            }
            stderr = null;
          }
        }
      };

  private ShellExec(ShellType type, String command, int flags) {
    this.command = command;
    mergeErrors = (flags & MERGE_ERRORS) != 0;
    keepStdinOpen = (flags & STDIN_OPEN) != 0;

    // The command is not passed to the shell as an argument; start() writes it to the shell's
    // stdin instead.
    processBuilder = new ProcessBuilder(type.binary);
    processBuilder.redirectErrorStream(mergeErrors);
  }

  /**
   * This can be reached from the close() of both stdin and stdout, so the same text may be
   * reported twice. Only the close() of stdout waits for the stderr thread first; when reached from
   * stdin, output that arrives later is not reported.
   */
  private void reportStderr() throws IOException {
    // The buffer is never cleared, so each call reports everything collected so far, and empty
    // stderr reports nothing.
    if (stderrOutput.length() > 0) {
      if (listener == null) {
        Log.w(IdGenerator.logTag, "ShellExec stderr output:\n" + stderrOutput);
      } else {
        listener.onOutput(stderrOutput.toString());
      }
    }
  }

  /*
   * Call command and return stdout as string.
   *
   * @param is_root Shell to execute with (user or root).
   * @param command Command to execute.
   * @return Output from stdout.
   */
  public static CharSequence readOutput(ShellType is_root, String command) throws IOException {
    InputStream stream = ShellExec.execStream(is_root, command, SdkLinkerWarningFilter.INSTANCE);
    BufferedReader reader =
        new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 1024);
    try {
      StringBuilder output = new StringBuilder();
      String line;
      boolean notFirstRow = false;
      // readLine drops line terminators and the lines are rejoined with '\n', so empty output
      // yields an empty result.
      while ((line = reader.readLine()) != null) {
        if (!notFirstRow) {
          notFirstRow = true;
        } else {
          output.append('\n');
        }
        output.append(line);
      }
      return output;
    } finally {
      // Closing the reader closes the stream from execStream, which runs finish and waits for the
      // shell to exit.
      reader.close();
    }
  }

  /*
   * Call command and stream stdout as result.
   *
   * @param is_root Shell to execute with (user or root).
   * @param command Command to execute.
   * @param listener Listener that will get stderr data. (Or just print it)
   * @return Stream that will have access to stdout.
   */
  public static InputStream execStream(ShellType is_root, String command, StderrListener listener)
      throws IOException {
    if (DebugFlags.DEBUG) {
      Log.d(IdGenerator.logTag, "ShellExec (" + is_root + "): " + command);
      DebugFlags.checkpoint();
    }

    // Flags 0 means stderr is read by the background thread and stdin is closed right after the
    // command is written.
    final ShellExec shell = new ShellExec(is_root, command, 0);
    shell.setListener(listener);
    shell.start();

    return new FilterInputStream(shell.getStdout()) {
      @Override
      public void close() throws IOException {
        try {
          super.close();
        } finally {
          // finish runs in finally so the process is waited on even when closing stdout fails; its
          // second close of stdout returns early because of StdoutStream's closed flag.
          shell.finish();
        }
      }
    };
  }

  public InputStream getStdout() {
    return stdout;
  }

  public void setListener(StderrListener listener) {
    this.listener = listener;
  }

  public void start() throws IOException {
    process = processBuilder.start();
    stdin = new StdinStream(process.getOutputStream());
    stdout = new StdoutStream(process.getInputStream());

    if (!mergeErrors) {
      // stderr must be set before the thread starts, because the thread returns at once when it
      // finds it null.
      stderr =
          new BufferedReader(
              new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8), 1024);
      stderrThread.start();
    }

    stdin.write((command + "\n").getBytes());
    stdin.flush();

    // Closing stdin gives the shell end of input, so it exits after running the command.
    if (!keepStdinOpen) {
      stdin.close();
      stdin = null;
    }
  }

  public void finish() {
    try {
      // Calling finish before start fails here, and the IOException escapes unchecked through
      // sneakyThrow.
      if (process == null) {
        throw new IOException("No process.");
      }

      IOException ioError = null;
      try {
        OutputStream h = stdin;
        if (h != null) {
          h.close();
          stdin = null;
        }
      } catch (IOException anyError) {
        ioError = anyError;
        Log.w(IdGenerator.logTag, "Error closing stdin.", ioError);
      }
      // stdout is still closed when closing stdin failed; if both fail, the stdout error is the
      // one rethrown.
      try {
        InputStream h = stdout;
        if (h != null) {
          h.close();
          stdout = null;
        }
      } catch (IOException anyError) {
        ioError = anyError;
        Log.w(IdGenerator.logTag, "Error closing stdout.", ioError);
      }
      if (ioError != null) {
        throw ioError;
      }

      try {
        // Blocks until the shell exits, and an interrupt is turned into an IOException.
        process.waitFor();
      } catch (InterruptedException e) {
        throw new IOException("Interrupted.");
      }
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Erasure makes the cast to T unchecked at run time, so any Throwable passes through; the
    // RuntimeException return type only lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }

  private class StdoutStream extends FilterInputStream {
    private boolean closed = false;

    private StdoutStream(InputStream inputStream) {
      super(inputStream);
    }

    @Override
    public void close() throws IOException {
      // Guards against repeat closes, since both execStream's wrapper and finish close this
      // stream.
      if (closed) {
        return;
      }
      closed = true;

      super.close();
      try {
        // Waiting for the stderr thread means all of stderr is in the buffer before it is
        // reported; if interrupted, the flag is restored and partial output is reported.
        stderrThread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      reportStderr();
    }
  }

  private class StdinStream extends ForwardingOutputStream {
    private boolean closed = false;

    private StdinStream(OutputStream outputStream) {
      super(outputStream);
    }

    @Override
    public void close() throws IOException {
      if (closed) {
        return;
      }
      closed = true;
      super.close();
      reportStderr();
    }
  }
}
