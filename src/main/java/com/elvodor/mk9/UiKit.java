/*
 * Builds the app's styled views in code: a fixed palette of ARGB colors plus static factories that
 * return ready-to-add text views, buttons, cards, tabs, switches, sliders and a segmented chooser.
 * Padding, margins, radii, strokes, shadows and elevation are converted from dp to pixels with
 * dp() against the given context's display density. Fonts come from one lazily created typeface
 * cached in a static field. Some builders rely on each other: heading() sets size and typeface
 * before goldText() reads the size, and tab() gets its look from setTabSelected(), which callers
 * call again to switch state. Builders that set layout params use LinearLayout.LayoutParams, so
 * they expect a LinearLayout parent.
 */
package com.elvodor.mk9;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/** Shared colors and widget builders used by the app's screens. */
final class UiKit {
    /**
     * Holds only static members; the private constructor blocks instantiation.
     */
    private UiKit() {}

    static final int BG_TOP = 0xFF1C0606;
    static final int BG_BOTTOM = 0xFF050101;

    static final int ACCENT = 0xFFC1121F;
    static final int ACCENT_BRIGHT = 0xFFE3262F;
    static final int ACCENT_DARK = 0xFF6E0A10;
    static final int GOLD = 0xFFE8B24A;
    static final int GOLD_LIGHT = 0xFFFFE3A0;
    static final int GOLD_DARK = 0xFF9A6A1F;
    static final int FIRE = 0xFFFF7B1C;
    static final int GOOD = 0xFF7BC96F;
    static final int BAD = 0xFFFF5A4E;

    static final int TEXT = 0xFFF3E9D6;
    static final int TEXT_DIM = 0xFFB9A88E;

    /**
     * Bottom stop of the card gradient in card(); its alpha is below full, so what lies behind the
     * card shows through.
     */
    static final int CARD = 0xDB0E0707;
    static final int CARD_STROKE = 0x66B8862F;

    /**
     * Cached by display(); created on first use and returned by every later call.
     */
    private static Typeface display;

    /**
     * Converts dp to whole pixels by scaling with the display density and rounding to nearest,
     * e.g. 4 dp at density 2.75 gives 11 px, and 1 dp at density 1.5 rounds 1.5 up to 2.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the bold condensed sans-serif face, or the default bold face if creation yields
     * null; the context is not consulted.
     */
    static Typeface display(Context context) {
        if (display == null) {
            display = Typeface.create("sans-serif-condensed", Typeface.BOLD);
            if (display == null) display = Typeface.DEFAULT_BOLD;
        }
        return display;
    }

    /** Display text gets a gold gradient fill, wider letterspacing and a
     *  dark drop shadow. */
    static void goldText(Context context, TextView view) {
        view.setAllCaps(true);
        view.setLetterSpacing(0.06f);
        // Read after the caller has set the size, so the gradient's height tracks the text: at 30
        // px text it runs from 0 to 33 px, and MIRROR tiling reflects it beyond that so lower
        // lines stay shaded.
        float textSize = view.getTextSize();
        view.getPaint().setShader(new LinearGradient(
                0, 0,
                0, textSize * 1.1f,
                new int[]{GOLD_LIGHT, GOLD, GOLD_DARK},
                new float[]{0f, 0.55f, 1f},
                Shader.TileMode.MIRROR));
        // Blur radius 4 dp, shifted 2 dp down, in nearly opaque black.
        view.setShadowLayer(dp(context, 4), 0, dp(context, 2), 0xE6000000);
    }

    /**
     * Solid rounded rectangle; the radius is already in pixels, so callers pass dp() results.
     */
    static GradientDrawable rounded(int fill, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Vertical gradient ending in CARD with 8 dp corners and a 1 dp CARD_STROKE outline; a new
     * drawable is made on each call, so cards never share drawable state.
     */
    static GradientDrawable card(Context context) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xE0180909, CARD});
        drawable.setCornerRadius(dp(context, 8));
        drawable.setStroke(dp(context, 1), CARD_STROKE);
        return drawable;
    }

    /**
     * Vertical card container that fills its parent's width, wraps its height and leaves a 12 dp
     * gap below, so stacked cards stay apart.
     */
    static LinearLayout cardLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackground(card(context));
        int pad = dp(context, 16);
        layout.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(context, 12);
        layout.setLayoutParams(params);
        return layout;
    }

    /**
     * Size and typeface are set before goldText() because that method sizes its gradient from the
     * current text size; GOLD is set as the text color, though the shader supplies the drawn fill.
     */
    static TextView heading(Context context, String text, float sp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTypeface(display(context));
        view.setTextColor(GOLD);
        goldText(context, view);
        return view;
    }

    /**
     * Paragraph text at 14 sp with lines spaced to 1.15 times their normal height.
     */
    static TextView body(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(14);
        view.setTextColor(TEXT_DIM);
        view.setLineSpacing(0f, 1.15f);
        return view;
    }

    static TextView label(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(15);
        view.setTextColor(TEXT);
        return view;
    }

    /** The main call-to-action button, with a muted look when disabled. */
    static TextView primaryButton(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(28);
        button.setTypeface(display(context));
        button.setAllCaps(true);
        button.setLetterSpacing(0.12f);
        button.setTextColor(0xFFFFFFFF);
        button.setGravity(Gravity.CENTER);
        button.setShadowLayer(dp(context, 3), 0, dp(context, 2), 0xCC000000);
        int pad = dp(context, 14);
        button.setPadding(dp(context, 24), pad, dp(context, 24), pad);

        GradientDrawable face = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ACCENT_BRIGHT, ACCENT, ACCENT_DARK});
        face.setCornerRadius(dp(context, 6));
        face.setStroke(dp(context, 2), GOLD);

        GradientDrawable disabled = rounded(0xFF3A1C1C, dp(context, 6));
        disabled.setStroke(dp(context, 1), 0x55B8862F);

        // A StateListDrawable uses the first state set that matches, so the not-enabled entry must
        // come before the empty set, which matches every state; in reverse order the disabled look
        // would never show.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        states.addState(new int[0], face);
        // With no mask layer, the ripple is masked by the shape of the state drawable it wraps.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x66FFB347), states, null));
        // A plain TextView does not take clicks or focus by default; these make it behave as a
        // button.
        button.setClickable(true);
        button.setFocusable(true);
        button.setElevation(dp(context, 8));
        return button;
    }

    /** A lighter button with a translucent fill and a thin border. */
    static TextView secondaryButton(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(15);
        button.setTextColor(TEXT);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(display(context));
        button.setAllCaps(true);
        button.setLetterSpacing(0.04f);
        int pad = dp(context, 12);
        button.setPadding(pad, pad, pad, pad);

        GradientDrawable face = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x33C1121F, 0x1A6E0A10});
        face.setCornerRadius(dp(context, 6));
        face.setStroke(dp(context, 1), 0x88B8862F);

        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x55C1121F), face, null));
        button.setClickable(true);
        button.setFocusable(true);
        // Full width with an 8 dp gap above, so a column of these buttons stays evenly spaced.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, 8);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Pill-shaped label tinted from one color: the color's alpha is dropped with & 0xFFFFFF and
     * replaced by fixed alphas, e.g. GOOD (0xFF7BC96F) gives fill 0x267BC96F and stroke
     * 0x887BC96F, while the text keeps the full color.
     */
    static TextView chip(Context context, String text, int color) {
        TextView chip = new TextView(context);
        chip.setText(text);
        chip.setTextSize(12);
        chip.setTextColor(color);
        chip.setTypeface(Typeface.DEFAULT_BOLD);
        int horizontal = dp(context, 10);
        int vertical = dp(context, 4);
        chip.setPadding(horizontal, vertical, horizontal, vertical);
        GradientDrawable drawable = rounded(0x26000000 | (color & 0xFFFFFF), dp(context, 20));
        drawable.setStroke(dp(context, 1), 0x88000000 | (color & 0xFFFFFF));
        chip.setBackground(drawable);
        return chip;
    }

    /**
     * Tabs start unselected, and callers mark the active one with setTabSelected(); the 6 dp right
     * margin spaces tabs in a horizontal row.
     */
    static TextView tab(Context context, String text) {
        TextView tab = new TextView(context);
        tab.setText(text);
        tab.setTextSize(16);
        tab.setTypeface(display(context));
        tab.setAllCaps(true);
        tab.setLetterSpacing(0.06f);
        tab.setGravity(Gravity.CENTER);
        int horizontal = dp(context, 16);
        int vertical = dp(context, 8);
        tab.setPadding(horizontal, vertical, horizontal, vertical);
        tab.setClickable(true);
        tab.setFocusable(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = dp(context, 6);
        tab.setLayoutParams(params);
        setTabSelected(context, tab, false);
        return tab;
    }

    /**
     * Replaces the text color and background together, building a new drawable on each call:
     * selected tabs get the accent gradient with a gold border, others a translucent fill with a
     * faint border.
     */
    static void setTabSelected(Context context, TextView tab, boolean selected) {
        tab.setTextColor(selected ? GOLD_LIGHT : TEXT_DIM);
        GradientDrawable drawable;
        if (selected) {
            drawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{ACCENT_BRIGHT, ACCENT_DARK});
            drawable.setCornerRadius(dp(context, 4));
            drawable.setStroke(dp(context, 1), GOLD);
        } else {
            drawable = rounded(0x99100707, dp(context, 4));
            drawable.setStroke(dp(context, 1), 0x44B8862F);
        }
        tab.setBackground(drawable);
    }

    static Switch switchRow(Context context, String text, boolean on) {
        Switch control = new Switch(context);
        control.setText(text);
        control.setTextSize(15);
        control.setTextColor(TEXT);
        control.setChecked(on);
        // ColorStateList takes the first state set that matches, so the checked entry comes before
        // the empty fallback; the same two state sets pair with the thumb and track colors by
        // index.
        int[][] states = {{android.R.attr.state_checked}, {}};
        control.setThumbTintList(new ColorStateList(states,
                new int[]{GOLD, 0xFF8C7F70}));
        control.setTrackTintList(new ColorStateList(states,
                new int[]{0xCCC1121F, 0x44FFFFFF}));
        control.setPadding(0, dp(context, 6), 0, dp(context, 6));
        return control;
    }

    /**
     * Range is set before progress because SeekBar clamps progress into the current range: with
     * the default max of 100, a value of 150 set first would stay at 100.
     */
    static SeekBar slider(Context context, int min, int max, int value) {
        SeekBar bar = new SeekBar(context);
        bar.setMin(min);
        bar.setMax(max);
        bar.setProgress(value);
        bar.setProgressTintList(ColorStateList.valueOf(ACCENT_BRIGHT));
        bar.setThumbTintList(ColorStateList.valueOf(GOLD));
        return bar;
    }

    /**
     * Receives the index of the segment the user tapped.
     */
    interface Choice { void onChoose(int index); }

    /** A row of mutually exclusive options; the chosen one is highlighted. */
    static LinearLayout segmented(Context context, String[] options, int selected, Choice choice) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable back = rounded(0x99100707, dp(context, 6));
        back.setStroke(dp(context, 1), 0x55B8862F);
        row.setBackground(back);
        int pad = dp(context, 4);
        row.setPadding(pad, pad, pad, pad);

        // The one-element arrays let the lambdas below share and update the selection and reach
        // the refresh routine, which captured plain locals cannot do.
        final TextView[] segments = new TextView[options.length];
        final int[] current = {selected};
        for (int i = 0; i < options.length; i++) {
            TextView segment = new TextView(context);
            segment.setText(options[i]);
            segment.setTextSize(14);
            segment.setGravity(Gravity.CENTER);
            int vertical = dp(context, 8);
            segment.setPadding(dp(context, 8), vertical, dp(context, 8), vertical);
            // Zero width with weight 1 gives every segment an equal share of the row's width.
            row.addView(segment, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            segments[i] = segment;
        }
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            for (int i = 0; i < segments.length; i++) {
                // Only the segment whose index equals current[0] is highlighted; a starting
                // selected outside 0 to length-1 leaves every segment plain until a tap.
                boolean on = i == current[0];
                segments[i].setTextColor(on ? 0xFFFFFFFF : TEXT_DIM);
                segments[i].setTypeface(on ? display(context) : Typeface.DEFAULT);
                if (on) {
                    GradientDrawable drawable = new GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{ACCENT_BRIGHT, ACCENT_DARK});
                    drawable.setCornerRadius(dp(context, 4));
                    drawable.setStroke(dp(context, 1), GOLD);
                    segments[i].setBackground(drawable);
                } else {
                    segments[i].setBackground(null);
                }
            }
        };
        for (int i = 0; i < segments.length; i++) {
            final int index = i;
            segments[i].setOnClickListener(view -> {
                // State is updated and repainted before the callback runs, so the listener sees
                // the new highlight; tapping the segment already chosen still calls onChoose.
                current[0] = index;
                refresh[0].run();
                choice.onChoose(index);
            });
        }
        // Paints the initial selection once; after this, only taps call refresh.
        refresh[0].run();
        return row;
    }

    /**
     * Fixed-height gap for a vertical LinearLayout: 1 px wide, height converted from dp.
     */
    static View spacer(Context context, int height) {
        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(1, dp(context, height)));
        return view;
    }
}
