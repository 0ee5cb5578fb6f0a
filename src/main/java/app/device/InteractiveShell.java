/*
 * Runs one long-lived shell process and feeds it commands as lines on its stdin. Each command's
 * stdout and stderr are redirected into named pipes from PipeFactory. The caller reads stdout
 * through the returned stream while a separate thread drains stderr. Only one command's output may
 * be open at a time: execCommand sets outputPending once the output pipe opens, closing the
 * returned stream clears it, and checkUsable refuses new commands in between. close3 ends the
 * shell and waits for the process, with a watchdog that destroys it after three seconds.
 */
package app.device;

import android.content.Context;
import android.util.Log;

import app.core3.ThreadUtils;
import app.core3.ValueHolder;
import app.core.DebugFlags;
import app.error.IdGenerator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import nextapp.xf.shell.PipeFactory;

public abstract class InteractiveShell {

	/**
	 * Shared by every instance, so each shell gets the next id starting at 1; the id appears only
	 * in log messages.
	 */
	private static final AtomicLong sessionCounter = new AtomicLong(0);

	private final Context context;
	private final long id;
	private boolean outputPending = false;
	private final ShellType command;
	private final BufferedReader reader;
	private final Process process;
	private final BufferedWriter writer;
	private boolean closed = false;

	public InteractiveShell(Context context, ShellType command) throws InteractiveShellException {

		this.command = command;
		this.context = context;
		id = sessionCounter.incrementAndGet();

		if (DebugFlags.debug) {
			logMessage("open");
			ThreadUtils.checkStrictMode();
		}

		ProcessBuilder processBuilder = new ProcessBuilder(command.binary);
		// Merges the process's stderr into its stdout so the process has a single output stream.
		processBuilder.redirectErrorStream(true);
		
		try {
			process = processBuilder.start();
		} catch (IOException ioe) {
			throw new InteractiveShellException();
		}

        writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));

		reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
	}

	/**
	 * Runs on a watchdog thread. After 3000 ms it destroys the process and interrupts the thread
	 * blocked in waitFor. If the watchdog is interrupted first, it returns without doing anything.
	 */
	private void killAfterTimeout(Thread thread) {
		try {
			Thread.sleep(3000);
			process.destroy();
			thread.interrupt();
		} catch (InterruptedException ex) {
			// Ok to ignore.
		}
	}

	private void readErrorOutput(File errorFile, StringBuffer errors) {
		readFileLines(errorFile, errors);
	}

	private static void openFileStream(File file, ValueHolder<InputStream> streamHolder, ValueHolder<FileNotFoundException> errorHolder) {
		// This bit of ugliness is necessary because creating
		// the FileInputStream on the FIFO will block the thread
		// until the writer at the other end opens the file.
		try {
            InputStream inputStream = new FileInputStream(file);
			streamHolder.setValue(inputStream);
		} catch (FileNotFoundException fnfe) {
			errorHolder.setValue(fnfe);
		}
	}

	public abstract String getName();
	
	private void logMessage(String msg) {
		Log.d(IdGenerator.logTag, "InteractiveShell (" + command + ", #" + id + "): " + msg);
	}

	/**
	 * Polls once per millisecond until the helper thread publishes a stream. If opening fails with
	 * FileNotFoundException, the stream stays null, so the loop runs until the timeout throws
	 * InteractiveShellException. If the calling thread is interrupted, the loop stops early and
	 * the null result becomes an IOException.
	 */
	private static InputStream waitForStream(File file, long timeout) throws IOException {
		long startTime = System.currentTimeMillis();

		final ValueHolder<FileNotFoundException> errorHolder = new ValueHolder<>();
		final ValueHolder<InputStream> streamHolder = new ValueHolder<>();

		final Thread thread = new Thread(() -> openFileStream(file, streamHolder, errorHolder));
        thread.start();

		while (streamHolder.getValue() == null) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException ie) {
				break;
			}

			if (System.currentTimeMillis() - startTime > timeout) {
				thread.interrupt();
				throw new InteractiveShellException();
			}
		}

		InputStream result = streamHolder.getValue();

		if (result == null) {
			throw new IOException("Stream error.");
		}

		return result;
	}

	private void deliverOutput(StderrListener listener, String errorText) throws IOException {
		// Empty or whitespace-only error text is dropped, so the listener only hears real output.
		if (errorText.trim().length() > 0) {
			listener.onOutput(errorText);
		}
	}

	/**
	 * Joins lines with '\n' and adds no trailing newline, so "a\nb\n" becomes "a\nb". On a FIFO,
	 * opening blocks until the shell opens the other end, and the read ends when the writer closes
	 * it. After an IOException, whatever was already appended stays in the buffer.
	 */
	private void readFileLines(File file, StringBuffer buffer) {
		BufferedReader reader = null;
		try {
			boolean isFirst = true;
			reader = new BufferedReader(new FileReader(file), 1024);
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				if (!isFirst) {
					buffer.append('\n');
				}
				isFirst = false;
				buffer.append(line);
			}
		} catch (IOException ioe) {
			Log.w(IdGenerator.logTag, "Error encountered reading STDERR.", ioe);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioe) {
					Log.w(IdGenerator.logTag, "Error encountered reading STDERR.", ioe);
				}
			}
		}
	}

	private void checkUsable() throws IOException {
	    // A closed shell and an unclosed previous output stream both stop a new command from being
	    // sent.
	    if (closed) {
	        throw new IOException("InteractiveShell closed.");
        }

		if (outputPending) {
			throw new IOException("STDOUT InputStream from previous command execution was not closed prior to current command execution attempt.");
		}
	}

	public void destroy() {
	    // Kills the process only; the streams stay open and closed remains false.
	    process.destroy();
    }
	
	public void close3() throws IOException {

	    if (DebugFlags.debug) {
            logMessage("close");
            ThreadUtils.checkStrictMode();
        }

		// Streams are closed only on the first call, but every call still waits for the process.
		// Closing the writer ends the shell's stdin so it can exit.
		if (!closed) {
		    closed = true;
			writer.close();
			reader.close();
		}
		
		final Thread currentThread = Thread.currentThread();
		// The watchdog gets the current thread so it can break this thread out of waitFor if the
		// process hangs.
		final Thread killThread = new Thread(() -> killAfterTimeout(currentThread));
		killThread.start();
		
		try {
			process.waitFor();
			// On a normal exit, interrupting the watchdog stops it before it can destroy the
			// process.
			killThread.interrupt();
		} catch (InterruptedException ex) {
			Log.d(IdGenerator.logTag, "Process timeout exceeded: destroying.");
		}
	}

	public InputStream execCommand(final String command2, final StderrListener listener) throws IOException {

	    if (DebugFlags.debug) {
            logMessage("execCommand {" + command2 + "}");
        }

  	    checkUsable();

		File outputFile = PipeFactory.createPipe(context);
		final File errorsFile = PipeFactory.createPipe(context);

		// For a command "ls", the line becomes ls, then " >" and the quoted output pipe path, then
		// " 2>" and the quoted error pipe path, then a newline.
		StringBuilder commandLine = new StringBuilder(command2)
			.append(" >")
			.append(ShellUtils.quote(outputFile.getAbsolutePath()))
			.append(" 2>")
			.append(ShellUtils.quote(errorsFile.getAbsolutePath()))
			.append('\n');

		// If the write fails, nothing opens the output pipe, so waitForStream below ends in
		// InteractiveShellException after its timeout.
		try {
			writer.write(commandLine.toString());
			writer.flush();
		} catch (IOException ioe) {
			// Write failures are ignored here.
		}

		// Create a Thread to pull the STDERR and store it.
		// We must do this because if the STDERR pipe becomes full, the
		// process will block writing to it, which could cause it to deadlock.

		final StringBuffer errors = new StringBuffer();
		final Thread errorThread = new Thread(() -> readErrorOutput(errorsFile, errors));
		errorThread.start();

		try {
			// Waits up to 5000 ms for the shell to open the output pipe for writing.
			final InputStream input = waitForStream(outputFile, 5000);
			outputPending = true;
			// On close, the wrapper closes the stream and waits for the stderr thread, which ends
			// when the shell closes the error pipe. It then clears outputPending and hands the
			// collected stderr to the listener. Both pipes are released in finally, even if
			// delivery throws.
			return new FilterInputStream(input) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
						try {
							errorThread.join();
						} catch (InterruptedException ie) {
							// Ignore.
						}
						outputPending = false;
						deliverOutput(listener, errors.toString());
					} finally {
						PipeFactory.releasePipe(outputFile);
						PipeFactory.releasePipe(errorsFile);
					}
				}
			};
		} catch (Throwable t) {
			PipeFactory.releasePipe(outputFile);
			PipeFactory.releasePipe(errorsFile);
			throw t;
		}
	}

	public BufferedReader execReader(String command) throws IOException {
		// Uses SdkLinkerWarningFilter.INSTANCE as the default stderr listener.
		return execReader(command, SdkLinkerWarningFilter.INSTANCE);
	}

	public BufferedReader execReader(String command, StderrListener listener) throws IOException {
		// The caller must close this reader, or every later command fails checkUsable because
		// outputPending stays true.
		InputStream inputStream = execCommand(command, listener);
		return new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
	}

	public String execToString(String command) throws IOException {
        return execToString(command, SdkLinkerWarningFilter.INSTANCE);
    }

    /**
     * Joins output lines with '\n' and drops the trailing newline. An IOException is rethrown.
     */
    public String execToString(String command, StderrListener listener) throws IOException {
		try {
			StringBuilder result = new StringBuilder();
			BufferedReader reader = execReader(command, listener);
			try {
				boolean isFirst = true;
				while (true) {
					String line = reader.readLine();
					if (line == null) {
						break;
					}
					if (isFirst) {
						isFirst = false;
					} else {
						result.append('\n');
					}
					result.append(line);
				}
			} finally {
				// Closing the reader here also delivers stderr to the listener and clears
				// outputPending.
				reader.close();
			}
			if (DebugFlags.debug) {
				logMessage(" -- execCommand [Result] {" + command + "}: " + result);
			}
			return result.toString();
		} catch (IOException ioe) {
			// Writing it as a throw statement tells the compiler this path never returns normally.
			// The same IOException object is rethrown.
			throw sneakyThrow(ioe);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

    /**
     * The private constructor means only InteractiveShell creates it. Being an IOException, it is
     * caught by any caller handling IOException.
     */
    public static class InteractiveShellException extends IOException {
        private InteractiveShellException() {
            super("Interactive Shell Error");
        }
    }

	/**
	 * Writes the command's stdout straight into the destination file. Only stderr goes through a
	 * pipe, and it is read on the calling thread, so no stream is returned and outputPending is
	 * never set.
	 */
	public void execRedirectTo(String command, String destimationFile) throws IOException {

        if (DebugFlags.debug) {
            logMessage("execCommandWithOutputTarget {" + command + "} > " + destimationFile);
        }
		checkUsable();

		File errorsFile = PipeFactory.createPipe(context);

		try {
			StringBuilder commandLine = new StringBuilder(command)
				.append(" 2>")
				.append(ShellUtils.quote(errorsFile.getAbsolutePath()))
				.append('>')
				.append(ShellUtils.quote(destimationFile))
				.append('\n');

			writer.write(commandLine.toString());
			writer.flush();

			// Pull the error output into a buffer right here,
			// then pass it to the listener.

			StringBuffer buffer = new StringBuffer();
			// Blocks until the shell opens the error pipe, and returns once the command's stderr
			// is closed at its end.
			readFileLines(errorsFile, buffer);

			deliverOutput(SdkLinkerWarningFilter.INSTANCE, buffer.toString());

		} finally {
			PipeFactory.releasePipe(errorsFile);
		}
	}
}
