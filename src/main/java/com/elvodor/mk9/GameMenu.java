package com.elvodor.mk9;
import android.app.Activity;
import android.view.ViewGroup;
final class GameMenu {
    interface Host { void openRuntimeSettings(); int overlayMode(); int cycleOverlay(); void quitGame(); }
    GameMenu(Activity a, ViewGroup parent, Host host) { throw new UnsupportedOperationException("TODO"); }
    void show() { throw new UnsupportedOperationException("TODO"); }
    boolean isShowing() { throw new UnsupportedOperationException("TODO"); }
    void back() { throw new UnsupportedOperationException("TODO"); }
}
