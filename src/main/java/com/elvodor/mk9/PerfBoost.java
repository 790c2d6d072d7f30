package com.elvodor.mk9;

import android.content.Context;
import android.os.Build;
import android.os.PerformanceHintManager;
import android.os.Process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The Video tab's CPU boost: a performance hint session over the game's threads that is told each
 * frame's time, so the system raises the CPU clocks when frames run over the target and lowers them
 * when they finish early. Levels: 0 battery (no session), 1 steady, 2 max.
 */
final class PerfBoost {
    /** Steady aims at one 60 Hz frame. */
    private static final long STEADY_TARGET_NANOS = 1_000_000_000L / 60;
    /**
     * Max aims at a 120 Hz frame, so every 60 Hz frame looks late and the clocks stay high.
     */
    private static final long MAX_TARGET_NANOS = 1_000_000_000L / 120;

    private final PerformanceHintManager.Session session;

    private PerfBoost(PerformanceHintManager.Session session) { this.session = session; }

    /** A session for the level, or null for battery or when the system offers none. */
    static PerfBoost start(Context context, int level) {
        // Hint sessions exist from Android 12; minSdk is 28.
        if (level == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null;
        PerformanceHintManager hints = context.getSystemService(PerformanceHintManager.class);
        if (hints == null) return null;
        PerformanceHintManager.Session session = hints.createHintSession(threadIds(),
                level == 2 ? MAX_TARGET_NANOS : STEADY_TARGET_NANOS);
        return session != null ? new PerfBoost(session) : null;
    }

    /** Reports one frame's actual time. */
    void onFrame(long nanos) {
        session.reportActualWorkDuration(nanos);
    }

    void close() {
        session.close();
    }

    /**
     * The threads alive in this process now, from /proc/self/task; only the calling thread when
     * that folder can't be listed.
     */
    private static int[] threadIds() {
        File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks == null || tasks.length == 0) return new int[]{Process.myTid()};
        int[] ids = new int[tasks.length];
        for (int i = 0; i < tasks.length; i++) ids[i] = Integer.parseInt(tasks[i].getName());
        return ids;
    }

    /**
     * utime + stime in clock ticks from a /proc stat file, -1 when it can't be read. Fields are
     * counted after the last ')', because the name between the parentheses may hold spaces and
     * parentheses itself.
     */
    static long cpuTicks(File stat) {
        try (BufferedReader reader = new BufferedReader(new FileReader(stat))) {
            String line = reader.readLine();
            int close = line != null ? line.lastIndexOf(')') : -1;
            if (close < 0) return -1;
            // f[0] is the state; utime is field 14 (f[11]) and stime field 15 (f[12]).
            String[] f = line.substring(close + 2).split(" ");
            return Long.parseLong(f[11]) + Long.parseLong(f[12]);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }
}
