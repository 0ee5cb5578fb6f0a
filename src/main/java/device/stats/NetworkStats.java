/*
 * Computes receive and transmit byte rates from /proc/net/dev by summing the counters of every
 * non-loopback interface and dividing their change by elapsed wall-clock time. readNetDev
 * refreshes the totals and the sample timestamp, while sample() saves the previous totals first so
 * it can take the difference. Any read or parse failure sets a shared flag that stops all later
 * reads, after which totals and rates stay frozen.
 */
package device.stats;

import android.util.Log;

import app.core3.AppConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides network transfer rates by polling /proc/net/dev.
 */
@SuppressWarnings("unused")
public class NetworkStats
{
    /**
     * Net stats by interface.
     */
    private static final Pattern netDevPattern = Pattern.compile("^\\s*([a-z0-9_]*)\\s*:\\s*(\\d+)\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final File netDevFile = new File("/proc/net/dev");
    /**
     * Set by disableReads and never cleared, so one failure ends all polling.
     */
    private static boolean readDisabled = false;

    /**
     * Zero means no read has happened yet; readNetDev sets it when the file is opened, so it marks
     * when the stored totals were taken.
     */
    private static long lastSampleTime = 0;
    public static long totalRxBytes = 0;
    public static long totalTxBytes = 0;

    /**
     * Bytes per second over the most recent sampling interval.
     */
    public static int rxRate = 0;
    public static int txRate = 0;

    // Stores the history of recent values.
    private static final int[] rxHistory = new int[80];
    private static final int[] txHistory = new int[80];
    private static int historyIndex = 0;

    /**
     * Immediately disable future read attempts.
     */
    private static void disableReads(Exception exc) {
        readDisabled = true;
        if (exc == null) {
            Log.w(AppConstants.logTag, "Network transfer rate read failed, canceling future reads.");
        } else {
            Log.w(AppConstants.logTag, "Network transfer rate read failed, canceling future reads.", exc);
        }
    }

    static {
        try {
            if (!netDevFile.canRead() || !netDevFile.exists())
                disableReads(null);
        } catch (RuntimeException exc) {
            disableReads(null);
        }
    }

    /**
     * Sample the current network transfer rates.
     */
    public static void sample() {
        try {
            long now = System.currentTimeMillis();

            // Calls within 500 ms of the last read are ignored.
            if (now < lastSampleTime + 500) return;

            long prevRxBytes = totalRxBytes;
            long prevTxBytes = totalTxBytes;
            long sampleStartTime = lastSampleTime;

            readNetDev();

            if (sampleStartTime == 0) return; // first iteration; prev values unset.

            int bytesRx = (int) (totalRxBytes - prevRxBytes);
            int bytesTx = (int) (totalTxBytes - prevTxBytes);
            int elapsed = (int) (lastSampleTime - sampleStartTime);

            // Float math keeps the fraction until the final cast; for example 250,000 bytes over
            // 500 ms gives 250000 * 1000 / 500 = 500,000 bytes per second.
            rxRate = (int) (bytesRx * 1000f / elapsed);
            txRate = (int) (bytesTx * 1000f / elapsed);

            // Insert current value into history array.
            int repeat = Math.max(1, (int) Math.min(80, (lastSampleTime - sampleStartTime) / 2000));

            // The rate fills one slot per full 2 s of the gap, at least one and at most 80; a
            // 7,000 ms gap fills 3 slots. Both arrays share historyIndex, so matching slots
            // describe the same moment.
            for (int i = 0; i < repeat; i++) {
                historyIndex++;
                rxHistory[historyIndex % rxHistory.length] = rxRate;
                txHistory[historyIndex % txHistory.length] = txRate;
            }
        } catch (RuntimeException exc) {
            disableReads(exc);
        }
    }

    /**
     * Read the total RX and TX byte counts of all non-loopback interfaces.
     */
    private static void readNetDev() {
        if (readDisabled) return;

        BufferedReader stream = null;
        try {

            stream = new BufferedReader(new FileReader(netDevFile), 132);
            lastSampleTime = System.currentTimeMillis();

            long rxBytes = 0, txBytes = 0;

            // Lines that don't match, such as the headers, are skipped.
            while (true) {
                String line = stream.readLine();
                if (line == null) break;

                Matcher lineMatch = netDevPattern.matcher(line);
                if (!lineMatch.find()) continue;

                // Ignore loopback interfaces.
                if (!"lo".equals(lineMatch.group(1).toLowerCase())) {
                    // Group 2 is the first number after the colon (received bytes) and group 3 the
                    // ninth (transmitted bytes); the seven fields between are skipped.
                    rxBytes += Long.parseLong(lineMatch.group(2));
                    txBytes += Long.parseLong(lineMatch.group(3));
                }
            }

            // Totals are replaced only after the whole file parses, so a failure midway keeps the
            // previous totals.
            totalRxBytes = rxBytes;
            totalTxBytes = txBytes;

        } catch (RuntimeException | IOException e) {
            disableReads(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    disableReads(e);
                }
            }
        }
    }
}
