/*
 * Hosts the game inside SDL's activity: it names the native libraries and command-line arguments,
 * then layers touch controls, a text overlay, a menu button and a pause menu onto SDL's layout.
 * Power settings loaded in onCreate set the display mode, sustained performance, CPU monitoring,
 * the overlay mode and vsync forwarding. While the activity is resumed, FrameLoop runs on
 * Choreographer. It derives per-frame time from the native count of presented guest frames and
 * feeds PerfBoost and the overlay. Input device changes decide whether touch controls or a
 * physical pad drive the game, and the native virtual pad is connected only while the touch
 * controls show.
 */
package com.elvodor.mk9;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.input.InputManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity implements GameMenu.Host {

    /**
     * Created only when CPU diagnostics are enabled, and interrupted in onDestroy.
     */
    private CpuMonitor cpuMonitor;
    private PerfBoost boost;
    private InputManager inputManager;
    private TouchControlsView touchView;
    private ControlsConfig controls;
    private GameMenu menu;
    private TextView overlayText;
    private TextView menuButton;
    private PowerSettings power;
    /**
     * Mirrors whether the native virtual pad is connected; touch state is forwarded only while
     * this is true.
     */
    private boolean padAttached;
    /**
     * Becomes true only after SDL started with its libraries and layout; it gates the frame loop
     * in onResume.
     */
    private boolean nativeReady;

    /**
     * Every device add, remove or change re-evaluates which controls are shown.
     */
    private final InputManager.InputDeviceListener deviceListener = new InputManager.InputDeviceListener() {
        @Override public void onInputDeviceAdded(int deviceId) { updateTouchVisibility(); }
        @Override public void onInputDeviceRemoved(int deviceId) { updateTouchVisibility(); }
        @Override public void onInputDeviceChanged(int deviceId) { updateTouchVisibility(); }
    };

    @Override
    protected String[] getLibraries() {
        // Loaded in order; libc++_shared must come before the libraries that use it.
        return new String[]{"c++_shared", "rexruntime", "main"};
    }

    // The game has one orientation, so hold landscape instead of following SDL's request.
    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // SENSOR_LANDSCAPE still lets the device turn between the two landscape directions.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected String getMainFunction() {
        return "main";
    }

    @Override
    protected String[] getArguments() {
        File data = GameImporter.gameDir(this);
        List<String> args = new ArrayList<>(Arrays.asList(
                "--game_data_root=" + data.getAbsolutePath(),
                "--user_data_root=" + GameImporter.userDir(this).getAbsolutePath(),
                "--gpu_plugin=xenos",
                "--log_file=" + LaunchReport.gameLog(this).getAbsolutePath()
        ));
        PowerSettings p = PowerSettings.load(this);
        // The 720-line cap is added only at resolution_scale 1 or below (1 when unset), so at
        // scale 2 the flag is left out.
        if (p.output720 && ConfigToml.getInt(this, "resolution_scale", 1) <= 1) {
            args.add("--present_max_height=720");
        }
        if (p.cpuDiagnostics) args.add("--gpu_frame_stats=true");

        // A custom driver is only used on Adreno GPUs.
        DriverManager.Driver driver = GpuInfo.isAdreno(this) ? DriverManager.selected(this) : null;
        if (driver != null) {
            // Directory arguments end with a slash, and the hook libraries come from the app's own
            // native library folder.
            args.add("--gpu_driver_dir=" + driver.dir.getAbsolutePath() + "/");
            args.add("--gpu_driver_lib=" + driver.libraryName);
            args.add("--gpu_hook_lib_dir=" + getApplicationInfo().nativeLibraryDir + "/");
        }
        return args.toArray(new String[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate so it is already in place while SDL's setup runs.
        CrashLog.install(this);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Fill the display cutout (notch) area rather than leave a black band.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
        hideSystemBars();

        // Loaded before the early return below, so the display mode, sustained mode and CPU
        // monitor are applied even when native startup cannot go on.
        power = PowerSettings.load(this);
        applyPowerSettings();

        // SDLActivity.onCreate can leave the native side unable to start (missing
        // libraries or no layout); set up nothing else in that case.
        if (mBrokenLibraries || mLayout == null) return;
        nativeReady = true;
        LaunchReport.markStarted(this);

        controls = ControlsConfig.load(this);
        touchView = new TouchControlsView(this, controls, false);
        touchView.setListener(new TouchControlsView.Listener() {
            @Override
            public void onState(int player, float lx, float ly, float rx, float ry) {
                // Touch state is dropped while the virtual pad is disconnected, so hidden controls
                // cannot move the game.
                if (padAttached) NativeBridge.setVirtualPadState(player, lx, ly, rx, ry);
            }

            @Override
            public void onOverlayKey(int key) {
                // Key 0 opens the menu here; every other key goes to native code.
                if (key == 0) openMenu();
                else NativeBridge.pressOverlayKey(key);
            }
        });
        mLayout.addView(touchView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        addOverlayText();
        addMenuButton();
        menu = new GameMenu(this, mLayout, this);

        boost = PerfBoost.start(this, power.boost);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerBackCallback();

        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        // With a null handler, callbacks arrive on the calling thread's looper, here the main
        // thread.
        inputManager.registerInputDeviceListener(deviceListener, null);
        // Runs once now so the initial state matches the devices already attached.
        updateTouchVisibility();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The loop polls native frame counts, so it starts only when native setup succeeded.
        if (nativeReady) frameLoop.start();
    }

    @Override
    protected void onPause() {
        // Held touches are released on pause so no input stays pressed while the app is in the
        // background.
        frameLoop.stop();
        if (touchView != null) touchView.releaseAll();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stopped before boost is closed, because doFrame calls boost.onFrame.
        frameLoop.stop();
        if (boost != null) boost.close();
        if (cpuMonitor != null) cpuMonitor.interrupt();
        if (inputManager != null) inputManager.unregisterInputDeviceListener(deviceListener);
        super.onDestroy();
    }

    private final FrameLoop frameLoop = new FrameLoop();

    /** Whole-process resident set from /proc/self/statm, in MB (RSS pages * 4 KiB).
     *  -1 on read failure. */
    private static long residentMb() {
        try (FileInputStream in = new FileInputStream("/proc/self/statm")) {
            byte[] b = new byte[128];
            int n = in.read(b);
            // A failed read (n = -1) gives an empty string with no second field. Indexing it
            // throws, and the catch returns -1.
            String rss = new String(b, 0, Math.max(0, n), StandardCharsets.US_ASCII)
                    .trim().split(" ")[1];
            // The second statm field counts resident pages: 51200 pages × 4096 bytes / 1 MiB gives
            // 200 MB.
            return Long.parseLong(rss) * 4096L / (1024 * 1024);
        } catch (Throwable e) {
            return -1;
        }
    }

    /** FPS / frametime / system readout over the game content: window average plus
     *  the slowest frame seen in the window. */
    private final class FrameLoop implements Choreographer.FrameCallback {
        private boolean running, firstFrameSeen, signalVsync;
        /**
         * A cpuTicksBefore of -1 means no baseline yet. Because slowLineTime starts at 0, the
         * first detailed refresh sees a gap far above 5000 ms and shows the CPU placeholder.
         */
        private long windowStart, windowFrames, worstFrameNanos, slowLineTime, cpuTicksBefore = -1;
        private long lastFrames = -1, lastFrameNanos;

        // Slower-moving numbers, refreshed at most once a second.
        private String slowLine = "";

        void start() {
            if (running) return;
            running = true;
            // Resetting the baselines and the window keeps the time spent paused, and the frames
            // counted before it, out of the first frame time and FPS window after resuming.
            lastFrames = -1;
            windowStart = 0;
            windowFrames = 0;
            worstFrameNanos = 0;
            Choreographer.getInstance().postFrameCallback(this);
        }

        void stop() {
            if (!running) return;
            running = false;
            Choreographer.getInstance().removeFrameCallback(this);
        }

        @Override
        public void doFrame(long frameTimeNanos) {
            if (!running) return;
            // Forwarded once per display frame while onHalfSecond has enabled it.
            if (signalVsync) NativeBridge.onDisplayVsync();

            // The elapsed time is spread over all guest frames presented since the last change.
            long frames = NativeBridge.guestFramesPresented();
            if (lastFrames < 0) { lastFrames = frames; lastFrameNanos = frameTimeNanos; }
            else if (frames != lastFrames) {
                // The count can jump by several frames: 33 ms elapsed over 2 new guest frames
                // gives 16.5 ms each. Math.max guards against a zero or negative difference.
                long perFrame = (frameTimeNanos - lastFrameNanos) / Math.max(1L, frames - lastFrames);
                if (boost != null) boost.onFrame(perFrame);
                worstFrameNanos = Math.max(worstFrameNanos, perFrame);
                windowFrames += frames - lastFrames;
                lastFrames = frames;
                lastFrameNanos = frameTimeNanos;
                // markRunning fires once per activity instance, on the first presented frame.
                if (!firstFrameSeen) {
                    firstFrameSeen = true;
                    LaunchReport.markRunning(GameActivity.this);
                }
            }

            // One update per half second of wall-clock time.
            if (windowStart == 0) { windowStart = frameTimeNanos; }
            else if (frameTimeNanos - windowStart >= 500_000_000L) {
                // Windows last at least 500 ms. The window counters reset afterwards, so max and
                // FPS cover only the latest window.
                onHalfSecond(frameTimeNanos - windowStart);
                windowStart = frameTimeNanos;
                windowFrames = 0;
                worstFrameNanos = 0;
            }
            Choreographer.getInstance().postFrameCallback(this);
        }

        private void onHalfSecond(long spanNanos) {
            float refresh = getWindowManager().getDefaultDisplay().getRefreshRate();

            // Forward display vsync only when enabled and the display runs near 60 Hz.
            signalVsync = power.syncDisplay && refresh > 58f && refresh < 62f;

            // The vsync decision above is made even when the overlay is off, so forwarding does
            // not depend on the readout. With refresh 59.94 it is on; with 90 it is off.
            if (overlayText == null || power.overlay == PowerSettings.OVERLAY_OFF) return;
            // For example, 15 frames over a 0.5 s span gives 30 FPS.
            double fps = windowFrames * 1e9 / spanNanos;
            String meter = String.format(Locale.ROOT, "%.0f FPS", fps);
            if (power.overlay == PowerSettings.OVERLAY_DETAILED) {
                long now = SystemClock.elapsedRealtime();
                // The system line refreshes at most once a second, while FPS updates every half
                // second.
                if (now - slowLineTime >= 1000) {
                    slowLine = systemLine(now - slowLineTime);
                    slowLineTime = now;
                }
                // Frame time is the window average derived from FPS (30 FPS shows 33.3 ms). Max is
                // the slowest single per-frame value in the window.
                meter += String.format(Locale.ROOT, "  ·  %.1f ms (max %.0f)",
                        fps > 0 ? 1000.0 / fps : 0.0, worstFrameNanos / 1e6) + "\n" + slowLine;
            }
            overlayText.setText(meter);
        }

        private String systemLine(long ms) {
            StringBuilder sb = new StringBuilder();
            long ticks = PerfBoost.cpuTicks(new File("/proc/self/stat"));
            if (cpuTicksBefore >= 0 && ticks >= 0 && ms > 0 && ms < 5000) {
                // For example, 150 ticks over 1000 ms prints "CPU 150%". A missing baseline, a
                // failed read or a gap of 5000 ms or more (such as after a pause) prints the
                // placeholder instead.
                long cpu = (ticks - cpuTicksBefore) * 1000 / ms;
                sb.append(String.format(Locale.ROOT, "CPU %d%%", cpu));
            } else {
                sb.append("CPU …");
            }
            // The baseline updates even when no percentage was printed, so the next reading has
            // one.
            cpuTicksBefore = ticks;

            long rssMb = residentMb();
            // Only a positive value is shown, which leaves out the -1 failure result.
            if (rssMb > 0) sb.append("  ·  RAM ").append(rssMb).append(" MB");

            // Temperature from the sticky battery broadcast, in tenths of a degree.
            Intent batt = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batt != null) {
                // Integer.MIN_VALUE marks a missing extra; 352 tenths shows as 35.2°C.
                int tenths = batt.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
                if (tenths != Integer.MIN_VALUE)
                    sb.append(String.format(Locale.ROOT, "  ·  %.1f°C", tenths / 10.0));
            }
            return sb.toString();
        }
    }

    private void addOverlayText() {
        overlayText = new TextView(this);
        overlayText.setTextColor(0xffffffff);
        overlayText.setTextSize(14);
        overlayText.setTypeface(UiKit.display(this));
        overlayText.setShadowLayer(4, 0, 2, 0xcc000000);
        int pad = UiKit.dp(this, 10);
        overlayText.setPadding(pad, pad / 2, pad, pad);
        overlayText.setVisibility(power.overlay == PowerSettings.OVERLAY_OFF ? View.GONE : View.VISIBLE);
        mLayout.addView(overlayText, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Top-right corner button that opens the pause menu. */
    private void addMenuButton() {
        menuButton = new TextView(this);
        menuButton.setText("☰");
        menuButton.setTextSize(20);
        menuButton.setTextColor(0xffffffff);
        menuButton.setGravity(Gravity.CENTER);
        menuButton.setAlpha(0.55f);
        menuButton.setBackground(UiKit.rounded(0x66000000, UiKit.dp(this, 12)));
        int size = UiKit.dp(this, 40);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.topMargin = lp.rightMargin = UiKit.dp(this, 10);
        menuButton.setOnClickListener(v -> openMenu());
        mLayout.addView(menuButton, lp);
    }

    private void openMenu() {
        // The menu is null when native startup failed, so nothing opens.
        if (menu == null) return;
        // An armed stick / lingering thumb would otherwise persist past the menu.
        if (touchView != null) {
            touchView.releaseAll();
            // Player 0's sticks are also centered in native code while the virtual pad is
            // connected.
            if (padAttached) NativeBridge.setVirtualPadState(0, 0, 0, 0, 0);
        }
        menu.show();
    }

    private void onBack() {
        // Reached only once the menu exists: the dispatcher callback is registered after it is
        // built, and onBackPressed checks for null first.
        if (menu.isShowing()) menu.back();
        else openMenu();
    }

    private void registerBackCallback() {
        // Used from API 33 on, where back gestures arrive through this dispatcher.
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBack);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Before the menu exists (native startup failed), back falls through to default handling.
        if (menu == null) super.onBackPressed();
        else onBack();
    }

    @Override
    public void openRuntimeSettings() {
        // Native key 0 is sent directly here, unlike touch key 0, which opens the menu.
        NativeBridge.pressOverlayKey(0);
    }

    @Override
    public int overlayMode() {
        return power.overlay;
    }

    @Override
    public int cycleOverlay() {
        // Cycles three modes, wrapping 2 back to 0, and saves the choice at once.
        power.overlay = (power.overlay + 1) % 3;
        power.save(this);
        // Cleared so the previous mode's readout is not shown until the next half-second update.
        overlayText.setText("");
        overlayText.setVisibility(power.overlay == PowerSettings.OVERLAY_OFF ? View.GONE : View.VISIBLE);
        return power.overlay;
    }

    @Override
    public void quitGame() {
        // The process exits 400 ms after finish() is requested.
        finish();
        // End the process shortly after the activity finishes.
        new Handler(Looper.getMainLooper()).postDelayed(() -> System.exit(0), 400);
    }

    private void applyPowerSettings() {
        // Picks the lowest refresh rate of at least 59 Hz at the current resolution. For example,
        // modes of 60, 90 and 120 Hz yield 60, and modes of only 90 and 120 yield 90.
        if (power.cap60Hz) {
            Display d = getWindowManager().getDefaultDisplay();
            Display.Mode cur = d.getMode();
            Display.Mode best = null;
            for (Display.Mode m : d.getSupportedModes()) {
                if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                        || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
                if (m.getRefreshRate() < 59f) continue;
                if (best == null || m.getRefreshRate() < best.getRefreshRate()) best = m;
            }
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (best != null) lp.preferredDisplayModeId = best.getModeId();
            // The 60 Hz preference is set even when no mode matched.
            lp.preferredRefreshRate = 60f;
            getWindow().setAttributes(lp);
        }
        if (power.sustained) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Sustained mode is requested only where the device reports support for it.
            if (pm != null && pm.isSustainedPerformanceModeSupported())
                getWindow().setSustainedPerformanceMode(true);
        }
        if (power.cpuDiagnostics) {
            cpuMonitor = new CpuMonitor(this);
            cpuMonitor.start();
        }
    }

    /** True when a physical gamepad or joystick is attached. */
    private static boolean physicalGamepadConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // Virtual devices are skipped so they never count as a pad.
            if (d == null || d.isVirtual()) continue;
            int s = d.getSources();
            // Comparing the masked bits against the full constant requires every bit of that
            // source type.
            if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                return true;
            }
        }
        return false;
    }

    /** Show the touch controls in mode 1, hide them in mode 2, otherwise show them
     *  only while no physical gamepad is plugged in. The menu button shows when the
     *  touch controls are hidden. */
    private void updateTouchVisibility() {
        if (touchView == null) return;
        // Mode 1 always shows, mode 2 never shows, and any other mode shows only without a
        // physical gamepad or joystick.
        boolean show = controls.mode == 1
                || (controls.mode != 2 && !physicalGamepadConnected());
        touchView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (menuButton != null) menuButton.setVisibility(show ? View.GONE : View.VISIBLE);
        // The native connection changes only on a real transition, so repeated device events do
        // not reconnect the pad.
        if (show != padAttached) {
            // Release held controls before the virtual pad is disconnected.
            if (!show) touchView.releaseAll();
            // Kept in step with the native call so onState forwards only while connected.
            padAttached = show;
            NativeBridge.setVirtualPadConnected(show);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied whenever focus returns, so the bars are hidden again after focus was
        // elsewhere.
        if (hasFocus) hideSystemBars();
    }

    private void hideSystemBars() {
        // Sticky immersive mode lets a swipe reveal the bars briefly without resizing the layout.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
