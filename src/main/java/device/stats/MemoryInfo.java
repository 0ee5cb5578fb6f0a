package device.stats;

import android.util.Log;

import app.core3.AppConstants;
import app.text.TextFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides memory consumption information as well as relevant device data.
 */
@SuppressWarnings("unused")
public class MemoryInfo
{
    private static final Pattern memTotalPattern = Pattern.compile("memtotal:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final File meminfoFile = new File("/proc/meminfo");

    public static final long totalMemory;

    static {

        // Default of 128 MiB, used when /proc/meminfo is unreadable or has no MemTotal line.
        long resolvedSize = 128L * 1024L * 1024L;

        if (meminfoFile.canRead() && meminfoFile.exists())
        {
            try {
                BufferedReader stream = new BufferedReader(new FileReader(meminfoFile), 132);

                for (;;) {
                    String line = stream.readLine();
                    if (line == null) break;

                    Matcher lineMatch = memTotalPattern.matcher(line);

                    if (lineMatch.find())
                    {
                        // MemTotal is in kB. For example, "MemTotal: 2048000 kB" gives 2097152000
                        // bytes.
                        long size = Long.parseLong(lineMatch.group(1)) * 1024L;
                        // A value of zero keeps the default.
                        resolvedSize = size > 0?size:resolvedSize;
                        break;
                    }
                }

                stream.close();
            } catch (IOException e) {
                logReadFailure(e);
            }
        }

        totalMemory = resolvedSize;
    }

    /**
     * Log a memory consumption read failure.
     * @param e The exception that caused the failure.
     */
    private static void logReadFailure(Exception e) {
        Log.w(AppConstants.logTag, "Failure to read memory consumption data.", e);
    }

    /**
     * Get a description of the current state of the heap that's currently in use by the VM.
     *
     * @return A heap state description.
     */
    public static String describeHeap() {
        Runtime runtime = Runtime.getRuntime();

        // Free and total describe the heap as currently allocated. Max is the limit the VM may
        // grow it to.
        return "Heap state: Free=" + TextFormat.formatSize(runtime.freeMemory(), true) +
                "; Total=" + TextFormat.formatSize(runtime.totalMemory(), true) +
                "; Max=" + TextFormat.formatSize(runtime.maxMemory(), true);
    }
}
