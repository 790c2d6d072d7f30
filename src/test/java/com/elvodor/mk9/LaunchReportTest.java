package com.elvodor.mk9;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 18 (automatic) and 22: what a game session leaves behind, shown back in the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LaunchReportTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private ActivityController<LauncherActivity> launcherWithGame() throws Exception {
        Ui.gameImported();
        return Ui.launcher();
    }

    /**
     * Play starts the game; it draws frames or none, the engine writes its log to the --log_file
     * it was given, then the game ends and the launcher comes back.
     */
    private void session(ActivityController<LauncherActivity> launcher, boolean draws, String log)
            throws Exception {
        ActivityController<GameActivity> game = Ui.play(launcher.get());
        // Each step runs one display frame; the engine stand-in presents guest frames meanwhile.
        for (int i = 0; draws && i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (String arg : game.get().getArguments())
            if (arg.startsWith("--log_file=")) Files.write(new File(arg.substring(11)).toPath(), log.getBytes(UTF_8));
        game.pause().stop().destroy();
        // The launcher looks at what the session left when it resumes.
        launcher.pause().resume();
    }

    /**
     * Waits for the launcher's shader check, then runs one frame: its result is posted behind the
     * resumed window's layout pass, which waits for a frame while the Choreographer is paused.
     */
    private static void shaderCheckDone() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("mk9-shader-check")) t.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static boolean dialogShown() {
        return Ui.dialog() != null && Ui.dialog().isShowing();
    }

    @Test public void launchFailureAndNativeCrashShownOnce() throws Exception {
        ActivityController<LauncherActivity> launcher = launcherWithGame();
        StringBuilder log = new StringBuilder();
        // Fifty lines. The dialog shows only the log's end, so L50 appears and L01 does not.
        for (int i = 1; i <= 50; i++) log.append(String.format("L%02d engine step\n", i));
        session(launcher, false, log.toString());
        String shown = Ui.dialogText();
        assertTrue(shown.contains(app.getString(R.string.launch_failed_title)));
        assertTrue(shown.contains("L50 engine step"));
        assertFalse(shown.contains("L01 engine step"));
        Ui.dialog().dismiss();
        // A second resume must not show the same failure again.
        launcher.pause().resume();
        assertFalse(dialogShown());

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp(1_700_000_000_000L)
                .setDescription("signal 11 in librexruntime")
                .setTraceInputStream(new ByteArrayInputStream("#00 pc 0042 librexruntime.so".getBytes(UTF_8)))
                .build());
        // The native crash is read from the system's exit records on resume.
        launcher.pause().resume();
        shown = Ui.dialogText();
        assertTrue(shown.contains("signal 11 in librexruntime"));
        assertTrue(shown.contains("#00 pc 0042 librexruntime.so"));
        Ui.dialog().dismiss();
        launcher.pause().resume();
        assertFalse(dialogShown());
    }

    @Test public void shaderFailuresTurnOnCompatibilityMode() throws Exception {
        ActivityController<LauncherActivity> launcher = launcherWithGame();
        // Frames were drawn and no line reports a failure, so there is no dialog and the setting
        // stays unset.
        session(launcher, true, "renderer ready\nframe 1 presented\n");
        shaderCheckDone();
        assertNull(Ui.dialog());
        assertNull(ConfigToml.get(app, "vulkan_clip_render_area"));

        // Two lines report a failed pipeline, hence the count 2 in the expected text. The other
        // line is not counted.
        session(launcher, true, "Pipeline 7 FAILED to compile\nrenderer ready\n"
                + "graphics pipeline creation failure (vs 12)\n");
        shaderCheckDone();
        assertTrue(Ui.dialogText().contains(app.getString(R.string.shader_fail_text, 2)));
        // The failures write the setting as false into the config.
        assertEquals("false", ConfigToml.get(app, "vulkan_clip_render_area"));
    }
}
