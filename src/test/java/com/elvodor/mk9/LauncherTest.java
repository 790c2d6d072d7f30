package com.elvodor.mk9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Locale;

/** Job 1 (the launcher opens) and job 21 (language choice), through the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test public void opensWithLogoChipsPlayHintAndTabsThenShowsTheImportedGame() throws Exception {
        ActivityController<LauncherActivity> controller = Ui.launcher();
        LauncherActivity launcher = controller.get();
        View root = Ui.root(launcher);
        // assets/art/logo.png loads, so the logo shows and the text title is hidden.
        boolean logo = false;
        // Any shown image with a drawable, scaled FIT_CENTER, counts as the logo.
        for (ImageView image : Ui.find(root, ImageView.class))
            logo |= image.isShown() && image.getDrawable() != null
                    && image.getScaleType() == ImageView.ScaleType.FIT_CENTER;
        assertTrue(logo);
        assertFalse(Ui.allText(root).contains("Mortal Kombat"));
        // Ui.text fails unless the text is visible, so these bare calls are assertions.
        Ui.text(launcher, R.string.chip_not_imported);
        assertFalse(Ui.text(launcher, R.string.play).isEnabled());
        Ui.text(launcher, R.string.hint_import);
        for (int tab : new int[]{R.string.tab_home, R.string.tab_controls, R.string.tab_video,
                R.string.tab_advanced, R.string.tab_about}) Ui.text(launcher, tab);

        Ui.gameImported();
        // Resuming makes the launcher see the game folder created just before.
        controller.pause().resume();
        Ui.text(launcher, R.string.chip_verified);
        Ui.text(root, "Komplete Edition");
        assertTrue(Ui.text(launcher, R.string.play).isEnabled());
        // No physical gamepad under Robolectric: touch controls are suggested.
        Ui.text(launcher, R.string.hint_touch);
    }

    @Test public void portugueseRebuildsAboutInPortugueseAndSystemBringsTheDefaultBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(new Locale("pt"));
        Context portuguese = app.createConfigurationContext(config);
        // The two texts must differ, or the checks below could not tell the languages apart.
        assertNotEquals(app.getString(R.string.about_text), portuguese.getString(R.string.about_text));

        ActivityController<LauncherActivity> controller = Ui.launcher();
        // The rebuild (ShadowActivity.recreate -> controller.recreate) waits for the new window's
        // first layout pass, so frames must run on idle; animations then end at once, or the
        // glow's frames would keep idle busy. The frame scheduled while paused runs first.
        ValueAnimator.setDurationScale(0f);
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        LauncherActivity first = controller.get();
        Ui.click(first, R.string.tab_about);
        Ui.click(first, R.string.lang_pt);
        // After the rebuild the controller holds the new instance.
        LauncherActivity rebuilt = controller.get();
        assertNotSame(first, rebuilt);
        assertAbout(rebuilt, portuguese);

        Ui.click(rebuilt, R.string.lang_system);
        LauncherActivity system = controller.get();
        assertNotSame(rebuilt, system);
        // System goes back to the texts the default configuration resolves.
        assertAbout(system, app);
    }

    /** About is the selected tab and shows its texts as the given context resolves them. */
    private static void assertAbout(LauncherActivity launcher, Context texts) {
        View root = Ui.root(launcher);
        // The selected tab is drawn in GOLD_LIGHT.
        assertEquals(UiKit.GOLD_LIGHT,
                Ui.text(root, texts.getString(R.string.tab_about)).getCurrentTextColor());
        Ui.text(root, texts.getString(R.string.card_language));
        Ui.text(root, texts.getString(R.string.about_text));
        Ui.text(root, texts.getString(R.string.credits_text));
    }
}
