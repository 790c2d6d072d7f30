package com.elvodor.mk9;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Full-screen editor of the touch layout: drag the controls, then Done saves them. Leaving any
    other way keeps the stored layout. */
public class LayoutEditorActivity extends Activity {
    private ControlsConfig config;
    private TouchControlsView controls;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped so strings resolve in the app's chosen language.
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(UiKit.BG_BOTTOM);
        config = ControlsConfig.load(this);
        controls = new TouchControlsView(this, config, true);
        root.addView(controls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The hint and buttons sit in the middle, clear of the default places of the controls.
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView hint = UiKit.body(this, getString(R.string.edit_hint));
        hint.setGravity(Gravity.CENTER);
        panel.addView(hint);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        TextView restore = UiKit.secondaryButton(this, getString(R.string.restore_default));
        restore.setOnClickListener(v -> {
            config.restoreDefaultLayout();
            controls.invalidate();
        });
        TextView done = UiKit.secondaryButton(this, getString(R.string.done));
        done.setOnClickListener(v -> {
            config.save(this);
            finish();
        });
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gap.setMarginEnd(UiKit.dp(this, 12));
        buttons.addView(restore, gap);
        buttons.addView(done, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(buttons);

        root.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        setContentView(root);
    }
}
