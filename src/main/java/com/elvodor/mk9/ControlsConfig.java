package com.elvodor.mk9;

import android.content.Context;
import android.content.SharedPreferences;

/** Touch controls persisted in SharedPreferences: when they show, their look, haptics and layout. */
final class ControlsConfig {
    private static final String PREFS = "controls";

    /** Storage names of the controls the layout editor moves, in TouchControlsView's index order. */
    static final String[] CONTROLS = {"left_stick", "right_stick", "dpad", "a", "b", "x", "y",
            "lb", "rb", "lt", "rt", "back", "start", "menu"};
    /** Default centre of each control, as a fraction of the landscape screen's width and height. */
    static final float[] DEFAULT_X = {0.12f, 0.76f, 0.24f, 0.89f, 0.95f, 0.83f, 0.89f,
            0.19f, 0.81f, 0.07f, 0.93f, 0.40f, 0.60f, 0.50f};
    static final float[] DEFAULT_Y = {0.50f, 0.80f, 0.80f, 0.72f, 0.58f, 0.58f, 0.44f,
            0.10f, 0.10f, 0.10f, 0.10f, 0.90f, 0.90f, 0.10f};

    /** 0 auto (hidden while a physical gamepad is attached), 1 always, 2 never. */
    int mode = 0;
    /** 0.2 to 1.0. */
    float opacity = 0.6f;
    /** 0.6 to 1.6. */
    float scale = 1f;
    boolean haptics = true;
    /** Centre of each control as a fraction of the touch view's width and height, so a layout
        fits any screen size. */
    final float[] x = DEFAULT_X.clone();
    final float[] y = DEFAULT_Y.clone();

    static ControlsConfig load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ControlsConfig config = new ControlsConfig();
        config.mode = prefs.getInt("mode", 0);
        config.opacity = prefs.getFloat("opacity", 0.6f);
        config.scale = prefs.getFloat("scale", 1f);
        config.haptics = prefs.getBoolean("haptics", true);
        for (int i = 0; i < CONTROLS.length; i++) {
            config.x[i] = prefs.getFloat("x_" + CONTROLS[i], DEFAULT_X[i]);
            config.y[i] = prefs.getFloat("y_" + CONTROLS[i], DEFAULT_Y[i]);
        }
        return config;
    }

    /** Puts every control back at its default place; save() then stores it. */
    void restoreDefaultLayout() {
        System.arraycopy(DEFAULT_X, 0, x, 0, x.length);
        System.arraycopy(DEFAULT_Y, 0, y, 0, y.length);
    }

    void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("mode", mode)
                .putFloat("opacity", opacity)
                .putFloat("scale", scale)
                .putBoolean("haptics", haptics);
        for (int i = 0; i < CONTROLS.length; i++) {
            editor.putFloat("x_" + CONTROLS[i], x[i]).putFloat("y_" + CONTROLS[i], y[i]);
        }
        editor.apply();
    }
}
