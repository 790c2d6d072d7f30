package com.elvodor.mk9;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: start activities as Android does and drive their views by their texts. */
final class Ui {
    private Ui() {}

    /** Starts the activity that the manifest's MAIN/LAUNCHER intent resolves to. */
    @SuppressWarnings("unchecked")
    static ActivityController<LauncherActivity> launcher() throws Exception {
        // The launcher's glow and the game's frame loop animate forever: frames then run only as
        // the clock advances, or idle() would never end.
        ShadowChoreographer.setPaused(true);
        // Robolectric resets only its own shadows between tests; the stand-ins are reset here.
        ShadowNativeBridge.reset();
        ShadowPerformanceHintManager.reset();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Fails when the manifest declares no launcher activity.
        assertTrue("no launcher activity", !found.isEmpty());
        // The cast is unchecked. Callers take the result as a LauncherActivity.
        Class<? extends Activity> type = (Class<? extends Activity>)
                Class.forName(found.get(0).activityInfo.name);
        // setup runs create, start and resume, and makes the window visible.
        return (ActivityController<LauncherActivity>) Robolectric.buildActivity(type, main).setup();
    }

    /** Puts the game's executable in place, as an import does, so Play is enabled. */
    static void gameImported() throws IOException {
        File game = GameImporter.gameDir(RuntimeEnvironment.getApplication());
        // mkdirs returns false for an existing folder, so this fails if a game is already in
        // place.
        assertTrue(game.mkdirs() && new File(game, "default.xex").createNewFile());
    }

    /** Presses the launcher's Play and starts the game screen it asks for. */
    static ActivityController<GameActivity> play(Activity launcher) {
        click(launcher, R.string.play);
        return next(launcher, GameActivity.class);
    }

    /** Starts the activity that the given activity asked for last, as the system would. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        // Paused again because a test may have let frames run on idle.
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(type, intent).setup();
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, out);
        }
    }

    /** The visible TextView (or Button, Switch) whose text is exactly {@code text}. */
    static TextView text(View root, String text) {
        for (TextView v : find(root, TextView.class)) {
            // The text must match exactly and the view must be shown. Hidden views with the same
            // text are skipped.
            if (text.equals(v.getText().toString()) && v.isShown()) return v;
        }
        fail("no view with text \"" + text + "\" in: " + allText(root));
        // Not reached, because fail throws.
        return null;
    }

    static TextView text(Activity activity, int res) {
        return text(root(activity), activity.getString(res));
    }

    static void click(Activity activity, int res) {
        assertTrue(text(activity, res).performClick());
        // Runs what the click posted before the next step looks at the screen.
        idle();
    }

    /** Every visible text under root, one a line. */
    static String allText(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView v : find(root, TextView.class)) {
            if (v.isShown() && v.getText().length() > 0) sb.append(v.getText()).append('\n');
        }
        return sb.toString();
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static AlertDialog dialog() {
        // The latest dialog, even if it was dismissed. Null if none was made.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String dialogText() {
        AlertDialog d = dialog();
        assertTrue("no dialog", d != null && d.isShowing());
        return allText(d.getWindow().getDecorView());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's due tasks until the condition holds (worker threads post to it). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds: about 8 s of looper clock and at least 10 s of real time.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            // A changed view holds the main queue behind a sync barrier until its next frame, and
            // frames run only as the clock advances: one frame lets a posted result through.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Gives worker threads real time to post their results.
            Thread.sleep(20);
        }
        fail("condition not reached");
    }
}
