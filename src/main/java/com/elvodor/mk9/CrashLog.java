/*
 * Records throwables to launcher.log in the external files dir, or the internal one when external
 * is unavailable. install wraps the existing default uncaught-exception handler so each crash is
 * written first and then still passed on; write is also called directly by other code such as
 * CpuMonitor.
 */
package com.elvodor.mk9;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes every crash to {@code launcher.log} in the app's external files dir
 * (falling back to the internal files dir when external storage is missing).
 */
final class CrashLog {
    private CrashLog() {}

    static void install(Context ctx) {
        final Context app = ctx.getApplicationContext();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Writes before delegating, because the chained handler may end the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            write(app, "uncaught on " + thread.getName(), throwable);
            if (previous != null) previous.uncaughtException(thread, throwable);
        });
    }

    static void write(Context ctx, String where, Throwable throwable) {
        try {
            File dir = ctx.getExternalFilesDir(null);
            if (dir == null) dir = ctx.getFilesDir();
            File log = new File(dir, "launcher.log");
            // Append mode, so entries from successive crashes accumulate in one file.
            try (PrintWriter out = new PrintWriter(new FileOutputStream(log, true))) {
                out.println("==== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .format(new Date()) + " " + where);
                String version = "?";
                try {
                    // Failure to read the version name leaves "?" instead of abandoning the entry.
                    version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
                } catch (Throwable ignored) {}
                out.println("Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT
                        + "), " + Build.MANUFACTURER + " " + Build.MODEL + ", app " + version);
                throwable.printStackTrace(out);
            }
        } catch (Throwable ignored) { /* logging must never throw */ }
    }
}
