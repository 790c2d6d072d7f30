/*
 * Loads and saves a fixed set of tuning fields in the private "power" preferences file, with one
 * key per field. load builds a fresh instance from stored values and save writes every field back.
 * Each default passed to load matches the field's initializer, so a missing key gives the same
 * value as a new instance.
 */
package com.elvodor.mk9;

import android.content.Context;
import android.content.SharedPreferences;

/** Tuning persisted in SharedPreferences: the 60 Hz cap, sustained mode, CPU
    diagnostics, overlay, CPU boost, display sync and the 720p output option. */
final class PowerSettings {
    /**
     * Holds one of the three OVERLAY_ constants below; neither load nor save checks the range.
     */
    int overlay = OVERLAY_OFF;
    boolean output720 = false;
    static final int OVERLAY_OFF = 0;
    static final int OVERLAY_FPS = 1;
    static final int OVERLAY_DETAILED = 2;
    private static final String PREFS = "power";

    boolean cap60Hz = true;
    boolean sustained = true;
    boolean cpuDiagnostics = false;

    int boost = 1;

    boolean syncDisplay = true;

    static PowerSettings load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        PowerSettings settings = new PowerSettings();
        settings.cap60Hz = prefs.getBoolean("cap60", true);
        settings.sustained = prefs.getBoolean("sustained", true);
        settings.cpuDiagnostics = prefs.getBoolean("cpu_diag2", false);
        // When no "overlay" int is stored, the boolean "show_fps" picks OVERLAY_FPS or
        // OVERLAY_OFF. save writes only "overlay", so after one save the boolean no longer affects
        // the result.
        settings.overlay = prefs.getInt("overlay",
                prefs.getBoolean("show_fps", false) ? OVERLAY_FPS : OVERLAY_OFF);
        settings.boost = prefs.getInt("boost", 1);
        settings.syncDisplay = prefs.getBoolean("sync_display", true);
        settings.output720 = prefs.getBoolean("output_720_vk", false);
        return settings;
    }

    /**
     * apply commits asynchronously, and every field is written, so a later load returns these same
     * values.
     */
    void save(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("cap60", cap60Hz)
                .putBoolean("sustained", sustained)
                .putBoolean("cpu_diag2", cpuDiagnostics)
                .putInt("overlay", overlay)
                .putInt("boost", boost)
                .putBoolean("sync_display", syncDisplay)
                .putBoolean("output_720_vk", output720)
                .apply();
    }
}
