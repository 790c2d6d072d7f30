/*
 * Applies versioned first-run configuration defaults through ConfigToml. It records which versions
 * have run as boolean flags in a private preferences file named "edition". applyDefaultsOnce
 * checks each flag, runs the matching steps, and then sets every flag in one batch, so a step runs
 * again only if the preferences are cleared. setIfAbsent writes a key only when ConfigToml has no
 * value for it, and config failures go to CrashLog instead of propagating.
 */
package com.elvodor.mk9;

import android.content.Context;
import android.content.SharedPreferences;

final class Edition {
    private Edition() {}

    static boolean isMali(Context context) {
        return context.getResources().getBoolean(R.bool.mali_edition);
    }

    // One flag per defaults version, so each set is applied only once per install.
    private static final String PREFS = "edition";
    private static final String APPLIED_V1 = "defaults_v1";
    private static final String APPLIED_V2 = "defaults_v2";
    private static final String APPLIED_V3 = "defaults_v3";
    private static final String APPLIED_V4 = "defaults_v4";
    private static final String APPLIED_V5 = "defaults_v5";
    private static final String APPLIED_V6 = "defaults_v6";
    private static final String APPLIED_V7 = "defaults_v7";
    private static final String APPLIED_V8 = "defaults_v8";

    // First-run defaults, each version applied once. Keys the user has already
    // set are left alone.
    static void applyDefaultsOnce(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The v1 values apply only on the Mali edition. The v1 flag is still set below on every
        // device, so a non-Mali install never returns to this step.
        if (!prefs.getBoolean(APPLIED_V1, false) && isMali(context)) {
            setIfAbsent(context, "vulkan_dynamic_rendering", "false");
            setIfAbsent(context, "anisotropic_override", "0");
        }
        // v3 drops the old gpu_force_msaa_off key from the config.
        if (!prefs.getBoolean(APPLIED_V3, false)) {
            try {
                ConfigToml.remove(context, "gpu_force_msaa_off");
            } catch (Exception e) {
                CrashLog.write(context, "edition-defaults", e);
            }
        }
        if (!prefs.getBoolean(APPLIED_V4, false)) {
            setIfAbsent(context, "clear_memory_page_state", "false");
            setIfAbsent(context, "readback_memexport", "false");
        }
        // On a fresh Mali install, v1 has already written anisotropic_override as "0" above, so
        // setIfAbsent skips this "-1" and the key stays "0".
        if (!prefs.getBoolean(APPLIED_V5, false)) {
            setIfAbsent(context, "anisotropic_override", "-1");
        }
        if (!prefs.getBoolean(APPLIED_V6, false)) {
            setIfAbsent(context, "gpu_direct_resolve_to_texture", "true");
        }
        // A missing v7 or v8 flag reruns the whole fast-path set. Keys written by an earlier run
        // are already present and are left as they are.
        if (!prefs.getBoolean(APPLIED_V7, false) || !prefs.getBoolean(APPLIED_V8, false)) {
            applyFastPathDefaults(context);
        }
        // The flags are written after all steps, including steps whose writes failed and were only
        // logged. apply() saves them asynchronously.
        prefs.edit().putBoolean(APPLIED_V1, true).putBoolean(APPLIED_V2, true)
                .putBoolean(APPLIED_V3, true).putBoolean(APPLIED_V4, true)
                .putBoolean(APPLIED_V5, true).putBoolean(APPLIED_V6, true)
                .putBoolean(APPLIED_V7, true).putBoolean(APPLIED_V8, true).apply();
    }

    // Fast-path GPU defaults; `setIfAbsent` ensures manual overrides survive.
    static void applyFastPathDefaults(Context context) {
        setIfAbsent(context, "gpu_direct_resolve_texture_only", "true");
        setIfAbsent(context, "gpu_spirv_implicit_lod_bias", "true");
        setIfAbsent(context, "vulkan_compute_presentation", "false");
        setIfAbsent(context, "vulkan_shared_memory_device_address", "true");
        setIfAbsent(context, "gpu_spirv_specialize_texture_state", "true");
    }

    private static void setIfAbsent(Context context, String key, String value) {
        // Any non-null value, including one the user set by hand, counts as present and is never
        // overwritten.
        if (ConfigToml.get(context, key) != null) return;
        try {
            ConfigToml.set(context, key, value);
        } catch (Exception e) {
            CrashLog.write(context, "edition-defaults", e);
        }
    }
}
