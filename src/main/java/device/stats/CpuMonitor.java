package device.stats;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.util.Log;

import app.core3.AppConstants;
import app.mime.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides real-time CPU utilization information.
 */
@SuppressWarnings("unused")
public class CpuMonitor {
  private static final Pattern bootTimePattern = Pattern.compile("^btime\\s+(\\d+)");
  /**
   * Matches a time_in_state line: a frequency followed by the cumulative time spent at it.
   */
  private static final Pattern stateTimePattern = Pattern.compile("^(\\d+)\\s*(\\d+)");
  /**
   * Needs whitespace right after "cpu", so it matches only the aggregate line and not the per-core
   * "cpu0" lines.
   */
  private static final Pattern cpuStatPattern =
      Pattern.compile("cpu\\s+(\\d+)\\s+(\\d+)\\s(\\d+)\\s(\\d+)\\s(\\d+)\\s(\\d+)\\s(\\d+)",
          Pattern.CASE_INSENSITIVE);
  /**
   * Counts one core per "cpuN" line in /proc/stat.
   */
  private static final Pattern cpuCorePattern = Pattern.compile("^cpu\\d+", Pattern.CASE_INSENSITIVE);

  private static final String minFreqPath =
      FileUtils.firstReadablePath("/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq",
          "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
  private static final String maxFreqPath =
      FileUtils.firstReadablePath("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq",
          "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
  private static final String curFreqPath =
      FileUtils.firstReadablePath("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq",
          "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_cur_freq");

  /**
   * CPU stats sample point.
   */
  public static final CpuSample sample = new CpuSample();

  // Failsafe flags.
  private static boolean cpuReadFailed = false;
  /**
   * Without time_in_state, getFrequency falls back to reading the current-frequency file.
   */
  private static boolean freqReadFailed = !(new File("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state")).exists();
  private static final boolean curFreqUnreadable = (curFreqPath == null || !(new File(curFreqPath)).canRead());

  /**
   * The system usage, from 0-1000.
   */
  public static int systemPercent = 0;

  /**
   * The average load percentage, from 0-1000.
   */
  public static int loadPercent = 0;

  // Stores the history of recent values.
  private static final int[] loadHistory = new int[80];
  /**
   * Only grows. Slots are written at historyIndex modulo the array length, starting at slot 1.
   */
  private static int historyIndex = 0;

  /**
   * The nice usage, from 0-1000.
   */
  public static int nicePercent = 0;

  /**
   * The user usage, from 0-1000.
   */
  public static int userPercent = 0;

  /**
   * Map of frequency to the last read time spent at it.
   */
  @SuppressLint("UseSparseArrays")
  private static final Map<Long, Long> freqTimeMap = new HashMap<>();

  private static int averageFrequency;

  private static final File cpuInfoFile = new File("/proc/cpuinfo");
  private static final File statFile = new File("/proc/stat");

  /**
   * The number of CPU cores.
   */
  public static final int coreCount;

  public static final long bootTime;

  /**
   * Parse the /proc/stat file to identify the number of CPUs and the boot time.
   */

  static {
    /**
     * CPU core count.
     */
    int cpuCount = 0;
    long bootSeconds = 0L;

    try {
      if (statFile.canRead() && statFile.exists())
      {

        try {
          BufferedReader f = new BufferedReader(new FileReader(statFile), 132);

          for (; ; ) {
            String read = f.readLine();
            if (read == null) break;

            if (cpuCorePattern.matcher(read).find()) {
              // Core count is taken from per-core lines. The btime line gives the boot time in
              // epoch seconds, or 0 if it is absent.
              cpuCount++;
            } else {
              Matcher m = bootTimePattern.matcher(read);
              if (m.find())
                bootSeconds = Long.parseLong(m.group(1));
            }
          }
          f.close();
        } catch (IOException e) {
          disableCpuReads(null);
        }
      }
      else
      {
        // Reads are turned off here without logging a warning.
        cpuReadFailed = true;
      }
    } catch (RuntimeException e) {
      disableCpuReads(null);
    }

    bootTime = bootSeconds;
    // Never 0, so the load divisions in recordSample have a nonzero core factor.
    coreCount = cpuCount != 0 ? cpuCount : 1;
  }

  /**
   * Keeps results in the 0..1000 range, in tenths of a percent.
   */
  private static int clampPercent(long value) {
    return Math.min(1000, Math.max(0, (int) value));
  }

  /**
   * Refresh all CPU stats.
   */
  @SuppressWarnings("WeakerAccess")
  public static void refresh() {
    recordSample(sample);
    readFrequencyStates();
  }

  /**
   * Record a new sample.
   * @param newSample The sample to record.
   */
  @SuppressWarnings("ConstantConditions")
  public static void recordSample(CpuSample newSample) {
    try {
      long now = SystemClock.elapsedRealtime();
      long prevTime = newSample.timeMillis;

      // Calls closer than 500 ms apart are ignored, so the elapsed time used as a divisor is at
      // least 500 ms.
      if (now < prevTime + 500) return;

      // Remember the previous sample values, before updating.
      long prevTotal = newSample.totalTicks;
      // Capture the previous counters before readCpuStat overwrites them in place.
      long prevUser = newSample.user;
      long prevNice = newSample.nice;
      long prevSystem = newSample.system;

      readCpuStat(now, newSample);

      // The first sample only sets a baseline, since there is no earlier reading to take a
      // difference from.
      if (prevTime == 0) return; // first iteration; prev values unset.

      // Ticks are taken as 10 ms each. For example, 200 user ticks over 1000 ms on 4 cores gives
      // 200*10000/(4*1000) = 500, which is 50.0%.
      loadPercent = clampPercent(((int) (newSample.totalTicks - prevTotal)) * 1000L * 10 / (coreCount * (int) (newSample.timeMillis - prevTime)));
      userPercent = clampPercent(((int) (newSample.user - prevUser)) * 1000L * 10 / (coreCount * (int) (newSample.timeMillis - prevTime)));
      nicePercent = clampPercent(((int) (newSample.nice - prevNice)) * 1000L * 10 / (coreCount * (int) (newSample.timeMillis - prevTime)));
      systemPercent = clampPercent(((int) (newSample.system - prevSystem)) * 1000L * 10 / (coreCount * (int) (newSample.timeMillis - prevTime)));

      // Insert current value into history array.
      int repeat = Math.max(1, (int) Math.min(80, (newSample.timeMillis - prevTime) / 2000));

      for (int i = 0; i < repeat; i++) {
        historyIndex++;
        loadHistory[historyIndex % loadHistory.length] = loadPercent;
      }
    } catch (RuntimeException exc) {
      disableCpuReads(exc);
    }
  }

  private static void logWarning(String msg, Exception e) {
    if (msg == null) msg = "CPU monitoring failure.";

    if (e == null)
    {
      Log.w(AppConstants.logTag, msg);
    }
    else
    {
      Log.w(AppConstants.logTag, msg, e);
    }
  }

  private static void disableFreqReads(Exception e) {
    freqReadFailed = true;
    logWarning("CPU frequency read failed, canceling future reads.", e);
  }

  private static void disableCpuReads(Exception e) {
    cpuReadFailed = true;
    logWarning("CPU read failed, canceling future reads.", e);
  }

  /**
   * Get the average CPU frequency.
   * @return The average CPU frequency.
   */
  @SuppressWarnings("WeakerAccess")
  public static int getFrequency() {
    // Uses the time-weighted average when time_in_state is readable, and otherwise the
    // instantaneous value.
    return freqReadFailed ? getCurFrequency() : averageFrequency;
  }

  /**
   * Get the current CPU frequency.
   * @return The current CPU frequency.
   */
  @SuppressWarnings("WeakerAccess")
  public static int getCurFrequency() {
    return curFreqPath == null ? 0 : FileUtils.readIntOrDefault(curFreqPath, 0);
  }

  /**
   * Get the maximum CPU frequency, if it could be read.
   * @return The maximum CPU frequency.
   */
  @SuppressWarnings("WeakerAccess")
  public static int getMaxFrequency() {
    return maxFreqPath == null ? 0 : FileUtils.readIntOrDefault(maxFreqPath, 0);
  }

  /**
   * Check if the frequency is available.
   * @return Whether or not the frequency could be read.
   */
  @SuppressWarnings("WeakerAccess")
  public static boolean isFrequencyAvailable() {
    // True if either frequency source works.
    return !freqReadFailed || !curFreqUnreadable;
  }

  /**
   * Check if CPU load is available.
   * @return Whether or not the CPU load could be read.
   */
  @SuppressWarnings("WeakerAccess")
  public static boolean isLoadAvailable() {
    return !cpuReadFailed;
  }

  /**
   * Read /proc/stat to get current CPU load data.
   * @param currentTime The current time.
   * @param sample The sample to update.
   */
  private static void readCpuStat(long currentTime, CpuSample sample) {
    if (cpuReadFailed) return;

    BufferedReader f = null;
    try {
      f = new BufferedReader(new FileReader(statFile), 1024);
      for (;;) {
        String line = f.readLine();
        if (line == null) break;

        Matcher m = cpuStatPattern.matcher(line);
        if (m.find()) {
          sample.timeMillis = currentTime;
          // Math.max keeps each counter from going backwards, so a lower reading gives a
          // difference of 0, not a negative one.
          sample.user = Math.max(sample.user, Long.parseLong(m.group(1)));
          sample.nice = Math.max(sample.nice, Long.parseLong(m.group(2)));
          sample.system = Math.max(sample.system, Long.parseLong(m.group(3)));
          sample.idle = Math.max(sample.idle, Long.parseLong(m.group(5)));
          sample.iowait = Math.max(sample.iowait, Long.parseLong(m.group(6)));
          sample.irq = Math.max(sample.irq, Long.parseLong(m.group(7)));
          sample.totalTicks = sample.user + sample.nice + sample.system +
                  sample.idle + sample.iowait + sample.irq;
          // Only the first aggregate line is used.
          break;
        }
      }

    } catch (RuntimeException | IOException e) {
      disableCpuReads(e);
    } finally {
      if (f != null) {
        try {
          f.close();
        } catch (IOException e) {
          disableCpuReads(e);
        }
      }
    }
  }

  /**
   * Update the average CPU frequency based on readings since the last update.
   */
  private static void readFrequencyStates() {
    if (freqReadFailed) return;

    BufferedReader f = null;
    try {

      f = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state"), 1024);

      long sum = 0, diff = 0;

      for (;;) {
        String line = f.readLine();
        if (line == null) break;

        Matcher m = stateTimePattern.matcher(line);
        if (m.find()) {
          long freq = Long.parseLong(m.group(1));
          Long last = freqTimeMap.get(freq);
          if (last == null) last = 0L;

          long value = Long.parseLong(m.group(2));
          // The map holds the last cumulative time per frequency, so only time accrued since the
          // previous read is weighted. For example, 30 more at 1000000 and 10 more at 2000000
          // gives 50000000/40 = 1250000. The first read averages over all time recorded so far.
          sum += (value - last) * freq;
          diff += value - last;
          freqTimeMap.put(freq, value);
        }
      }

      // With no new time, the previous average is kept.
      if (diff > 0) {
        averageFrequency = (int) (sum / diff);
      }

    } catch (RuntimeException | IOException e) {
      disableFreqReads(e);
    } finally {
      if (f != null) {
        try {
          f.close();
        } catch (IOException e) {
          disableFreqReads(e);
        }
      }
    }
  }

  /**
   * CPU stats sample.
   */
  @SuppressWarnings("WeakerAccess")
  public static class CpuSample {
    /**
     * Sample build time.
     */
    @SuppressWarnings("WeakerAccess")
    public long timeMillis = 0;

    /**
     * User sample time.
     */
    @SuppressWarnings("unused")
    private long user = 0;

    /**
     * Nice sample time.
     */
    @SuppressWarnings("unused")
    private long nice = 0;

    /**
     * System sample time.
     */
    @SuppressWarnings("unused")
    private long system = 0;

    /**
     * Idle sample time.
     */
    @SuppressWarnings("unused")
    private long idle = 0;

    /**
     * IOWait sample time.
     */
    @SuppressWarnings("unused")
    private long iowait = 0;

    /**
     * IRQ sample time.
     */
    @SuppressWarnings("unused")
    private long irq = 0;

    /**
     * Total ticks.
     */
    @SuppressWarnings("unused")
    public long totalTicks = 0;

    public CpuSample() {
    }
  }
}
