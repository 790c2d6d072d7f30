package com.elvodor.mk9;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The text that the Advanced tab's report button shares: what the device is, how the app is set
 * up, and what CpuMonitor measured last.
 */
final class PerfReport {
    private PerfReport() {}

    /**
     * One whole CpuMonitor session: its header line and 18 samples of up to 11 lines each.
     */
    private static final int PERF_LOG_LINES = 200;

    static String build(Context context) {
        StringBuilder report = new StringBuilder("Performance report\n");
        String version = "?";
        // If the package lookup fails, the version is shown as "?".
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable ignored) {}
        report.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        report.append("App: ").append(version).append('\n');
        report.append("GPU: ").append(GpuInfo.renderer(context)).append('\n');
        DriverManager.Driver driver = DriverManager.selected(context);
        report.append("Driver: ").append(driver != null
                ? driver.name + " " + driver.version + " (" + driver.libraryName + ")"
                : "system").append('\n');

        PowerSettings power = PowerSettings.load(context);
        report.append("Power: cap60Hz=").append(power.cap60Hz)
                .append(" sustained=").append(power.sustained)
                .append(" cpuDiagnostics=").append(power.cpuDiagnostics)
                .append(" boost=").append(power.boost)
                .append(" overlay=").append(power.overlay)
                .append(" syncDisplay=").append(power.syncDisplay)
                .append(" output720=").append(power.output720).append('\n');

        report.append("\n--- config.toml ---\n");
        try {
            report.append(GameImporter.readConfig(context));
        } catch (IOException e) {
            report.append(e);
        }

        File dir = context.getExternalFilesDir(null);
        File log = dir != null ? new File(dir, "perf.log") : null;
        if (log != null && log.isFile()) {
            report.append("\n--- perf.log (last lines) ---\n");
            try (InputStream in = new FileInputStream(log)) {
                report.append(LaunchReport.tail(in, PERF_LOG_LINES));
            } catch (IOException e) {
                report.append(e);
            }
        }
        return report.toString();
    }
}
