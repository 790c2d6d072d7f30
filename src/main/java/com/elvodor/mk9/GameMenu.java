package com.elvodor.mk9;
import android.app.Activity;
import android.view.ViewGroup;
final class GameMenu {
    interface Host { void openRuntimeSettings(); int overlayMode(); int cycleOverlay(); void quitGame(); }
    GameMenu(Activity a, ViewGroup parent, Host host) { /* TODO stand-in */ }
    void show() { /* TODO stand-in */ }
    boolean isShowing() { return false; /* TODO stand-in */ }
    void back() { /* TODO stand-in */ }
}
