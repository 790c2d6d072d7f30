/*
 * Tests the touch controls. Controls-tab settings must persist into ControlsConfig, and touches on
 * the game's TouchControlsView must reach ShadowNativeBridge as buttons and stick axes. The view
 * must hide under mode Never, or under Auto with a gamepad attached, and the layout editor must
 * move a control and restore the defaults. launcher() and play() open the screens, pad() lays out
 * the view, at() maps a control's stored position to pixels, and touch() dispatches pointers
 * there.
 */
package com.elvodor.mk9;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchTest {
    private static LauncherActivity launcher() throws Exception {
        // The game is put in place first so that Play is enabled; Ui.launcher also resets the
        // ShadowNativeBridge state that later assertions read.
        Ui.gameImported();
        return Ui.launcher().get();
    }

    private static GameActivity play(LauncherActivity launcher) {
        return Ui.play(launcher).get();
    }

    /** The touch view, laid out: a layout pass needs a frame, and frames need the clock to move. */
    private static TouchControlsView pad(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The first TouchControlsView in the window is taken; get(0) throws if the window holds
        // none.
        return Ui.find(Ui.root(activity), TouchControlsView.class).get(0);
    }

    /** Where the stored layout puts a control's centre in the view. */
    private static float[] at(View view, int control) {
        ControlsConfig config = ControlsConfig.load(view.getContext());
        // The stored positions are fractions of the view's size: x 0.5 in a view 1000 pixels wide
        // gives 500.
        return new float[]{config.x[control] * view.getWidth(), config.y[control] * view.getHeight()};
    }

    /** Dispatches one event with pointers 0, 1, ... at the given x, y pairs. */
    private static void touch(View view, int action, float... xy) {
        // Each pointer takes two values, so an odd trailing value is dropped by the integer
        // division.
        int count = xy.length / 2;
        PointerProperties[] properties = new PointerProperties[count];
        PointerCoords[] coords = new PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new PointerProperties();
            // Pointer ids equal their indices, so the pointer-index shift in the tests below names
            // the pointer that was added last.
            properties[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    @Test public void controlsTabSettingsPersist() throws Exception {
        LauncherActivity a = launcher();
        Ui.click(a, R.string.tab_controls);
        Ui.click(a, R.string.mode_never);
        List<SeekBar> bars = Ui.find(Ui.root(a), SeekBar.class);
        for (SeekBar bar : bars) {
            // One DPAD_RIGHT press steps each bar up from its stored value; bar 0 is opacity and
            // bar 1 is size.
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        int opacity = bars.get(0).getProgress(), size = bars.get(1).getProgress();
        assertTrue(opacity > 60 && size > 100);
        // The switch is read back as unchecked below, so this click turns haptics off.
        Ui.text(a, R.string.haptics).performClick();

        // Leaving the Controls tab and returning rebuilds it from the saved settings.
        Ui.click(a, R.string.tab_home);
        Ui.click(a, R.string.tab_controls);
        bars = Ui.find(Ui.root(a), SeekBar.class);
        assertEquals(opacity, bars.get(0).getProgress());
        assertEquals(size, bars.get(1).getProgress());
        assertFalse(((Switch) Ui.text(a, R.string.haptics)).isChecked());
        assertEquals(0xFFFFFFFF, Ui.text(a, R.string.mode_never).getCurrentTextColor());
        ControlsConfig config = ControlsConfig.load(a);
        // Mode Never is stored as 2, and each progress value is stored divided by 100.
        assertEquals(2, config.mode);
        assertEquals(opacity / 100f, config.opacity, 1e-6);
        assertEquals(size / 100f, config.scale, 1e-6);
        assertFalse(config.haptics);
    }

    @Test public void touchDrivesVirtualPadAndMenuKeyReleasesIt() throws Exception {
        GameActivity game = play(launcher());
        TouchControlsView view = pad(game);
        // In the default mode the view shows and the bridge reports a virtual pad as connected.
        assertTrue(view.isShown() && ShadowNativeBridge.padConnected);
        float[] a = at(view, TouchControlsView.A), stick = at(view, TouchControlsView.LEFT_STICK);
        touch(view, ACTION_DOWN, a[0], a[1]);
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(view).lastHapticFeedbackPerformed());
        // Pointer 1 goes down on the stick while pointer 0 keeps holding A.
        touch(view, ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, a[0], a[1], stick[0], stick[1]);
        // Far past the stick's rim, right and a little up: the axes are capped at length 1.
        touch(view, ACTION_MOVE, a[0], a[1], stick[0] + 4000, stick[1] - 3000);
        assertEquals(TouchControlsView.BUTTON_A, ShadowNativeBridge.buttons[0]);
        // The offset (4000, -3000) has length 5000, which is scaled to length 1 as (0.8, -0.6);
        // the last two axes stay 0.
        assertArrayEquals(new float[]{0.8f, -0.6f, 0, 0}, ShadowNativeBridge.sticks[0], 1e-4f);

        float[] menu = at(view, TouchControlsView.MENU);
        // A third pointer, index 2, goes down on MENU while A and the stick are still held.
        touch(view, ACTION_POINTER_DOWN | 2 << ACTION_POINTER_INDEX_SHIFT,
                a[0], a[1], stick[0], stick[1], menu[0], menu[1]);
        // Key 0 opened the menu (GameActivity.openMenu releases the pad) instead of reaching the engine.
        assertEquals(0, ShadowNativeBridge.buttons[0]);
        assertArrayEquals(new float[4], ShadowNativeBridge.sticks[0], 0);
        // The menu key reached no overlay key, and the game's menu shows Resume.
        assertTrue(ShadowNativeBridge.overlayKeys.isEmpty());
        Ui.text(game, R.string.menu_resume);
    }

    @Test public void touchModeNeverAndAutoWithGamepadHideTouchView() throws Exception {
        LauncherActivity launcher = launcher();
        Ui.click(launcher, R.string.tab_controls);
        Ui.click(launcher, R.string.mode_never);
        GameActivity game = play(launcher);
        // The view is hidden and no virtual pad is connected.
        assertFalse(pad(game).isShown() || ShadowNativeBridge.padConnected);
        // The ☰ button still shows, so the menu can be reached without the touch view.
        Ui.text(Ui.root(game), "☰");

        Ui.click(launcher, R.string.mode_auto);
        // A device with the gamepad source is added, so mode Auto finds a physical gamepad.
        shadowOf(launcher.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
                .setId(7).setName("pad").setSources(InputDevice.SOURCE_GAMEPAD).build());
        game = play(launcher);
        assertFalse(pad(game).isShown() || ShadowNativeBridge.padConnected);
        Ui.text(Ui.root(game), "☰");
    }

    @Test public void layoutEditorMovesControlAndRestoresDefault() throws Exception {
        LauncherActivity launcher = launcher();
        Ui.click(launcher, R.string.tab_controls);
        Ui.click(launcher, R.string.edit_layout);
        LayoutEditorActivity editor = Ui.next(launcher, LayoutEditorActivity.class).get();
        TouchControlsView view = pad(editor);
        float[] a = at(view, TouchControlsView.A);
        touch(view, ACTION_DOWN, a[0], a[1]);
        touch(view, ACTION_MOVE, view.getWidth() * 0.3f, view.getHeight() * 0.3f);
        // In the editor, dragging moves the control without sending a button to the bridge.
        assertEquals(0, ShadowNativeBridge.buttons[0]);
        touch(view, ACTION_UP, view.getWidth() * 0.3f, view.getHeight() * 0.3f);
        Ui.click(editor, R.string.done);
        assertTrue(editor.isFinishing());

        view = pad(play(launcher));
        // Touching the new spot at 30% of the width and height presses A, which shows the moved
        // position was saved.
        touch(view, ACTION_DOWN, view.getWidth() * 0.3f, view.getHeight() * 0.3f);
        assertEquals(TouchControlsView.BUTTON_A, ShadowNativeBridge.buttons[0]);

        Ui.click(launcher, R.string.edit_layout);
        editor = Ui.next(launcher, LayoutEditorActivity.class).get();
        Ui.click(editor, R.string.restore_default);
        Ui.click(editor, R.string.done);
        ControlsConfig config = ControlsConfig.load(editor);
        // Restore default followed by Done stores the default positions exactly, so the tolerance
        // is 0.
        assertArrayEquals(ControlsConfig.DEFAULT_X, config.x, 0);
        assertArrayEquals(ControlsConfig.DEFAULT_Y, config.y, 0);
    }
}
