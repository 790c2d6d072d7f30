/*
 * Builds its layout in code, fills a text field from GameImporter.readConfig, and on Save checks
 * each line before passing the whole text, unchanged, to GameImporter.writeConfig. A read failure
 * is logged and leaves the field empty. A write failure is logged and shown in a dialog, and the
 * activity stays open.
 */
package com.elvodor.mk9;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

/** Raw editor for the config file: a monospace EditText loaded from and saved to the
    user file, with light per-line validation. */
public class SettingsEditorActivity extends Activity {
    /** "key = value" with a non-empty value; the key starts with a letter or underscore. */
    private static final Pattern KEY_VALUE = Pattern.compile("^\\s*[A-Za-z_][A-Za-z0-9_.]*\\s*=\\s*\\S.*$");
    /** "[section]" header line. */
    private static final Pattern SECTION = Pattern.compile("^\\s*\\[[^\\]]+\\]\\s*$");

    private EditText editor;

    @Override
    protected void attachBaseContext(Context base) {
        // The wrapped context replaces the base before onCreate, so the strings and resources used
        // below resolve through L10n.wrap.
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.rgb(24, 18, 14));

        TextView help = new TextView(this);
        help.setText(R.string.editor_help);
        help.setTextColor(Color.rgb(200, 190, 180));
        root.addView(help);

        editor = new EditText(this);
        editor.setTypeface(Typeface.MONOSPACE);
        editor.setTextColor(Color.WHITE);
        editor.setBackgroundColor(Color.rgb(36, 30, 26));
        editor.setGravity(Gravity.TOP | Gravity.START);
        editor.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Lines are not wrapped, so each config line stays on one visual row.
        editor.setHorizontallyScrolling(true);
        // A height of 0 with weight 1 gives the editor all the space left between the help text
        // and the buttons.
        LinearLayout.LayoutParams editorParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        editorParams.topMargin = pad / 2;
        root.addView(editor, editorParams);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(this);
        cancel.setText(R.string.cancel);
        cancel.setAllCaps(false);
        cancel.setOnClickListener(v -> finish());
        Button save = new Button(this);
        save.setText(R.string.save);
        save.setAllCaps(false);
        save.setOnClickListener(v -> save());
        buttons.addView(cancel);
        buttons.addView(save);
        root.addView(buttons);

        setContentView(root);
        // An empty field passes validation, so after a failed read, Save would hand an empty
        // string to writeConfig.
        try {
            editor.setText(GameImporter.readConfig(this));
        } catch (Exception e) {
            CrashLog.write(this, "settings-read", e);
            editor.setText("");
        }
    }

    private void save() {
        String text = editor.getText().toString();
        // The pattern splits on both \n and \r\n. A limit of -1 keeps trailing empty strings, so
        // line numbers match what the user sees.
        String[] lines = text.split("\r?\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();
            // A line counts as a comment if it starts with "#" after trimming, such as "  # note".
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            // Both patterns allow surrounding whitespace, so the untrimmed line is tested. For
            // example, "width = 1280" and "[video]" pass, while "width =" fails because the value
            // is empty and "1st = x" fails because the key starts with a digit.
            if (KEY_VALUE.matcher(line).matches() || SECTION.matcher(line).matches()) continue;
            // Only the first invalid line is reported, numbered from 1, and nothing is written.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.invalid_line_title, i + 1))
                    .setMessage(getString(R.string.invalid_line_msg, trimmed))
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }
        try {
            GameImporter.writeConfig(this, text);
            Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
            // The activity closes only after writeConfig returns without throwing.
            finish();
        } catch (Throwable e) {
            CrashLog.write(this, "settings-write", e);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.save_failed)
                    .setMessage(String.valueOf(e.getMessage()))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
}
