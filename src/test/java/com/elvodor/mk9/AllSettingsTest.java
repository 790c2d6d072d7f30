package com.elvodor.mk9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AllSettingsTest {
    /** Job 15: Advanced -> Open all settings, search a first-run default, flip it, restore it. */
    @Test public void searchFlipAndRestoreDefault() throws Exception {
        AllSettingsActivity all = open();
        Ui.text(all, R.string.all_settings_hint);
        EditText search = Ui.find(Ui.root(all), EditText.class).get(0);
        assertEquals(all.getString(R.string.search_hint), search.getHint().toString());
        String key = "gpu_direct_resolve_to_texture";
        search.setText("resolve_to");
        Ui.idle();
        assertFalse(Ui.allText(Ui.root(all)).contains("gpu_direct_resolve_texture_only"));
        Switch toggle = (Switch) Ui.text(Ui.root(all), key);
        assertTrue(toggle.isChecked());
        assertEquals(all.getString(R.string.off), toggle.getTextOff().toString());
        toggle.performClick();
        assertEquals("false", ConfigToml.get(all, key));
        // With the key gone the same search matches nothing.
        Ui.click(all, R.string.restore_default);
        assertNull(ConfigToml.get(all, key));
        Ui.text(all, R.string.no_options);
    }

    /** A value other than true/false is text under its section, saved on the done key. */
    @Test public void textValueUnderItsSectionSavedOnDone() throws Exception {
        GameImporter.writeConfig(org.robolectric.RuntimeEnvironment.getApplication(),
                "[Display]\nframe_cap = 60 # fps\n");
        AllSettingsActivity all = open();
        Ui.text(Ui.root(all), "Display");
        EditText value = (EditText) Ui.text(Ui.root(all), "60");
        value.setText("30");
        value.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(GameImporter.readConfig(all).contains("[Display]\nframe_cap = 30 # fps\n"));
    }

    private static AllSettingsActivity open() throws Exception {
        LauncherActivity launcher = Ui.launcher().get();
        Ui.click(launcher, R.string.tab_advanced);
        Ui.click(launcher, R.string.open_all_settings);
        return Ui.next(launcher, AllSettingsActivity.class).get();
    }
}
