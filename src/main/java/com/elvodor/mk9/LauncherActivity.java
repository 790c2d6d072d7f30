/*
 * Builds the launcher screen entirely in code: a gradient background with two cross-fading
 * backdrop images and overlays, a left pane with logo, status chips and the play button, and a
 * right pane with five tabs whose cards are rebuilt from scratch each time a tab is selected. Most
 * setting controls write their change at once to ConfigToml, ControlsConfig, PowerSettings,
 * DriverManager or L10n, so a tab holds no unsaved state of its own. File pickers are started with
 * request codes and answered in onActivityResult, which hands imports, backups and restores to one
 * background worker whose results come back to the main thread through the ui handler. The busy
 * flag marks a running import and keeps play, import and remove disabled until the worker posts
 * its outcome.
 */
package com.elvodor.mk9;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LauncherActivity extends Activity {
    /**
     * Request codes for startActivityForResult; onActivityResult tells the pickers apart only by
     * these values, so each must stay distinct.
     */
    private static final int REQ_PACKAGE = 1;
    private static final int REQ_SETTINGS = 2;
    private static final int REQ_DRIVER = 3;
    private static final int REQ_DLC = 4;
    private static final int REQ_BACKUP = 5;
    private static final int REQ_RESTORE = 6;
    private static final int REQ_ISO = 7;

    /**
     * One thread, so imports, backups and restores run one after another in the order they were
     * submitted; it is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Posts work onto the main thread, which the worker's results and the backdrop timer both go
     * through because views may only be touched there.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Tab indexes in the order the names are added in buildRightPane; selectTab sends 0 to 2 to
     * their own builders, 3 to Advanced and any other value to About.
     */
    private static final int TAB_ADVANCED = 3;
    private static final int TAB_ABOUT = 4;

    private ImageView logo;
    private TextView title, playHint;
    private LinearLayout chips, content;
    /**
     * importStatus and importProgress point at Home tab views only while Home is shown; selectTab
     * nulls them, and setImportStatus checks for null, so updates arriving while another tab is
     * open are dropped.
     */
    private TextView importStatus;
    private ProgressBar importProgress;
    private TextView play;
    private final List<TextView> tabs = new ArrayList<>();
    /**
     * Index of the shown tab; saved in onSaveInstanceState, restored in onCreate and rebuilt in
     * onResume.
     */
    private int currentTab;
    /**
     * True from the start of runImport until the worker posts its result; read and written on the
     * main thread only.
     */
    private boolean busy;
    private View logoGlow;
    /**
     * Two stacked layers that swap roles: backdropLayer indexes the layer that receives the next
     * image, and backdropIndex counts images shown, wrapped by modulo when picking one.
     */
    private final ImageView[] backdropLayers = new ImageView[2];
    private List<Bitmap> backdrops = new ArrayList<>();
    private int backdropLayer, backdropIndex;
    private ObjectAnimator glowPulse;
    /**
     * Delay between backdrop changes; the zoom runs 1500 ms longer than this, so an image is still
     * moving when the next cross-fade begins.
     */
    private static final long BACKDROP_MS = 7000;
    /**
     * Kept as one Runnable instance so removeCallbacks can find and cancel the post that
     * showNextBackdrop schedules.
     */
    private final Runnable nextBackdrop = this::showNextBackdrop;

    @Override protected void attachBaseContext(Context base) {
        // The base context is wrapped before the activity attaches, so every resource lookup in
        // this activity goes through the wrapped context.
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Crash logging and edition defaults are set up before any view is built and before
        // refreshArtAndState reads config below.
        CrashLog.install(this);
        Edition.applyDefaultsOnce(this);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(UiKit.BG_BOTTOM);

        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{UiKit.BG_TOP, UiKit.BG_BOTTOM}));
        // The list may be empty; showNextBackdrop then returns at once and both layers stay fully
        // transparent.
        backdrops = GameArt.backdrops(this, 8, 2);
        for (int i = 0; i < 2; i++) {
            ImageView layer = new ImageView(this);
            layer.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Both layers start invisible; showNextBackdrop fades in one at a time.
            layer.setAlpha(0f);
            root.addView(layer, match());
            backdropLayers[i] = layer;
        }
        // Overlays go above the backdrop layers and below the panes: first a horizontal tint, then
        // a radial vignette, so the vignette is drawn on top of the tint.
        View art = new View(this);
        art.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xB3050101, 0x66200505, 0xE6070202}));
        root.addView(art, match());
        View vignette = new View(this);
        GradientDrawable v = new GradientDrawable();
        v.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        v.setColors(new int[]{0x00000000, 0x00000000, 0xCC000000});
        v.setGradientRadius(UiKit.dp(this, 620));
        vignette.setBackground(v);
        root.addView(vignette, match());

        LinearLayout panes = new LinearLayout(this);
        panes.setOrientation(LinearLayout.HORIZONTAL);
        int pad = UiKit.dp(this, 20);
        panes.setPadding(pad, pad, pad, pad);
        root.addView(panes, match());

        // Zero width with weights 0.38 and 0.62 lets the weights split the width left over after
        // the fixed 20 dp spacer.
        panes.addView(buildLeftPane(), new LinearLayout.LayoutParams(
                0, FrameLayout.LayoutParams.MATCH_PARENT, 0.38f));
        panes.addView(new View(this), new LinearLayout.LayoutParams(UiKit.dp(this, 20), 1));
        panes.addView(buildRightPane(), new LinearLayout.LayoutParams(
                0, FrameLayout.LayoutParams.MATCH_PARENT, 0.62f));

        // refreshArtAndState needs chips, play and playHint from buildLeftPane, and selectTab
        // needs content from buildRightPane, so both calls must follow the pane builders.
        setContentView(root);
        refreshArtAndState();
        // On recreation the saved tab index is restored; a fresh start opens Home.
        selectTab(state != null ? state.getInt("tab", 0) : 0);
    }

    // Cross-fades the two backdrop layers, zooming the incoming one slowly.
    private void showNextBackdrop() {
        // With no images it returns without rescheduling, so the loop ends here.
        if (backdrops.isEmpty()) return;
        // XOR with 1 flips between 0 and 1: with backdropLayer 0, layer 1 is the visible one and
        // layer 0 receives the new image.
        ImageView showing = backdropLayers[backdropLayer ^ 1];
        ImageView next = backdropLayers[backdropLayer];
        // Modulo wraps the running count: with 3 images, backdropIndex 4 picks image 1.
        Bitmap bitmap = backdrops.get(backdropIndex % backdrops.size());
        next.setImageBitmap(bitmap);
        // The layer still carries the 1.09 scale from its previous turn, so it is reset to start
        // each zoom from full size.
        next.setScaleX(1f);
        next.setScaleY(1f);
        // Fades in to 0.62 rather than 1, keeping the backdrop dimmed under the overlays.
        next.animate().alpha(0.62f).setDuration(1400).start();
        next.animate().scaleX(1.09f).scaleY(1.09f)
                .setDuration(BACKDROP_MS + 1500)
                .setInterpolator(new android.view.animation.LinearInterpolator()).start();
        showing.animate().alpha(0f).setDuration(1400).start();
        // Flips the index so the layer just faded out receives the next image.
        backdropLayer ^= 1;
        backdropIndex++;
        // Reschedules itself, forming a loop that runs until stopAmbientAnimations removes the
        // pending callback.
        ui.postDelayed(nextBackdrop, BACKDROP_MS);
    }

    private void startAmbientAnimations() {
        // Clears any pending post first so calling start twice cannot leave two loops running side
        // by side.
        ui.removeCallbacks(nextBackdrop);
        showNextBackdrop();
        // The animator is made on the first start, once logoGlow exists, and reused after that;
        // stop only cancels it.
        if (glowPulse == null && logoGlow != null) {
            glowPulse = ObjectAnimator.ofFloat(logoGlow, View.ALPHA, 0.55f, 1f);
            glowPulse.setDuration(1800);
            // Reverse mode with infinite repeats pulses alpha 0.55 to 1 and back, each half
            // lasting 1800 ms.
            glowPulse.setRepeatMode(ObjectAnimator.REVERSE);
            glowPulse.setRepeatCount(ObjectAnimator.INFINITE);
        }
        if (glowPulse != null) glowPulse.start();
    }

    private void stopAmbientAnimations() {
        ui.removeCallbacks(nextBackdrop);
        if (glowPulse != null) glowPulse.cancel();
    }

    /**
     * Stops the backdrop timer and glow pulse while the screen is not in front; onResume starts
     * them again.
     */
    @Override protected void onPause() { super.onPause(); stopAmbientAnimations(); }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("tab", currentTab);
    }

    @Override protected void onResume() {
        // Chips and hints are refreshed because the game folder or connected gamepads may have
        // changed while away; the tab is not rebuilt during an import, leaving the Home progress
        // views in place.
        super.onResume();
        startAmbientAnimations();
        refreshArtAndState();
        if (!busy) selectTab(currentTab);
        String failed = LaunchReport.takeFailure(this);
        String nativeCrash = LaunchReport.takeNativeCrash(this);
        // Both reports are joined with a blank line between them when both exist: failure "A" and
        // crash "B" give "A\n\nB"; either alone is shown as it is.
        if (nativeCrash != null) failed = failed == null ? nativeCrash : failed + "\n\n" + nativeCrash;
        if (failed != null) showLaunchFailure(failed);
        // After a game session, and only while vulkan_clip_render_area is still true
        // (compatibility mode off), pipeline failures are counted on a separate thread so onResume
        // does not wait; a nonzero count is posted back to turn compatibility mode on and report
        // the number.
        if (LaunchReport.takeRanSession(this)
                && ConfigToml.getBool(this, "vulkan_clip_render_area", true)) {
            new Thread(() -> {
                int broken = LaunchReport.pipelineFailures(this);
                if (broken > 0) ui.post(() -> {
                    applyCompatibilityMode(true);
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.shader_fail_title)
                            .setMessage(getString(R.string.shader_fail_text, broken))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                });
            }, "mk9-shader-check").start();
        }
    }

    /**
     * Shows the report as selectable monospace text in a scroll view; Share sends the report with
     * a "MK9 Recomp" first line through the system chooser.
     */
    private void showLaunchFailure(String report) {
        TextView body = UiKit.body(this, report);
        body.setTextSize(12);
        body.setTypeface(android.graphics.Typeface.MONOSPACE);
        body.setTextIsSelectable(true);
        int pad = UiKit.dp(this, 20);
        body.setPadding(pad, UiKit.dp(this, 8), pad, 0);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        new AlertDialog.Builder(this)
                .setTitle(R.string.launch_failed_title)
                .setMessage(R.string.launch_failed_text)
                .setView(scroll)
                .setPositiveButton(R.string.launch_failed_share, (d, w) -> {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_TEXT, "MK9 Recomp\n" + report);
                    startActivity(Intent.createChooser(send, getString(R.string.launch_failed_share)));
                })
                .setNegativeButton(R.string.ok, null)
                .show();
    }

    /**
     * A new params object per call, since one LayoutParams instance belongs to a single view.
     */
    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Stacks logo, subtitle, chips, play button and hint from the bottom up; it also fills the
     * logoGlow, logo, title, chips, play and playHint fields that later methods use.
     */
    private View buildLeftPane() {
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        FrameLayout logoWrap = new FrameLayout(this);
        logoGlow = new View(this);
        GradientDrawable glow = new GradientDrawable();
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        glow.setColors(new int[]{0xAAFF7B1C, 0x55C1121F, 0x00000000});
        glow.setGradientRadius(UiKit.dp(this, 150));
        logoGlow.setBackground(glow);
        logoWrap.addView(logoGlow, match());

        logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);
        logoWrap.addView(logo, match());

        // The text title is a fallback, shown only when GameArt.logo returns null and hidden
        // otherwise.
        title = UiKit.heading(this, "Mortal Kombat", 40);
        title.setGravity(Gravity.CENTER);
        logoWrap.addView(title, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Bitmap official = GameArt.logo(this);
        if (official != null) { logo.setImageBitmap(official); title.setVisibility(View.GONE); }
        // Zero height with weight 1 gives the logo area all height left over, pushing the other
        // views to the bottom.
        left.addView(logoWrap, new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        ((LinearLayout.LayoutParams) left.getChildAt(0).getLayoutParams())
                .bottomMargin = UiKit.dp(this, 4);

        TextView subtitle = UiKit.body(this, getString(R.string.app_subtitle));
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setAllCaps(true);
        subtitle.setLetterSpacing(0.15f);
        subtitle.setTextColor(UiKit.GOLD);
        subtitle.setTypeface(UiKit.display(this));
        left.addView(subtitle);

        chips = new LinearLayout(this);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setGravity(Gravity.CENTER);
        chips.setPadding(0, UiKit.dp(this, 10), 0, UiKit.dp(this, 12));
        left.addView(chips);

        play = UiKit.primaryButton(this, getString(R.string.play));
        // Starts GameActivity; whether the button can be pressed is decided in refreshArtAndState.
        play.setOnClickListener(v -> startActivity(new Intent(this, GameActivity.class)));
        left.addView(play, new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        playHint = UiKit.body(this, "");
        playHint.setGravity(Gravity.CENTER);
        playHint.setTextSize(12);
        playHint.setPadding(0, UiKit.dp(this, 8), 0, 0);
        left.addView(playHint);
        return left;
    }

    /**
     * Rebuilds the chip row from scratch on every call, so repeated calls never stack chips; a 6
     * dp spacer separates neighbouring chips.
     */
    private void refreshArtAndState() {
        boolean imported = GameImporter.isImported(this);
        chips.removeAllViews();
        if (imported) {
            chips.addView(UiKit.chip(this, getString(R.string.chip_verified), UiKit.GOOD));
            chips.addView(UiKit.spacer(this, 1), new LinearLayout.LayoutParams(UiKit.dp(this, 6), 1));
            chips.addView(UiKit.chip(this, "Komplete Edition", UiKit.GOLD));
        } else {
            chips.addView(UiKit.chip(this, getString(R.string.chip_not_imported), UiKit.BAD));
        }
        if (Edition.isMali(this)) {
            chips.addView(UiKit.spacer(this, 1), new LinearLayout.LayoutParams(UiKit.dp(this, 6), 1));
            chips.addView(UiKit.chip(this, "Mali Edition", 0xFF7FB8FF));
        }
        // Play is enabled only when the game is imported and no import runs; otherwise it is
        // dimmed to 0.6 alpha.
        play.setEnabled(imported && !busy);
        play.setAlpha(imported && !busy ? 1f : 0.6f);
        // Without an import the hint asks for one; with an import it depends on whether any
        // physical gamepad is connected right now.
        playHint.setText(imported
                ? getString(physicalGamepads().isEmpty() ? R.string.hint_touch : R.string.hint_gamepad)
                : getString(R.string.hint_import));
    }

    /**
     * Tab labels sit in a horizontal scroller and content in a vertical scroller taking all
     * remaining height; tabs are added in index order, which selectTab relies on.
     */
    private View buildRightPane() {
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);

        HorizontalScrollView tabScroll = new HorizontalScrollView(this);
        tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        String[] names = {getString(R.string.tab_home), getString(R.string.tab_controls),
                getString(R.string.tab_video), getString(R.string.tab_advanced),
                getString(R.string.tab_about)};
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            TextView tab = UiKit.tab(this, names[i]);
            tab.setOnClickListener(v -> selectTab(index));
            tabs.add(tab);
            tabBar.addView(tab);
        }
        tabScroll.addView(tabBar);
        right.addView(tabScroll);

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, UiKit.dp(this, 14), 0, UiKit.dp(this, 14));
        scroll.addView(content);
        right.addView(scroll, new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return right;
    }

    private void selectTab(int index) {
        // The tab is highlighted and its content rebuilt, discarding every view of the previous
        // tab.
        currentTab = index;
        for (int i = 0; i < tabs.size(); i++) UiKit.setTabSelected(this, tabs.get(i), i == index);
        content.removeAllViews();
        // Cleared before building so they never point at removed views; only buildHomeTab sets
        // them again.
        importProgress = null;
        importStatus = null;
        switch (index) {
            case 0: buildHomeTab(); break;
            case 1: buildControlsTab(); break;
            case 2: buildVideoTab(); break;
            case TAB_ADVANCED: buildAdvancedTab(); break;
            default: buildAboutTab(); break;
        }
    }

    /**
     * Cards are appended to content in call order, so the order of addCard calls is the on-screen
     * order.
     */
    private LinearLayout addCard(int titleRes) {
        LinearLayout card = UiKit.cardLayout(this);
        TextView head = UiKit.heading(this, getString(titleRes), 20);
        head.setPadding(0, 0, 0, UiKit.dp(this, 6));
        card.addView(head);
        content.addView(card);
        return card;
    }

    private TextView body(int res) { return UiKit.body(this, getString(res)); }
    private TextView button(int res) { return UiKit.secondaryButton(this, getString(res)); }

    private void buildHomeTab() {
        boolean imported = GameImporter.isImported(this);
        LinearLayout copyCard = addCard(R.string.card_copy);
        copyCard.addView(body(imported ? R.string.copy_ready : R.string.copy_missing));

        importProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        importProgress.setProgressTintList(ColorStateList.valueOf(UiKit.ACCENT));
        // When a tab rebuild happens during an import, the bar stays visible so later progress
        // posts still show.
        importProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        copyCard.addView(importProgress);
        importStatus = UiKit.body(this, "");
        importStatus.setTextColor(UiKit.TEXT);
        copyCard.addView(importStatus);

        // Disabled while busy; dialog item 0 opens the ISO file picker and item 1 the folder
        // picker.
        TextView importButton = button(imported ? R.string.btn_reimport : R.string.btn_import);
        importButton.setEnabled(!busy);
        importButton.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(R.string.import_choose)
                .setItems(new CharSequence[]{getString(R.string.import_from_iso),
                        getString(R.string.import_from_folder)},
                        (d, which) -> pick(which == 0 ? REQ_ISO : REQ_PACKAGE))
                .show());
        copyCard.addView(importButton);

        // The DLC card appears only once a game has been imported.
        if (imported) {
            LinearLayout dlcCard = addCard(R.string.card_dlc);
            List<DlcManager.Dlc> dlcs = DlcManager.list(this);
            dlcCard.addView(body(dlcs.isEmpty() ? R.string.dlc_empty : R.string.dlc_installed_header));
            for (DlcManager.Dlc dlc : dlcs) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, UiKit.dp(this, 6), 0, 0);
                row.addView(UiKit.label(this, dlc.name),
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                // Each DLC row shows a pending chip or a done chip based on its pending flag.
                row.addView(dlc.pending
                        ? UiKit.chip(this, getString(R.string.dlc_pending), UiKit.GOLD)
                        : UiKit.chip(this, getString(R.string.dlc_done), UiKit.GOOD));
                dlcCard.addView(row);
            }
            TextView dlcButton = button(R.string.btn_install_dlc);
            // Allows several files at once; the result comes back under REQ_DLC and installDlcs
            // accepts either a ClipData list or a single Uri.
            dlcButton.setOnClickListener(v -> {
                Intent pickDlc = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pickDlc.addCategory(Intent.CATEGORY_OPENABLE);
                pickDlc.setType("*/*");
                pickDlc.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(pickDlc, REQ_DLC);
            });
            dlcCard.addView(dlcButton);
        }

        addCard(R.string.card_tips).addView(body(R.string.tips_text));
    }

    private void buildControlsTab() {
        LinearLayout gamepads = addCard(R.string.card_gamepads);
        List<String> physical = physicalGamepads();
        if (physical.isEmpty()) gamepads.addView(body(R.string.gamepads_none));
        else {
            StringBuilder names = new StringBuilder();
            // The first name gets no newline and every later one is prefixed by one; gamepad index
            // 0 is labelled player 1.
            for (int i = 0; i < physical.size(); i++)
                names.append(i == 0 ? "" : "\n").append(getString(R.string.player_n, i + 1, physical.get(i)));
            gamepads.addView(UiKit.body(this, names.toString()));
        }

        LinearLayout localCard = addCard(R.string.card_coop);
        localCard.addView(body(R.string.coop_text));
        // Clamped to 1 to 4: a stored 0 shows as 1 and a stored 7 as 4; segment index is players
        // minus 1, and the callback writes index plus 1.
        int currentPlayers = Math.max(1, Math.min(4,
                ConfigToml.getInt(this, "local_players", 1)));
        String[] digits = {"1", "2", "3", "4"};
        localCard.addView(UiKit.segmented(this, digits, currentPlayers - 1,
                i -> setConfig("local_players", String.valueOf(i + 1))),
                topMargin(8));
        localCard.addView(body(R.string.coop_order), topMargin(6));

        // Loaded once per tab build and shared by every control below; each change updates the
        // object and saves it whole.
        ControlsConfig cfg = ControlsConfig.load(this);
        LinearLayout touch = addCard(R.string.card_touch);
        touch.addView(UiKit.label(this, getString(R.string.touch_when)));
        touch.addView(UiKit.segmented(this, new String[]{
                getString(R.string.mode_auto), getString(R.string.mode_always),
                getString(R.string.mode_never)}, cfg.mode, mode -> {
            cfg.mode = mode; cfg.save(this);
        }), topMargin(6));
        touch.addView(body(R.string.touch_auto_hint), topMargin(4));

        touch.addView(UiKit.label(this, getString(R.string.opacity)), topMargin(14));
        // Opacity is shown in percent from 20 to 100: a stored 0.75 shows as 75, and dragging to
        // 40 saves 0.4.
        touch.addView(slider(20, 100, Math.round(cfg.opacity * 100), pct -> {
            cfg.opacity = pct / 100f; cfg.save(this);
        }));
        touch.addView(UiKit.label(this, getString(R.string.size)), topMargin(8));
        // Size uses the same percent scheme over 60 to 160, so 1.0 shows as 100.
        touch.addView(slider(60, 160, Math.round(cfg.scale * 100), pct -> {
            cfg.scale = pct / 100f; cfg.save(this);
        }));

        Switch haptics = UiKit.switchRow(this, getString(R.string.haptics), cfg.haptics);
        haptics.setOnCheckedChangeListener((b, on) -> { cfg.haptics = on; cfg.save(this); });
        touch.addView(haptics, topMargin(6));

        TextView editLayout = button(R.string.edit_layout);
        editLayout.setOnClickListener(v -> startActivity(new Intent(this, LayoutEditorActivity.class)));
        touch.addView(editLayout);
    }

    private void buildVideoTab() {
        LinearLayout image = addCard(R.string.card_image);
        image.addView(UiKit.label(this, getString(R.string.aspect)));
        // Letterbox true gives 1, and aspect ^ 1 turns it into segment 0 (Original); picking
        // segment 0 writes true and segment 1 writes false.
        int aspect = ConfigToml.getBool(this, "present_letterbox", true) ? 1 : 0;
        image.addView(UiKit.segmented(this, new String[]{
                getString(R.string.aspect_original), getString(R.string.aspect_fill)}, aspect ^ 1,
                i -> setConfig("present_letterbox", i == 0 ? "true" : "false")), topMargin(6));

        image.addView(UiKit.label(this, getString(R.string.internal_res)), topMargin(14));
        // Clamped to 1 to 3; segment i stands for scale i plus 1, so picking "2x" writes 2.
        int resScale = Math.max(1, Math.min(3, ConfigToml.getInt(this, "resolution_scale", 1)));
        image.addView(UiKit.segmented(this, new String[]{"1x (720p)", "2x (1440p)", "3x"}, resScale - 1,
                i -> setConfig("resolution_scale", String.valueOf(i + 1))), topMargin(6));
        image.addView(body(R.string.res_hint), topMargin(4));

        TextView moreVideo = button(R.string.more_options);
        moreVideo.setOnClickListener(v -> startActivity(new Intent(this, AllSettingsActivity.class)));
        image.addView(moreVideo);

        LinearLayout audio = addCard(R.string.card_audio);
        Switch mute = UiKit.switchRow(this, getString(R.string.mute),
                ConfigToml.getBool(this, "audio_mute", false));
        mute.setOnCheckedChangeListener((b, on) -> setConfig("audio_mute", on ? "true" : "false"));
        audio.addView(mute);

        // Called here so the driver card lands between the audio and performance cards, since
        // addCard appends in order.
        buildDriverCard();

        // Loaded once and shared by the performance and power controls; each change mutates it and
        // saves it.
        PowerSettings tuning = PowerSettings.load(this);

        LinearLayout perf = addCard(R.string.card_performance);
        perf.addView(UiKit.label(this, getString(R.string.gfx_profile)));
        perf.addView(UiKit.segmented(this, new String[]{getString(R.string.gfx_max),
                getString(R.string.gfx_balanced), getString(R.string.gfx_performance),
                getString(R.string.gfx_max_performance)}, currentGraphicsProfile(),
                this::applyGraphicsProfile), topMargin(6));
        perf.addView(body(R.string.gfx_profile_hint), topMargin(4));
        perf.addView(UiKit.label(this, getString(R.string.cpu_boost)), topMargin(14));
        perf.addView(UiKit.segmented(this, new String[]{getString(R.string.boost_battery),
                getString(R.string.boost_steady), getString(R.string.boost_max)}, tuning.boost, b -> {
            tuning.boost = b; tuning.save(this);
        }), topMargin(6));
        perf.addView(body(R.string.cpu_boost_hint), topMargin(4));
        perf.addView(UiKit.label(this, getString(R.string.overlay_label)), topMargin(14));
        perf.addView(UiKit.segmented(this, new String[]{getString(R.string.overlay_off),
                getString(R.string.overlay_fps), getString(R.string.overlay_detailed)}, tuning.overlay, o -> {
            tuning.overlay = o; tuning.save(this);
        }), topMargin(6));
        Switch sync = UiKit.switchRow(this, getString(R.string.sync_display), tuning.syncDisplay);
        sync.setOnCheckedChangeListener((b, on) -> { tuning.syncDisplay = on; tuning.save(this); });
        perf.addView(sync, topMargin(8));
        perf.addView(body(R.string.sync_display_hint));
        Switch output720 = UiKit.switchRow(this, getString(R.string.output_720), tuning.output720);
        output720.setOnCheckedChangeListener((b, on) -> { tuning.output720 = on; tuning.save(this); });
        perf.addView(output720, topMargin(8));
        perf.addView(body(R.string.output_720_hint));

        LinearLayout power = addCard(R.string.card_power);
        Switch cap = UiKit.switchRow(this, getString(R.string.cap60), tuning.cap60Hz);
        cap.setOnCheckedChangeListener((b, on) -> { tuning.cap60Hz = on; tuning.save(this); });
        power.addView(cap);
        Switch sustained = UiKit.switchRow(this, getString(R.string.sustained), tuning.sustained);
        sustained.setOnCheckedChangeListener((b, on) -> { tuning.sustained = on; tuning.save(this); });
        power.addView(sustained);
        Switch diag = UiKit.switchRow(this, getString(R.string.cpu_diag), tuning.cpuDiagnostics);
        diag.setOnCheckedChangeListener((b, on) -> { tuning.cpuDiagnostics = on; tuning.save(this); });
        power.addView(diag);
    }

    /**
     * Reads back the profile applyGraphicsProfile wrote: a shading rate of 4 or more gives 3, 2 or
     * 3 gives 2, otherwise an anisotropic override of 5 gives 0 and anything else gives 1. Shading
     * rate is checked first, so with default keys (rate 1, override -1) the result is 1.
     */
    private int currentGraphicsProfile() {
        int scene = ConfigToml.getInt(this, "gpu_scene_shading_rate", 1);
        if (scene >= 4) return 3;
        if (scene >= 2) return 2;
        if (ConfigToml.getInt(this, "anisotropic_override", -1) == 5) return 0;
        return 1;
    }

    /**
     * Every level writes or removes the same three keys, so switching levels leaves nothing behind
     * from the previous one; the MSAA key is removed for all levels, and any value outside 0, 2
     * and 3 falls into the default branch.
     */
    private void applyGraphicsProfile(int level) {
        removeConfig("gpu_force_msaa_off");
        switch (level) {
            case 0:
                setConfig("anisotropic_override", "5");
                setConfig("gpu_pixel_shader_contraction", "false");
                removeConfig("gpu_scene_shading_rate");
                break;
            case 2:
                setConfig("anisotropic_override", "0");
                removeConfig("gpu_pixel_shader_contraction");
                setConfig("gpu_scene_shading_rate", "2");
                break;
            case 3:
                setConfig("anisotropic_override", "0");
                removeConfig("gpu_pixel_shader_contraction");
                setConfig("gpu_scene_shading_rate", "4");
                break;
            default:
                setConfig("anisotropic_override", "-1");
                removeConfig("gpu_pixel_shader_contraction");
                removeConfig("gpu_scene_shading_rate");
                break;
        }
    }

    /**
     * Keys that compatibility mode forces to false and removes again when it is turned off; the
     * first one is also what the compatibility switch and the post-session check in onResume read
     * to tell whether the mode is on.
     */
    private static final String[] COMPAT_KEYS = {
            "vulkan_clip_render_area",
            "vulkan_hoist_shared_memory_uploads",
            "gpu_pixel_shader_contraction",
            "vulkan_pipeline_binary_cache",
            "vulkan_dynamic_rendering",
            "vulkan_compute_presentation",
            "gpu_direct_resolve_to_texture",
            "gpu_direct_resolve_texture_only",
            "gpu_spirv_implicit_lod_bias",
            "gpu_spirv_specialize_texture_state",
            "vulkan_shared_memory_device_address",
            "gpu_spirv_ieee_multiply",
            "gpu_spirv_specialize_output_state",
    };

    /**
     * Turning on writes false to every listed key and drops the shading rate; turning off first
     * removes the keys, then writes the direct-resolve key, the edition fast-path defaults and, on
     * Mali, dynamic rendering off, in that order so the removals cannot undo those writes.
     */
    private void applyCompatibilityMode(boolean on) {
        for (String key : COMPAT_KEYS) {
            if (on) setConfig(key, "false");
            else removeConfig(key);
        }
        if (on) {
            removeConfig("gpu_scene_shading_rate");
        } else {
            setConfig("gpu_direct_resolve_to_texture", "true");
            Edition.applyFastPathDefaults(this);
            if (Edition.isMali(this)) {
                setConfig("vulkan_dynamic_rendering", "false");
            }
        }
        // Posted to run after the current callback returns, rather than tearing down the switch
        // from inside its own listener.
        ui.post(() -> selectTab(currentTab));
    }

    /**
     * A failed removal is logged and otherwise ignored, with no dialog, unlike setConfig which
     * also shows the error.
     */
    private void removeConfig(String key) {
        try { ConfigToml.remove(this, key); }
        catch (Exception e) { CrashLog.write(this, "config-remove", e); }
    }

    /**
     * On non-Adreno GPUs the card shows only the renderer and a note. Otherwise names[0] is the
     * system driver and installed driver i sits at i plus 1; selected stays 0 when no installed id
     * matches the active one. Example: drivers A and B with B active give selected 2.
     */
    private void buildDriverCard() {
        LinearLayout card = addCard(R.string.card_driver);
        card.addView(UiKit.body(this, getString(R.string.gpu_label, GpuInfo.renderer(this))));
        if (!GpuInfo.isAdreno(this)) {
            card.addView(body(R.string.driver_non_adreno), topMargin(6));
            return;
        }
        card.addView(body(R.string.driver_intro), topMargin(6));

        List<DriverManager.Driver> drivers = DriverManager.installed(this);
        String active = DriverManager.selectedId(this);
        String[] names = new String[drivers.size() + 1];
        names[0] = getString(R.string.driver_system);
        int selected = 0;
        for (int i = 0; i < drivers.size(); i++) {
            names[i + 1] = drivers.get(i).name + " " + drivers.get(i).version;
            if (drivers.get(i).id.equals(active)) selected = i + 1;
        }

        for (int i = 0; i < names.length; i++) {
            boolean isSel = i == selected;
            final int position = i;
            TextView row = UiKit.secondaryButton(this,
                    (isSel ? "\u25cf  " : "\u25cb  ") + names[i]);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.setTextColor(isSel ? UiKit.GOLD : UiKit.TEXT);
            // Row 0 passes null to fall back to the system driver, the others pass their id;
            // rebuilding tab 2 moves the marker.
            row.setOnClickListener(v -> {
                DriverManager.select(this, position == 0 ? null
                        : drivers.get(position - 1).id);
                selectTab(2);
            });
            row.setOnLongClickListener(v -> {
                // The system row is not consumed on long press, so it cannot be removed; other
                // rows ask before removing and then rebuild the tab.
                if (position == 0) return false;
                DriverManager.Driver entry = drivers.get(position - 1);
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.driver_remove_title, entry.name))
                        .setMessage(entry.description)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.remove, (d, w) -> {
                            DriverManager.remove(this, entry);
                            selectTab(2);
                        })
                        .show();
                return true;
            });
            card.addView(row);
        }

        TextView install = button(R.string.driver_install);
        install.setOnClickListener(v -> pick(REQ_DRIVER));
        card.addView(install);
        card.addView(body(R.string.driver_hint), topMargin(6));
    }

    /**
     * Any Throwable from the write is logged and shown in an error dialog; the value is always
     * passed as a string.
     */
    private void setConfig(String key, String value) {
        try { ConfigToml.set(this, key, value); }
        catch (Throwable t) { CrashLog.write(this, "config-set", t); showError(t); }
    }

    private void buildAdvancedTab() {
        LinearLayout hub = addCard(R.string.card_all_settings);
        hub.addView(body(R.string.all_settings_text));
        TextView openAll = button(R.string.open_all_settings);
        openAll.setOnClickListener(v -> startActivity(new Intent(this, AllSettingsActivity.class)));
        hub.addView(openAll);

        LinearLayout settings = addCard(R.string.card_config_file);
        settings.addView(body(R.string.config_file_text));
        TextView editor = button(R.string.text_editor);
        editor.setOnClickListener(v -> startActivity(new Intent(this, SettingsEditorActivity.class)));
        settings.addView(editor);
        TextView importSettings = button(R.string.import_settings);
        importSettings.setOnClickListener(v -> pick(REQ_SETTINGS));
        settings.addView(importSettings);

        LinearLayout compat = addCard(R.string.card_compat);
        Switch safe = UiKit.switchRow(this, getString(R.string.compat_mode),
                !ConfigToml.getBool(this, "vulkan_clip_render_area", true));
        safe.setOnCheckedChangeListener((b, on) -> applyCompatibilityMode(on));
        compat.addView(safe);
        compat.addView(body(R.string.compat_mode_text));
        compat.addView(body(R.string.compat_text), topMargin(10));
        Switch preferredDynamic = UiKit.switchRow(this, getString(R.string.compat_dynamic_rendering),
                ConfigToml.getBool(this, "vulkan_dynamic_rendering", true));
        preferredDynamic.setOnCheckedChangeListener((b, on) ->
                setConfig("vulkan_dynamic_rendering", on ? "true" : "false"));
        compat.addView(preferredDynamic, topMargin(6));
        Switch asyncShader = UiKit.switchRow(this, getString(R.string.compat_async_shaders),
                ConfigToml.getBool(this, "async_shader_compilation", true));
        asyncShader.setOnCheckedChangeListener((b, on) ->
                setConfig("async_shader_compilation", on ? "true" : "false"));
        compat.addView(asyncShader);

        LinearLayout saves = addCard(R.string.card_saves);
        saves.addView(body(R.string.saves_text));
        TextView backupBtn = button(R.string.saves_backup);
        // Asks the system for a new zip document; the suggested name uses a year-month-day stamp
        // formatted with Locale.ROOT so its digits do not follow the chosen language.
        backupBtn.setOnClickListener(v -> {
            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            create.addCategory(Intent.CATEGORY_OPENABLE);
            create.setType("application/zip");
            String name = "mk9_saves_" + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                    .format(new Date()) + ".zip";
            create.putExtra(Intent.EXTRA_TITLE, name);
            startActivityForResult(create, REQ_BACKUP);
        });
        saves.addView(backupBtn);
        TextView restoreBtn = button(R.string.saves_restore);
        restoreBtn.setOnClickListener(v -> pick(REQ_RESTORE));
        saves.addView(restoreBtn);

        LinearLayout data = addCard(R.string.card_logs);
        data.addView(UiKit.body(this, getString(R.string.logs_text_pkg, getPackageName())));
        data.addView(body(R.string.perf_report_text), topMargin(8));
        TextView report = button(R.string.perf_report_share);
        report.setOnClickListener(v -> {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, PerfReport.build(this));
            startActivity(Intent.createChooser(send, getString(R.string.perf_report_share)));
        });
        data.addView(report);

        LinearLayout dataCard = addCard(R.string.card_data);
        TextView remove = button(R.string.remove_game);
        // Like Import, Remove is off while an import runs, since the import replaces the game folder.
        remove.setEnabled(!busy);
        remove.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(R.string.remove_game_title)
                .setMessage(R.string.remove_game_msg)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.remove, (d, w) -> {
                    // Deletion runs on the main thread; afterwards the chips and play state are
                    // refreshed and Advanced is rebuilt in place.
                    GameImporter.deleteRecursive(GameImporter.gameDir(this));
                    refreshArtAndState();
                    selectTab(TAB_ADVANCED);
                })
                .show());
        dataCard.addView(remove);
    }

    private void buildAboutTab() {
        LinearLayout language = addCard(R.string.card_language);
        String current = L10n.get(this);
        // An empty code stands for the system language; selected stays 0 when the stored code
        // matches none of the four.
        String[] codes = {"", "en", "pt", "es"};
        int selected = 0;
        for (int i = 0; i < codes.length; i++) if (codes[i].equals(current)) selected = i;
        language.addView(UiKit.segmented(this, new String[]{
                getString(R.string.lang_system), getString(R.string.lang_en),
                getString(R.string.lang_pt), getString(R.string.lang_es)}, selected, i -> {
            // Acts only when the choice differs from the stored code; currentTab is set to About
            // first so that onSaveInstanceState stores About if the activity is recreated.
            if (!codes[i].equals(L10n.get(this))) {
                currentTab = TAB_ABOUT;
                L10n.set(this, codes[i]);
            }
        }));
        LinearLayout about = addCard(R.string.card_about_port);
        about.addView(body(R.string.about_text));
        addCard(R.string.card_credits).addView(body(R.string.credits_text));
        // Falls back to "?" when the package lookup throws.
        String version = "?";
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Throwable ignored) {}
        about.addView(UiKit.body(this, getString(R.string.app_version, version)), topMargin(8));
    }

    /**
     * A new full-width, wrap-height params object per call, with the top margin converted from dp
     * to pixels.
     */
    private LinearLayout.LayoutParams topMargin(int dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = UiKit.dp(this, dp);
        return params;
    }

    /**
     * Only user moves are forwarded to the setter, so setting progress from code saves nothing.
     */
    private SeekBar slider(int min, int max, int value, IntSetter setter) {
        SeekBar bar = UiKit.slider(this, min, max, value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int p, boolean user) {
                if (user) setter.set(p);
            }
            @Override public void onStartTrackingTouch(SeekBar b) {}
            @Override public void onStopTrackingTouch(SeekBar b) {}
        });
        return bar;
    }

    /**
     * Lists names of non-virtual input devices that report gamepad or joystick sources, in device
     * id order. The masked equality needs every bit of the source constant, so a device sharing
     * only the button class bit with SOURCE_GAMEPAD, such as a keyboard, is not counted.
     */
    private static List<String> physicalGamepads() {
        List<String> result = new ArrayList<>();
        for (int id : android.view.InputDevice.getDeviceIds()) {
            android.view.InputDevice dev = android.view.InputDevice.getDevice(id);
            if (dev == null || dev.isVirtual()) continue;
            int src = dev.getSources();
            boolean gamepad = (src & android.view.InputDevice.SOURCE_GAMEPAD)
                    == android.view.InputDevice.SOURCE_GAMEPAD;
            boolean joystick = (src & android.view.InputDevice.SOURCE_JOYSTICK)
                    == android.view.InputDevice.SOURCE_JOYSTICK;
            if (gamepad || joystick) result.add(dev.getName());
        }
        return result;
    }

    /**
     * The folder import uses the document tree picker; every other request opens one file of any
     * type.
     */
    private void pick(int request) {
        if (request == REQ_PACKAGE) {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), request);
            return;
        }
        Intent get = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        get.addCategory(Intent.CATEGORY_OPENABLE);
        get.setType("*/*");
        startActivityForResult(get, request);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // DLC is checked first because a multi-file pick can return ClipData with a null getData,
        // which the general check below would reject.
        if (req == REQ_DLC && res == RESULT_OK && data != null) {
            installDlcs(data); return;
        }
        // Cancelled picks and results without a Uri are ignored.
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (req == REQ_PACKAGE || req == REQ_ISO) {
            selectTab(0);
            runImport(uri, req == REQ_ISO);
            return;
        }
        if (req == REQ_DRIVER) {
            // Installs on the main thread, then makes the new driver active and rebuilds the video
            // tab to show it selected.
            try {
                DriverManager.Driver added = DriverManager.install(this, uri);
                DriverManager.select(this, added.id);
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.driver_installed,
                                added.name + " " + added.version))
                        .setPositiveButton(R.string.ok, null).show();
                selectTab(2);
            } catch (Throwable t) { CrashLog.write(this, "driver-install", t); showError(t); }
            return;
        }
        if (req == REQ_BACKUP || req == REQ_RESTORE) {
            boolean backup = req == REQ_BACKUP;
            // The work is wrapped in a Runnable so a restore can wait for confirmation while a
            // backup runs at once; it runs on the worker, and dialogs are posted back to the main
            // thread.
            Runnable run = () -> worker.execute(() -> {
                try {
                    if (backup) SaveBackup.export(this, uri);
                    else SaveBackup.restore(this, uri);
                    ui.post(() -> new AlertDialog.Builder(this)
                            .setMessage(backup ? R.string.saves_backup_done
                                    : R.string.saves_restore_done)
                            .setPositiveButton(R.string.ok, null).show());
                } catch (Throwable t) {
                    CrashLog.write(this, backup ? "backup" : "restore", t);
                    ui.post(() -> showError(t));
                }
            });
            if (backup) run.run();
            else new AlertDialog.Builder(this)
                    .setTitle(R.string.saves_restore)
                    .setMessage(R.string.saves_restore_confirm)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.saves_restore, (d, w) -> run.run())
                    .show();
            return;
        }
        if (req == REQ_SETTINGS) {
            try {
                // Settings are imported on the main thread; the current tab is then rebuilt so its
                // controls show the new values.
                GameImporter.importSettings(this, uri);
                new AlertDialog.Builder(this)
                        .setMessage(R.string.settings_imported)
                        .setPositiveButton(R.string.ok, null).show();
                selectTab(currentTab);
            } catch (Throwable t) { CrashLog.write(this, "settings", t); showError(t); }
        }
    }

    /**
     * URIs come from ClipData when several files were picked, otherwise from the single data Uri.
     * Each file is queued on its own, so one failure does not stop the rest, and the message lists
     * successes then failures, with a blank line between only when both exist. Example: two files,
     * one failing, give the ready header with one name, a blank line, then the failed header with
     * one message; trim removes the final newline.
     */
    private void installDlcs(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++)
                uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) uris.add(data.getData());
        StringBuilder queued = new StringBuilder();
        StringBuilder failed = new StringBuilder();
        for (Uri uri : uris) try {
            queued.append("• " + DlcManager.queue(this, uri)).append('\n');
        } catch (Throwable t) {
            CrashLog.write(this, "dlc-queue", t);
            failed.append("• ").append(t.getMessage()).append('\n');
        }
        StringBuilder message = new StringBuilder();
        if (queued.length() > 0) message.append(getString(R.string.dlc_ready))
                .append('\n').append(queued);
        if (failed.length() > 0) message.append(message.length() > 0 ? "\n" : "")
                .append(getString(R.string.dlc_failed)).append('\n').append(failed);
        new AlertDialog.Builder(this).setTitle(R.string.card_dlc)
                .setMessage(message.toString().trim())
                .setPositiveButton(R.string.ok, null).show();
        // Rebuilding Home refreshes the DLC list with the newly queued entries.
        selectTab(0);
    }

    /**
     * Sets busy and refreshes before the worker starts, so play and import are disabled at once;
     * the first status shows 0 of 1 with the bar visible.
     */
    private void runImport(Uri uri, boolean iso) {
        busy = true;
        refreshArtAndState();
        selectTab(0);
        setImportStatus(getString(iso ? R.string.reading_iso : R.string.reading_package), 0, 1, true);
        worker.execute(() -> {
            try {
                // The callback is called on the worker thread, so each update is posted to the
                // main thread; updates made while another tab is open are dropped by
                // setImportStatus.
                GameImporter.Progress progress = (done, total, name) -> ui.post(() ->
                        setImportStatus(getString(R.string.extracting, done, total, name), done, total, true));
                GameImporter.Result result = iso
                        ? GameImporter.importIso(this, uri, progress)
                        : GameImporter.importFolder(this, uri, progress);
                // On success busy is cleared, Home is rebuilt, and the result message is shown
                // with the bar hidden.
                ui.post(() -> {
                    busy = false;
                    refreshArtAndState();
                    selectTab(0);
                    setImportStatus(result.message, 1, 1, false);
                });
            } catch (Throwable t) {
                CrashLog.write(this, "import", t);
                // On failure the same cleanup runs and an error dialog replaces the status
                // message.
                ui.post(() -> {
                    busy = false;
                    refreshArtAndState();
                    selectTab(0);
                    showError(t);
                });
            }
        });
    }

    private void setImportStatus(String message, int done, int total, boolean spin) {
        if (importStatus != null) importStatus.setText(message);
        if (importProgress != null) {
            importProgress.setVisibility(spin ? View.VISIBLE : View.GONE);
            // Max is held at 1 or more, so a total of 0 gives max 1 and progress 0 instead of an
            // empty range.
            importProgress.setMax(Math.max(total, 1));
            importProgress.setProgress(done);
        }
    }

    private void showError(Throwable t) {
        // Uses the message when there is one, otherwise the exception's toString.
        new AlertDialog.Builder(this).setTitle(R.string.error_title)
                .setMessage(t.getMessage() != null ? t.getMessage() : t.toString())
                .setPositiveButton(R.string.ok, null).show();
    }

    /**
     * shutdownNow stops queued tasks from starting and interrupts a running one before the
     * activity goes away.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }

    /**
     * Receives a slider value in percent.
     */
    private interface IntSetter { void set(int pct); }
}
