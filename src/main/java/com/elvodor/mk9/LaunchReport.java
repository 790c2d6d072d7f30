package com.elvodor.mk9;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * What the last game session left behind: the game log, a start that never reached a frame,
 * a native crash that the system recorded, and shader pipelines that failed to build.
 */
final class LaunchReport {
    private LaunchReport() {}

    private static final String PREFS = "launch_report";
    private static final int TAIL_LINES = 40;

    /** game.log in the folder where CrashLog writes launcher.log. */
    static File gameLog(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        return new File(dir, "game.log");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A session started and has not shown a frame yet. */
    static void markStarted(Context context) {
        prefs(context).edit().putLong("started", System.currentTimeMillis()).commit();
    }

    /** The session reached its first frame. */
    static void markRunning(Context context) {
        prefs(context).edit().remove("started").putBoolean("ran", true).commit();
    }

    /** A report when the last session started but never reached a frame, once; else null. */
    static String takeFailure(Context context) {
        long started = prefs(context).getLong("started", 0);
        if (started == 0) return null;
        prefs(context).edit().remove("started").commit();
        StringBuilder report = new StringBuilder("Game started ")
                .append(time(started)).append(" and never showed a frame.");
        File log = gameLog(context);
        if (log.isFile()) {
            report.append("\n\n--- ").append(log.getName()).append(" (last lines) ---\n");
            try (InputStream in = new FileInputStream(log)) {
                report.append(tail(in, TAIL_LINES));
            } catch (IOException e) {
                report.append(e);
            }
        }
        return report.toString();
    }

    /** The newest native crash of this app not reported yet, once; else null. */
    static String takeNativeCrash(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return null;
        long reported = prefs(context).getLong("native_crash", 0);
        List<ApplicationExitInfo> exits =
                am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 0);
        ApplicationExitInfo newest = null;
        for (ApplicationExitInfo exit : exits) {
            if (exit.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE
                    || exit.getTimestamp() <= reported) continue;
            if (newest == null || exit.getTimestamp() > newest.getTimestamp()) newest = exit;
        }
        if (newest == null) return null;
        prefs(context).edit().putLong("native_crash", newest.getTimestamp()).commit();
        StringBuilder report = new StringBuilder("Native crash ").append(time(newest.getTimestamp()));
        if (newest.getDescription() != null) report.append(": ").append(newest.getDescription());
        try (InputStream trace = newest.getTraceInputStream()) {
            if (trace != null) report.append('\n').append(tail(trace, TAIL_LINES));
        } catch (IOException e) {
            report.append('\n').append(e);
        }
        return report.toString();
    }

    /** True once after a session that reached its first frame. */
    static boolean takeRanSession(Context context) {
        if (!prefs(context).getBoolean("ran", false)) return false;
        prefs(context).edit().remove("ran").commit();
        return true;
    }

    /** How many lines of the game log report a shader pipeline that failed. */
    static int pipelineFailures(Context context) {
        File log = gameLog(context);
        if (!log.isFile()) return 0;
        int count = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(log), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.contains("pipeline") && lower.contains("fail")) count++;
            }
        } catch (IOException e) {
            CrashLog.write(context, "pipeline-check", e);
        }
        return count;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** The last lines of a text stream, at most {@code lines} of them; PerfReport uses it too. */
    static String tail(InputStream in, int lines) throws IOException {
        ArrayDeque<String> last = new ArrayDeque<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (last.size() == lines) last.removeFirst();
            last.addLast(line);
        }
        return String.join("\n", last);
    }
}
