/*
 * Samples this process's CPU time from procfs on a daemon thread and appends a short report to
 * perf.log in the external files dir. run takes a baseline with readThreads, then every 10 s takes
 * another snapshot, diffs it against the previous one, sums the positive diffs into a process
 * total and prints the busiest threads with battery state. readThreads also fills the static
 * lastCpu map, which run reads right after each snapshot to label threads with the core they last
 * ran on. The loop ends after SAMPLES rounds, on interrupt, or on any other error, which goes to
 * CrashLog.
 */
package com.elvodor.mk9;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Whole-process CPU monitor: samples the game process's CPU usage and the
 * per-thread top list every {@link #INTERVAL_MS} (default 10 s), appending
 * lines to {@code <external>/perf.log}.
 *
 * Everything is read from procfs (no root, no JNI):
 *   /proc/self/task/*.stat -> one line per live thread, top few by delta;
 *                             process totals are the summed thread deltas
 *
 * Daemon thread — dies with the process.
 */
final class CpuMonitor extends Thread {
    private static final long INTERVAL_MS = 10_000;
    private static final int SAMPLES = 18;             // 3 minutes of data per run
    private static final double TICKS_PER_SEC = 100.0; // USER_HZ

    private static final Map<String, Integer> lastCpu = new HashMap<>(); // thread key -> last core seen on

    private final Context ctx;

    /**
     * Keeps the application context rather than the caller's, and the daemon flag means this
     * thread never keeps the process alive.
     */
    CpuMonitor(Context ctx) { super("CpuMonitor"); this.ctx = ctx.getApplicationContext(); setDaemon(true); }

    @Override
    public void run() {
        // Null when external storage is unavailable; unlike CrashLog there is no fallback, so the
        // monitor just does nothing.
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null) return;
        File log = new File(dir, "perf.log");
        // Baseline is taken before the first sleep, so sample 1 reports only ticks spent during
        // its own interval.
        Map<String, Long> prevThreads = readThreads();
        try (PrintWriter out = new PrintWriter(new FileOutputStream(log, true))) {
            out.println("==== session " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .format(new Date()) + " cores=" + Runtime.getRuntime().availableProcessors()
                    + " capacity=" + coreCapacities());
            for (int i = 1; i <= SAMPLES; i++) {
                Thread.sleep(INTERVAL_MS);
                Map<String, Long> now = readThreads();
                List<Map.Entry<String, Long>> deltas = new ArrayList<>();
                long procTicks = 0;
                for (Map.Entry<String, Long> e : now.entrySet()) {
                    Long before = prevThreads.get(e.getKey());
                    // A thread missing from the previous snapshot counts from zero, so its whole
                    // lifetime lands in this interval; threads that exited since are dropped.
                    long d = e.getValue() - (before != null ? before : 0);
                    if (d > 0) { deltas.add(new AbstractMap.SimpleEntry<>(e.getKey(), d)); procTicks += d; }
                }
                deltas.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));

                // Ticks to percent of one core: 250 ticks * 100 / 100 ticks per second / 10 s
                // gives 25.0; busy multi-threaded totals can exceed 100.
                double procPct = procTicks * 100.0 / TICKS_PER_SEC / (INTERVAL_MS / 1000.0);
                out.printf(Locale.US, "t=%3ds process=%5.1f%% of one core | battery: %s%n",
                        i * INTERVAL_MS / 1000, procPct, battery());
                for (int t = 0; t < Math.min(10, deltas.size()); t++) {
                    Map.Entry<String, Long> e = deltas.get(t);
                    double tPct = e.getValue() * 100.0 / TICKS_PER_SEC / (INTERVAL_MS / 1000.0);
                    Integer cpu = lastCpu.get(e.getKey());
                    out.printf(Locale.US, "    %5.1f%%  %s  (cpu %s)%n", tPct, e.getKey(),
                            cpu != null ? cpu : "?");
                }
                // Flushed every sample so completed rows survive if the process dies mid-run.
                out.flush();
                prevThreads = now;
            }
        } catch (InterruptedException e) {
            // interrupted — just stop
        } catch (Throwable t) {
            CrashLog.write(ctx, "cpu-monitor", t);
        }
    }

    /**
     * Builds space-separated "index:capacity" pairs from sysfs; if any core's file is missing or
     * empty (a null readLine throws inside the try), the whole result becomes "?".
     */
    private static String coreCapacities() {
        StringBuilder sb = new StringBuilder();
        int n = Runtime.getRuntime().availableProcessors();
        for (int i = 0; i < n; i++) {
            try (BufferedReader r = new BufferedReader(new FileReader(
                    "/sys/devices/system/cpu/cpu" + i + "/cpu_capacity"))) {
                sb.append(i).append(':').append(r.readLine().trim()).append(' ');
            } catch (Throwable t) { return "?"; }
        }
        return sb.toString().trim();
    }

    /** tid:name -> cumulative (utime+stime) ticks. */
    private static Map<String, Long> readThreads() {
        Map<String, Long> map = new HashMap<>();
        File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks == null) return map;
        for (File task : tasks) {
            // A thread that exits between listing and reading, or a malformed line, throws and is
            // skipped.
            try (BufferedReader r = new BufferedReader(new FileReader(new File(task, "stat")))) {
                String line = r.readLine();
                if (line == null) continue;
                // lastIndexOf is used because the thread name can itself contain ')' or spaces;
                // close + 2 then skips the ") " so f[0] is the state.
                int open = line.indexOf('('), close = line.lastIndexOf(')');
                if (open < 0 || close < open) continue;
                String name = line.substring(open + 1, close);
                String[] f = line.substring(close + 2).split(" ");
                // f[0] = state; utime = field 14 (f[11]), stime = field 15 (f[12]); field 39 = last cpu (f[36])
                long ticks = Long.parseLong(f[11]) + Long.parseLong(f[12]);
                // Key pairs tid and name, e.g. "1234:RenderThread", so a reused tid with a
                // different name counts as a new thread.
                String key = task.getName() + ":" + name;
                map.put(key, ticks);
                if (f.length > 36) lastCpu.put(key, Integer.parseInt(f[36]));
            } catch (Throwable ignored) {}
        }
        return map;
    }

    private String battery() {
        try {
            Intent bat = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
            int level = bat != null ? bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            // Temperature arrives in tenths of a degree, so 315 prints as 31.5C; level -1 and 0
            // degrees appear when no intent is returned.
            float tempC = bat != null ? bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f : 0;
            // CURRENT_NOW is in microamps; the integer division below truncates to whole mA, e.g.
            // 1234567 prints 1234.
            long curUA = bm != null ? bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) : 0;
            return String.format(Locale.US, "%d%% %.1fC current=%dmA", level, tempC, curUA / 1000);
        } catch (Throwable t) { return "?"; }
    }
}
