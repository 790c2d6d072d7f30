/*
 * Runs the game screen from the launcher's Play button and checks what reaches the engine and the
 * player. Settings are changed on the launcher first, then play() starts a GameActivity. The
 * engine's arguments are taken from the last "arguments: " line logged under the SDL tag, so each
 * launch is read by its own line. The main looper is stepped in 16 ms slices to drive frames for
 * the overlay, vsync forwarding and the back key. Display modes are set up to check which refresh
 * mode the window asks for.
 */
package com.elvodor.mk9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The game screen, started from the launcher's Play button, on the SDL and engine stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private LauncherActivity launcher;

    @Before
    public void setUp() throws Exception {
        // The game goes in place before the launcher starts, so Play has something to start.
        Ui.gameImported();
        launcher = Ui.launcher().get();
    }

    private ActivityController<GameActivity> play() {
        return Ui.play(launcher);
    }

    /** Flips a switch row of the launcher's Video tab. */
    private void videoSwitch(int res) {
        Ui.click(launcher, R.string.tab_video);
        Ui.text(launcher, res).performClick();
    }

    /** The arguments the SDL stand-in logged at the last engine start. */
    private static String arguments() {
        // Null when no launch has logged yet; the last line wins, so a second launch replaces the
        // first one's line.
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) {
            if (item.msg.startsWith("arguments: ")) last = item.msg;
        }
        return last;
    }

    /** Advances the clock in frame steps: the paused Choreographer gives one frame per step. */
    private static void runClock(long ms) {
        // Each 16 ms slice is one frame; 700 ms runs t = 0, 16, ... 688, which is 44 slices.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void playStartsTheEngineWithItsArguments() {
        videoSwitch(R.string.output_720);
        Ui.text(launcher, R.string.cpu_diag).performClick();
        GameActivity game = play().get();
        String args = arguments();
        // Each data path is passed as an absolute path.
        assertTrue(args, args.contains("--game_data_root="
                + GameImporter.gameDir(game).getAbsolutePath()));
        assertTrue(args, args.contains("--user_data_root="
                + GameImporter.userDir(game).getAbsolutePath()));
        assertTrue(args, args.contains("--log_file=" + LaunchReport.gameLog(game).getAbsolutePath()));
        // The 720 output switch caps the presented height at 720.
        assertTrue(args, args.contains("--present_max_height=720"));
        // The CPU diagnostics switch turns on frame stats.
        assertTrue(args, args.contains("--gpu_frame_stats=true"));

        // At resolution scale 2 the output keeps its full height.
        assertTrue(Ui.text(Ui.root(launcher), "2x (1440p)").performClick());
        play();
        // Resolution scale 2 drops the height cap altogether, even with the 720 switch still on.
        assertFalse(arguments(), arguments().contains("--present_max_height"));
    }

    @Test
    public void overlayShowsRatesAndVsyncReachesTheEngine() {
        Ui.click(launcher, R.string.tab_video);
        Ui.click(launcher, R.string.overlay_fps);
        ActivityController<GameActivity> first = play();
        runClock(700);
        String fps = overlayText(first.get());
        Matcher rate = Pattern.compile("^(\\d+) FPS$").matcher(fps);
        assertTrue(fps, rate.matches());
        // A frame every 16 ms gives about 62.5 per second; the tolerance of 3 accepts 57 to 63.
        assertEquals(60, Integer.parseInt(rate.group(1)), 3);
        // Display sync is on by default, so vsyncs reach the engine.
        assertTrue(ShadowNativeBridge.vsyncs > 0);

        // The first game is torn down before the second starts.
        first.pause().stop().destroy();

        // With display sync off the vsync is not forwarded.
        Ui.click(launcher, R.string.overlay_detailed);
        Ui.text(launcher, R.string.sync_display).performClick();
        GameActivity game = play().get();
        // Reset after the game starts, so only vsyncs during the clock run count.
        ShadowNativeBridge.vsyncs = 0;
        runClock(1100);
        assertEquals(0, ShadowNativeBridge.vsyncs);
        String detailed = overlayText(game);
        // (?s) lets . cross the newline: an FPS line with a ms figure, then a line with CPU and
        // RAM in MB.
        assertTrue(detailed, detailed.matches("(?s)\\d+ FPS .*ms.*\\nCPU .*RAM \\d+ MB.*"));
    }

    private static String overlayText(GameActivity game) {
        for (TextView v : Ui.find(Ui.root(game), TextView.class)) {
            // The first text view showing " FPS" is taken as the overlay.
            if (v.getText().toString().contains(" FPS")) return v.getText().toString();
        }
        // Falls back to all screen text, so a failed match prints what was shown.
        return Ui.allText(Ui.root(game));
    }

    @Test
    public void pauseMenuResumesCyclesOverlayOpensRuntimeSettingsAndQuits() {
        Ui.click(launcher, R.string.tab_controls);
        Ui.click(launcher, R.string.mode_never);
        GameActivity game = play().get();
        runClock(50);
        // The ☰ button opens the menu after a few frames have run.
        assertTrue(Ui.text(Ui.root(game), "☰").performClick());
        assertTrue(menuShown(game));
        pressBack(game);
        assertFalse(menuShown(game));
        // Back closes an open menu and opens a closed one.
        pressBack(game);
        assertTrue(menuShown(game));

        int[] modes = {R.string.overlay_fps, R.string.overlay_detailed, R.string.overlay_off};
        String entry = game.getString(R.string.menu_overlay) + ": ";
        TextView overlay = Ui.text(Ui.root(game), entry + game.getString(R.string.overlay_off));
        for (int i = 0; i < modes.length; i++) {
            assertTrue(overlay.performClick());
            assertEquals(entry + game.getString(modes[i]), overlay.getText().toString());
            // Each click moves Off → FPS → Detailed → Off, and the saved overlay index follows as
            // 1, 2, 0.
            assertEquals((i + 1) % 3, PowerSettings.load(game).overlay);
        }
        Ui.click(game, R.string.menu_resume);
        assertFalse(menuShown(game));

        pressBack(game);
        Ui.click(game, R.string.menu_runtime_settings);
        assertFalse(menuShown(game));
        // Runtime settings closes the menu and sends a single overlay key, 0, to the bridge.
        assertEquals(List.of(0), ShadowNativeBridge.overlayKeys);

        pressBack(game);
        Ui.click(game, R.string.menu_quit);
        assertTrue(game.isFinishing());
    }

    private static boolean menuShown(GameActivity game) {
        return Ui.allText(Ui.root(game)).contains(game.getString(R.string.menu_title));
    }

    /** The key goes through the window, attached once the first frame has run. */
    private static void pressBack(GameActivity game) {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A down and then an up, a full press.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Ui.idle();
    }

    @Test
    public void powerCapsTo60HzAndCpuDiagnosticsWritePerfLog() throws Exception {
        // The current mode (0) runs at 120 Hz; the 60 Hz mode of another size does not count.
        Display.Mode now = ShadowDisplay.getDefaultDisplay().getMode();
        // Modes 0, 7, 8 and 9 share the display's size at 120, 30, 60 and 90 Hz; mode 10 is 60 Hz
        // at 1×1.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, mode(0, now, 120f),
                mode(7, now, 30f), mode(10, null, 60f), mode(8, now, 60f), mode(9, now, 90f));
        videoSwitch(R.string.cpu_diag);
        ActivityController<GameActivity> controller = play();
        GameActivity game = controller.get();
        WindowManager.LayoutParams window = game.getWindow().getAttributes();
        // Capped at 60 Hz, the window picks mode 8, the 60 Hz mode at the current size, not mode
        // 10.
        assertEquals(60f, window.preferredRefreshRate, 0f);
        assertEquals(8, window.preferredDisplayModeId);

        // The monitor writes its session line when the screen closes at the latest.
        controller.pause().stop().destroy();
        File log = new File(game.getExternalFilesDir(null), "perf.log");
        // perf.log may appear after destroy returns, so the check retries until the file starts
        // with the session header.
        Ui.await(() -> log.isFile() && read(log).startsWith("==== session "));
    }

    private static Display.Mode mode(int id, Display.Mode size, float hz) {
        // A null size gives 1×1, which differs from the display's own size.
        return ShadowDisplayManager.ModeBuilder.modeBuilder(id)
                .setWidth(size == null ? 1 : size.getPhysicalWidth())
                .setHeight(size == null ? 1 : size.getPhysicalHeight()).setRefreshRate(hz).build();
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            // Any read error counts as empty, so the wait keeps retrying while the file is missing
            // or unreadable.
            return "";
        }
    }
}
