package com.elvodor.mk9;

import android.content.Context;
import android.content.SharedPreferences;

/** Touch controls persisted in SharedPreferences: when they show, their look and haptics. */
final class ControlsConfig {
    private static final String PREFS = "controls";

    /** 0 auto (hidden while a physical gamepad is attached), 1 always, 2 never. */
    int mode = 0;
    /** 0.2 to 1.0. */
    float opacity = 0.6f;
    /** 0.6 to 1.6. */
    float scale = 1f;
    boolean haptics = true;

    static ControlsConfig load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ControlsConfig config = new ControlsConfig();
        config.mode = prefs.getInt("mode", 0);
        config.opacity = prefs.getFloat("opacity", 0.6f);
        config.scale = prefs.getFloat("scale", 1f);
        config.haptics = prefs.getBoolean("haptics", true);
        return config;
    }

    void save(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("mode", mode)
                .putFloat("opacity", opacity)
                .putFloat("scale", scale)
                .putBoolean("haptics", haptics)
                .apply();
    }
}
