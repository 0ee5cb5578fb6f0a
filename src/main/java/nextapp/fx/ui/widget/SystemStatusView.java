/*
 * Shows device status as pie meters for internal data-partition use, memory and combined storage
 * volumes, beside bar meters for CPU frequency and download and upload rates. Meters whose data
 * source is unavailable at construction (unreadable internal usage, no ActivityManager, no CPU
 * frequency) are left null and skipped afterwards. requestUpdate samples network and CPU on the
 * calling thread and posts updateMeters to a handler, and the updating flag drops further requests
 * until that runs; requestStorageUpdate posts updateStorageMeters on each call. The Handler is
 * bound to the looper of the thread that constructs the view.
 */
package nextapp.fx.ui.widget;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.widget.LinearLayout;

import app.res.ColorIds;
import app.res.Strings;
import app.text.TextFormat;
import app.drawable.ColorUtil;
import app.ui.util.ViewUtil;

import app.mime.StorageVolumes;
import app.mime.VolumeInfo;

import device.stats.CpuMonitor;
import device.stats.MemoryInfo;
import device.stats.NetworkStats;

import ui.meter.BandwidthMeter;
import ui.meter.MeterBase;
import ui.meter.PieLabelView;

public class SystemStatusView extends LinearLayout {
    private final ActivityManager activityManager;
    private final BandwidthMeter downloadMeter;
    private final Handler handler;
    private final PieLabelView internalStorageMeter;
    private final PieLabelView memoryMeter;
    private final MeterBase cpuMeter;
    private final BandwidthMeter uploadMeter;
    private final PieLabelView storageMeter;
    /**
     * Set under the handler lock when an update is posted and cleared by updateMeters once it has
     * run.
     */
    private boolean updating;

    public SystemStatusView(Context context) {
        super(context);

        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        handler = new Handler();

        Resources r = getResources();

        int labelMargin = ViewUtil.spToPx(context, 6);
        int metricSpacing = ViewUtil.spToPx(context, 10);

        setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(topRow);

        // The internal-storage meter exists only when the data partition's usage can be read.
        if (readInternalUsage() >= 0) {
            internalStorageMeter = new PieLabelView(context);
            internalStorageMeter.setLabelText(r.getString(Strings.meterInternalStorage));
            LinearLayout.LayoutParams layoutParams = ViewUtil.linearLayoutParams(false, false);
            layoutParams.rightMargin = labelMargin;
            internalStorageMeter.setLayoutParams(layoutParams);
            topRow.addView(internalStorageMeter);
        } else {
            internalStorageMeter = null;
        }

        // The memory meter exists only when the ActivityManager service is available.
        if (activityManager != null) {
            memoryMeter = new PieLabelView(context);
            memoryMeter.setLabelText(r.getString(Strings.meterMemory));
            LinearLayout.LayoutParams layoutParams = ViewUtil.linearLayoutParams(false, false);
            layoutParams.rightMargin = labelMargin;
            memoryMeter.setLayoutParams(layoutParams);
            topRow.addView(memoryMeter);
        } else {
            memoryMeter = null;
        }

        storageMeter = new PieLabelView(context);
        storageMeter.setLabelText(r.getString(Strings.meterStorage));
        LinearLayout.LayoutParams layoutParams = ViewUtil.linearLayoutParams(false, false);
        layoutParams.rightMargin = labelMargin;
        storageMeter.setLayoutParams(layoutParams);
        topRow.addView(storageMeter);

        LinearLayout metricLayout = new LinearLayout(context);
        metricLayout.setLayoutParams(ViewUtil.linearLayoutParams(true, true));
        metricLayout.setOrientation(LinearLayout.VERTICAL);
        addView(metricLayout);

        // The CPU meter exists only when a frequency can be read; both its maximum and its current
        // value are divided by 1000 so they share one scale.
        if (CpuMonitor.isFrequencyAvailable()) {
            cpuMeter = new MeterBase(context, false);
            cpuMeter.setMeterBorder(r.getColor(ColorIds.meterCpu));
            cpuMeter.setMeterForeground(r.getColor(ColorIds.meterCpu));
            cpuMeter.setMeterBackground(darkenColor(r.getColor(ColorIds.meterCpu)));
            cpuMeter.setMaxValue(CpuMonitor.getMaxFrequency() / 1000f);
            cpuMeter.setMeterSize(2, 10);
            cpuMeter.setLabelText(r.getString(Strings.meterCpu));
            cpuMeter.setUnitText(" MHz");
            cpuMeter.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
            cpuMeter.setLabelTextSize(2, 10);
            metricLayout.addView(cpuMeter);
        } else {
            cpuMeter = null;
        }

        downloadMeter = new BandwidthMeter(context, false);
        // Without a CPU meter the bandwidth bars are 20 sp tall instead of 10, to fill the freed
        // height.
        downloadMeter.setMeterSize(2, cpuMeter == null ? 20 : 10);
        downloadMeter.setLabelText(r.getString(Strings.meterDownload));
        layoutParams = ViewUtil.linearLayoutParams(true, false);
        // Gap between the two bandwidth bars: 10 sp divided by 5, that is 2 sp in pixels.
        layoutParams.bottomMargin = metricSpacing / 5;
        downloadMeter.setLayoutParams(layoutParams);
        downloadMeter.setLabelTextSize(2, 10);
        downloadMeter.setUnitText(" Mbps");
        downloadMeter.setMeterBorder(r.getColor(ColorIds.meterDownload));
        downloadMeter.setMeterForeground(r.getColor(ColorIds.meterDownload));
        downloadMeter.setMeterBackground(darkenColor(r.getColor(ColorIds.meterDownload)));
        metricLayout.addView(downloadMeter);

        uploadMeter = new BandwidthMeter(context, true);
        uploadMeter.setMeterSize(2, cpuMeter == null ? 20 : 10);
        uploadMeter.setLabelText(r.getString(Strings.meterUpload));
        uploadMeter.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        uploadMeter.setLabelTextSize(2, 10);
        uploadMeter.setUnitText(" Mbps");
        uploadMeter.setMeterBorder(r.getColor(ColorIds.meterUpload));
        uploadMeter.setMeterForeground(r.getColor(ColorIds.meterUpload));
        uploadMeter.setMeterBackground(darkenColor(r.getColor(ColorIds.meterUpload)));
        metricLayout.addView(uploadMeter);

        // Starts with colours for a dark background.
        setBackgroundLight(false);
    }

    /**
     * Blends the colour with opaque black using factor 0.75; used for bar backgrounds and
     * secondary pie segments.
     */
    private static int darkenColor(int color) {
        return ColorUtil.interpolate(color, 0xff000000, 0.75f, false);
    }

    /**
     * Permille of the internal data partition in use, or -1 when it cannot be read.
     */
    private static int readInternalUsage() {
        try {
            StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
            long total = stats.getBlockCountLong();
            // Long arithmetic gives permille used; for example 1000 blocks with 250 available
            // gives 750. A non-positive block count or a RuntimeException from StatFs yields -1.
            return total <= 0 ? -1 : (int) (1000 * (total - stats.getAvailableBlocksLong()) / total);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private void updateMeters(final int cpuMhz) {
        if (internalStorageMeter != null) {
            // Permille is turned into a percentage clamped to 0..100: 750 becomes 75.0 with
            // segments {75, 25}, and a failed read of -1 becomes -0.1 and is clamped to 0.
            float internalUsedFraction = readInternalUsage();
            internalUsedFraction = Math.max(0, Math.min(100, internalUsedFraction / 10));
            float[] segmentDefs3 = {internalUsedFraction, 100 - internalUsedFraction};
            internalStorageMeter.setPieValues(segmentDefs3, TextFormat.formatOneDecimal(internalUsedFraction) + "%");
        }

        // The rates were refreshed by NetworkStats.sample in requestUpdate just before this was
        // posted.
        downloadMeter.setBandwidth(NetworkStats.rxRate);

        uploadMeter.setBandwidth(NetworkStats.txRate);

        if (cpuMeter != null) {
            cpuMeter.setValue(cpuMhz / 1000f);
        }

        // Clearing the flag lets the next requestUpdate post again.
        updating = false;
    }

    /**
     * Sums used and available bytes across user volumes, separating internal from external ones;
     * volumes StatFs cannot read are logged and skipped.
     */
    private void updateStorageMeters() {
        Resources r = getResources();
        Context context = getContext();

        VolumeInfo[] volumes = StorageVolumes.getInstance(context).getAllVolumes();
        long usedInternal = 0;
        long usedExternal = 0;
        long availableInternal = 0;
        long availableExternal = 0;

        StatFs stats;
        for (VolumeInfo volumeInfo : volumes) {
            if (!volumeInfo.type.isUser) {
                continue;
            }
            try {
                stats = new StatFs(volumeInfo.path);
            } catch (RuntimeException e) {
                Log.w("nextapp.fx", "Cannot stat filesystem: " + volumeInfo.path, e);
                continue;
            }
            long blockSize = stats.getBlockSizeLong();
            // Byte totals are block counts multiplied by the block size.
            long total = stats.getBlockCountLong() * blockSize;
            long available = stats.getAvailableBlocksLong() * blockSize;
            boolean internal = !volumeInfo.type.isExternal;
            if (internal) {
                usedInternal += (total - available);
                availableInternal += available;
            } else {
                usedExternal += (total - available);
                availableExternal += available;
            }
        }

        // Available share of all counted space; with no readable volumes the total is 0 and the
        // label shows 0.
        long totalUsable = usedExternal + availableExternal + usedInternal + availableInternal;
        float availablePercent = 0f;
        if (totalUsable > 0) {
            availablePercent = (availableExternal + availableInternal) * 100f / totalUsable;
        }

        if ((memoryMeter != null) && (activityManager != null)) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);

            // availMem relative to MemoryInfo.totalMemory as a percentage. The label shows
            // availMem in MiB, for example 2147483648 bytes shows as 2048.
            float availableFraction = memoryInfo.availMem * 100F / MemoryInfo.totalMemory;
            float[] segmentDefs2 = {100 - availableFraction, availableFraction};
            memoryMeter.setPieValues(segmentDefs2, TextFormat.formatWhole(memoryInfo.availMem / (1024f * 1024f)) + r.getString(Strings.meterMemorySuffix));
        }

        // Segment order matches the four colours in setBackgroundLight: used external, used
        // internal, available internal, available external.
        float[] segmentDefs4 = {usedExternal, usedInternal, availableInternal, availableExternal};
        storageMeter.setPieValues(segmentDefs4, TextFormat.formatWhole(availablePercent) + r.getString(Strings.meterStorageSuffix));
    }

    /**
     * The handler's monitor serialises requests; while an update is pending the call returns
     * without sampling. The CPU frequency is read here and captured by the posted task.
     */
    public void requestUpdate() {
        final int cpuMhz;
        synchronized (handler) {
            if (updating) {
                return;
            }
            NetworkStats.sample();
            CpuMonitor.refresh();
            cpuMhz = CpuMonitor.getFrequency();
            updating = true;
            handler.post(() -> SystemStatusView.this.updateMeters(cpuMhz));
        }
    }

    /**
     * Posts a storage refresh on each call; there is no pending check, so repeated calls queue
     * repeated refreshes.
     */
    public void requestStorageUpdate() {
        synchronized (handler) {
            handler.post(SystemStatusView.this::updateStorageMeters);
        }
    }

    /**
     * Text is black on a light background and white on a dark one; label colours switch per
     * variant while pie colours stay fixed.
     */
    public void setBackgroundLight(boolean light) {
        Resources r = getResources();

        int textColor;
        if (light) {
            textColor = 0xff000000;
        } else {
            textColor = 0xffffffff;
        }

        downloadMeter.setTextColor(textColor);
        uploadMeter.setTextColor(textColor);

        if (internalStorageMeter != null) {
            internalStorageMeter.setLabelColor(r.getColor(light ? ColorIds.meterInternalStorageLabelLight : ColorIds.meterInternalStorageLabelDark));
            internalStorageMeter.setPieColors(new int[]{r.getColor(ColorIds.meterInternalStorage), darkenColor(r.getColor(ColorIds.meterInternalStorage))});
        }

        if (memoryMeter != null) {
            memoryMeter.setLabelColor(r.getColor(light ? ColorIds.meterMemoryLabelLight : ColorIds.meterMemoryLabelDark));
            memoryMeter.setPieColors(new int[]{r.getColor(ColorIds.meterMemory), darkenColor(r.getColor(ColorIds.meterMemory))});
        }

        storageMeter.setLabelColor(r.getColor(light ? ColorIds.meterStorageLabelLight : ColorIds.meterStorageLabelDark));
        storageMeter.setPieColors(new int[]{r.getColor(ColorIds.meterStoragePrimary), darkenColor(r.getColor(ColorIds.meterStorageSecondary)),
                r.getColor(ColorIds.meterStoragePrimary), darkenColor(r.getColor(ColorIds.meterStorageSecondary))});

        if (cpuMeter != null) {
            cpuMeter.setTextColor(textColor);
        }
    }
}
