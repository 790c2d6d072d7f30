package com.elvodor.mk9;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The pause panel over the game: resume, the engine's runtime settings, the overlay mode and quit. */
final class GameMenu {
    /** What the menu asks of the game screen. */
    interface Host {
        void openRuntimeSettings();

        /** The overlay mode now: PowerSettings.OVERLAY_OFF, OVERLAY_FPS or OVERLAY_DETAILED. */
        int overlayMode();

        /** Moves to the next overlay mode, saves it and returns it. */
        int cycleOverlay();

        void quitGame();
    }

    private final Activity activity;
    private final Host host;
    private final FrameLayout scrim;
    private final TextView overlay;

    GameMenu(Activity activity, ViewGroup parent, Host host) {
        this.activity = activity;
        this.host = host;

        // A dimmed layer over the whole game that takes every touch, so nothing reaches the touch
        // controls below while the menu shows.
        scrim = new FrameLayout(activity);
        scrim.setBackgroundColor(0x99000000);
        scrim.setClickable(true);
        scrim.setVisibility(View.GONE);

        LinearLayout card = UiKit.cardLayout(activity);
        TextView title = UiKit.heading(activity, activity.getString(R.string.menu_title), 26);
        title.setGravity(Gravity.CENTER);
        card.addView(title);

        TextView resume = UiKit.primaryButton(activity, activity.getString(R.string.menu_resume));
        resume.setOnClickListener(v -> hide());
        LinearLayout.LayoutParams resumeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        resumeParams.topMargin = UiKit.dp(activity, 12);
        card.addView(resume, resumeParams);

        TextView runtime = UiKit.secondaryButton(activity,
                activity.getString(R.string.menu_runtime_settings));
        // Hidden first, so the engine's settings are not covered by the panel.
        runtime.setOnClickListener(v -> {
            hide();
            host.openRuntimeSettings();
        });
        card.addView(runtime);

        overlay = UiKit.secondaryButton(activity, "");
        overlay.setOnClickListener(v -> showOverlayMode(host.cycleOverlay()));
        card.addView(overlay);

        TextView quit = UiKit.secondaryButton(activity, activity.getString(R.string.menu_quit));
        quit.setOnClickListener(v -> host.quitGame());
        card.addView(quit);

        scrim.addView(card, new FrameLayout.LayoutParams(UiKit.dp(activity, 360),
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        parent.addView(scrim, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void show() {
        // The mode is read on each opening because the game screen owns it.
        showOverlayMode(host.overlayMode());
        scrim.setVisibility(View.VISIBLE);
        scrim.bringToFront();
    }

    boolean isShowing() {
        return scrim.getVisibility() == View.VISIBLE;
    }

    void back() {
        hide();
    }

    private void hide() {
        scrim.setVisibility(View.GONE);
    }

    private void showOverlayMode(int mode) {
        int name = mode == PowerSettings.OVERLAY_DETAILED ? R.string.overlay_detailed
                : mode == PowerSettings.OVERLAY_FPS ? R.string.overlay_fps : R.string.overlay_off;
        overlay.setText(activity.getString(R.string.menu_overlay) + ": " + activity.getString(name));
    }
}
