/*
 * Checks that launcher choices and ConfigToml calls land in config.toml under the user dir as
 * exact lines, and that a new launcher reads them back. Most tests act through a LauncherActivity
 * and then read the file. lines() wraps the text in newlines, so a whole-line match like
 * "\nlocal_players = 2\n" cannot hit a longer key or value such as "local_players = 20". The
 * editor and import tests check that a refused save or file leaves the previous config byte for
 * byte. configRules pins how set keeps comments, spacing, section placement and CRLF endings.
 */
package com.elvodor.mk9;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Jobs 11, 13, 16, 17, 18 (by hand) and 23: the settings that land in config.toml. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The config.toml every test reads and writes; its folder may not exist until something
     * creates it.
     */
    private final File file = new File(GameImporter.userDir(app), "config.toml");

    private String text() throws Exception {
        // Null when no file exists; lines() then holds the text "null", which none of the expected
        // lines matches.
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), UTF_8) : null;
    }

    /** The config with a newline around it, so every line reads "\nkey = value\n". */
    private String lines() throws Exception { return "\n" + text() + "\n"; }

    private void write(String text) throws Exception {
        // Creates the folder first, since a test may write before any launcher has run.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
    }

    private static boolean chosen(Activity a, String segment) {
        // A segment counts as chosen when its label is drawn in white.
        return Ui.text(Ui.root(a), segment).getCurrentTextColor() == Color.WHITE;
    }

    @Test public void videoAndControlsPersist() throws Exception {
        LauncherActivity a = Ui.launcher().get();
        Ui.click(a, R.string.tab_video);
        Ui.text(Ui.root(a), "2x (1440p)").performClick();
        Ui.click(a, R.string.gfx_performance);
        Ui.text(a, R.string.mute).performClick();
        Ui.click(a, R.string.tab_controls);
        Ui.text(Ui.root(a), "2").performClick();
        // Read once after all five choices, so each line below must come from one of them and
        // survive the writes that followed.
        String c = lines();
        for (String line : new String[]{"resolution_scale = 2", "anisotropic_override = 0",
                "gpu_scene_shading_rate = 2", "audio_mute = true", "local_players = 2"})
            assertTrue(line, c.contains("\n" + line + "\n"));
        // The key must be absent altogether, not just set to some value.
        assertFalse(c.contains("gpu_pixel_shader_contraction"));

        // A second launcher has only the file to go by, so these checks show the choices were
        // loaded back from config.toml.
        LauncherActivity b = Ui.launcher().get();
        Ui.click(b, R.string.tab_controls);
        assertTrue(chosen(b, "2"));
        Ui.click(b, R.string.tab_video);
        assertTrue(chosen(b, "2x (1440p)"));
        assertTrue(chosen(b, b.getString(R.string.gfx_performance)));
        assertTrue(((Switch) Ui.text(b, R.string.mute)).isChecked());
    }

    /** A switch's click is no OnClickListener's, so Ui.click would not take it. */
    private static void toggle(Activity a, int res) {
        Ui.text(a, res).performClick();
        Ui.idle();
    }

    /**
     * The thirteen keys that turning compatibility mode on must each write as false.
     */
    private static final String[] COMPAT_KEYS = {"vulkan_clip_render_area",
            "vulkan_hoist_shared_memory_uploads", "gpu_pixel_shader_contraction",
            "vulkan_pipeline_binary_cache", "vulkan_dynamic_rendering", "vulkan_compute_presentation",
            "gpu_direct_resolve_to_texture", "gpu_direct_resolve_texture_only",
            "gpu_spirv_implicit_lod_bias", "gpu_spirv_specialize_texture_state",
            "vulkan_shared_memory_device_address", "gpu_spirv_ieee_multiply",
            "gpu_spirv_specialize_output_state"};

    @Test public void compatibilityModeByHand() throws Exception {
        LauncherActivity a = Ui.launcher().get();
        Ui.click(a, R.string.tab_advanced);
        toggle(a, R.string.compat_mode);
        // Rereads the file for each key; every one must read exactly "key = false".
        for (String key : COMPAT_KEYS) assertTrue(key, lines().contains("\n" + key + " = false\n"));
        assertTrue(((Switch) Ui.text(a, R.string.compat_mode)).isChecked());

        toggle(a, R.string.compat_mode);
        // Off: the keys go, then the fast-path defaults come back (this is not the Mali build).
        String c = lines();
        for (String line : new String[]{"gpu_direct_resolve_to_texture = true",
                "gpu_direct_resolve_texture_only = true", "gpu_spirv_implicit_lod_bias = true",
                "vulkan_compute_presentation = false", "vulkan_shared_memory_device_address = true",
                "gpu_spirv_specialize_texture_state = true"})
            assertTrue(line, c.contains("\n" + line + "\n"));
        for (String key : new String[]{"vulkan_clip_render_area", "vulkan_dynamic_rendering",
                "gpu_pixel_shader_contraction", "gpu_spirv_ieee_multiply"})
            assertFalse(key, c.contains(key));
        assertFalse(((Switch) Ui.text(a, R.string.compat_mode)).isChecked());
    }

    @Test public void textEditorLoadsValidatesAndSaves() throws Exception {
        LauncherActivity a = Ui.launcher().get();
        // Taken after the launcher has started, so first-run defaults are already in it; the
        // editor must show this exact text.
        String before = text();
        Ui.click(a, R.string.tab_advanced);
        Ui.click(a, R.string.text_editor);
        SettingsEditorActivity e = Ui.next(a, SettingsEditorActivity.class).get();
        EditText editor = Ui.find(Ui.root(e), EditText.class).get(0);
        assertEquals(before, editor.getText().toString());

        editor.setText("# mine\n[GPU]\nresolution_scale = 3\n");
        Ui.click(e, R.string.save);
        // Saved verbatim, comment line included, and the editor then finishes.
        assertEquals("# mine\n[GPU]\nresolution_scale = 3\n", text());
        assertTrue(e.isFinishing());

        Ui.click(a, R.string.text_editor);
        e = Ui.next(a, SettingsEditorActivity.class).get();
        Ui.find(Ui.root(e), EditText.class).get(0).setText("a = 1\n\nnot a setting\n");
        Ui.click(e, R.string.save);
        assertTrue(Ui.dialogText().contains(e.getString(R.string.invalid_line_title, 3)));
        // A refused save leaves the previous file as it was and keeps the editor open.
        assertEquals("# mine\n[GPU]\nresolution_scale = 3\n", text());
        assertFalse(e.isFinishing());
    }

    private void pickSettings(LauncherActivity a, File picked) {
        Ui.click(a, R.string.import_settings);
        // Answers the pick the button started with RESULT_OK and the file's Uri, as a document
        // picker would return.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Ui.idle();
    }

    @Test public void importSettingsFile() throws Exception {
        LauncherActivity a = Ui.launcher().get();
        Ui.click(a, R.string.tab_advanced);
        File picked = new File(app.getCacheDir(), "picked.toml");
        Files.write(picked.toPath(), "[APU]\naudio_mute = true\n".getBytes(UTF_8));
        pickSettings(a, picked);
        // An accepted file is copied as is.
        assertEquals("[APU]\naudio_mute = true\n", text());
        assertTrue(Ui.dialogText().contains(a.getString(R.string.settings_imported)));

        // 1 << 20 is 1,048,576, so this file is 1,048,577 zero bytes, one past a mebibyte.
        Files.write(picked.toPath(), new byte[(1 << 20) + 1]);
        pickSettings(a, picked);
        assertTrue(Ui.dialogText().contains(a.getString(R.string.err_config_too_big)));
        // The refused file does not touch the config imported before it.
        assertEquals("[APU]\naudio_mute = true\n", text());
    }

    @Test public void firstRunDefaultsOnce() throws Exception {
        // A config already exists before the first launch: a user value, and a key the launch
        // should remove.
        write("anisotropic_override = 5\ngpu_force_msaa_off = true\n");
        Ui.launcher();
        String c = lines();
        // The user's anisotropic_override = 5 survives while the missing defaults are added around
        // it.
        for (String line : new String[]{"anisotropic_override = 5", "clear_memory_page_state = false",
                "readback_memexport = false", "gpu_direct_resolve_to_texture = true",
                "gpu_direct_resolve_texture_only = true", "gpu_spirv_implicit_lod_bias = true",
                "vulkan_compute_presentation = false", "vulkan_shared_memory_device_address = true",
                "gpu_spirv_specialize_texture_state = true"})
            assertTrue(line, c.contains("\n" + line + "\n"));
        // Dropped entirely rather than rewritten.
        assertFalse(c.contains("gpu_force_msaa_off"));

        // The user drops a default; the next launch must not bring it back.
        write(text().replace("readback_memexport = false\n", ""));
        // The text after the default was dropped; the second launch must leave it byte for byte.
        String edited = text();
        Ui.launcher();
        assertEquals(edited, text());
    }

    @Test public void configRules() throws Exception {
        // Removing a key when there is no config file must not create one.
        ConfigToml.remove(app, "absent");
        assertFalse(file.exists());
        write("# head\ntop = 1\n[GPU]\nscale = 2   # comment\nbad = x1\n");
        // Edits the value in place: spacing and the trailing comment stay, giving "scale = 3   #
        // comment".
        ConfigToml.set(app, "scale", "3");
        // A new key goes at the end of the top-level part, after "top = 1" and before "[GPU]".
        ConfigToml.set(app, "fresh", "true");
        ConfigToml.remove(app, "absent");
        assertEquals("# head\ntop = 1\nfresh = true\n[GPU]\nscale = 3   # comment\nbad = x1\n", text());
        // scale is found inside [GPU] even though no section is named.
        assertEquals(3, ConfigToml.getInt(app, "scale", 1));
        // "x1" is not an integer, so the default 7 comes back.
        assertEquals(7, ConfigToml.getInt(app, "bad", 7));
        assertTrue(ConfigToml.getBool(app, "fresh", false));
        // A CRLF file, as the editor and an import keep it.
        write("[GPU]\r\nscale = 2\r\n");
        // The CR is not part of the value: scale reads as 2.
        assertEquals(2, ConfigToml.getInt(app, "scale", 1));
        ConfigToml.set(app, "scale", "4");
        ConfigToml.set(app, "top", "1");
        // The edited line keeps its CRLF; the inserted top-level line gets a plain \n and goes
        // before [GPU].
        assertEquals("top = 1\n[GPU]\r\nscale = 4\r\n", text());
    }
}
