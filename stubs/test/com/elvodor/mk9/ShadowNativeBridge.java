/*
 * Stand-in for the native engine behind NativeBridge: a Robolectric shadow, registered in
 * src/test/resources/robolectric.properties. It keeps what the game screen sends (pad connection,
 * stick and button state per player, overlay keys, vsyncs) and presents guest frames at 60 per
 * second of SystemClock.uptimeMillis from its first frame query.
 */
package com.elvodor.mk9;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(NativeBridge.class)
public class ShadowNativeBridge {
    static boolean padConnected;
    static final float[][] sticks = new float[4][4];
    static final int[] buttons = new int[4];
    static final List<Integer> overlayKeys = new ArrayList<>();
    static int vsyncs;
    private static long firstFrameQuery = -1;

    @Implementation
    protected static void setVirtualPadConnected(boolean connected) {
        padConnected = connected;
    }

    @Implementation
    protected static void setVirtualPadState(int player, float lx, float ly, float rx, float ry) {
        sticks[player] = new float[]{lx, ly, rx, ry};
    }

    @Implementation
    protected static void setVirtualPadButtons(int player, int mask) {
        buttons[player] = mask;
    }

    @Implementation
    protected static void pressOverlayKey(int key) {
        overlayKeys.add(key);
    }

    @Implementation
    protected static void onDisplayVsync() {
        vsyncs++;
    }

    @Implementation
    protected static long guestFramesPresented() {
        long now = SystemClock.uptimeMillis();
        if (firstFrameQuery < 0) firstFrameQuery = now;
        return (now - firstFrameQuery) * 60 / 1000;
    }

    /** Called as each test starts the app (Ui.launcher): a custom shadow gets no resetter run. */
    public static void reset() {
        padConnected = false;
        for (int i = 0; i < 4; i++) { sticks[i] = new float[4]; buttons[i] = 0; }
        overlayKeys.clear();
        vsyncs = 0;
        firstFrameQuery = -1;
    }
}
