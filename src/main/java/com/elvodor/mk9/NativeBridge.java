package com.elvodor.mk9;

/** Java side of the engine's JNI: calls from the game screen into the native runtime. */
final class NativeBridge {
    private NativeBridge() {}

    static native void setVirtualPadConnected(boolean connected);

    /** Stick axes of one player's virtual pad, each from -1 to 1. */
    static native void setVirtualPadState(int player, float lx, float ly, float rx, float ry);

    /** The held buttons of one player's virtual pad, one bit per TouchControlsView button. */
    static native void setVirtualPadButtons(int player, int buttons);

    static native void pressOverlayKey(int key);

    static native void onDisplayVsync();

    static native long guestFramesPresented();
}
