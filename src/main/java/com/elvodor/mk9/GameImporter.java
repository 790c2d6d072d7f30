package com.elvodor.mk9;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The game's data: the imported disc files in gameDir, the engine's user folder with config.toml
 * in userDir, and the imports that fill gameDir from a disc image or a folder.
 */
final class GameImporter {
    private GameImporter() {}

    /** The largest settings file that importSettings takes. */
    private static final int MAX_CONFIG_BYTES = 1 << 20;

    interface Progress { void onProgress(int done, int total, String name); }

    static final class Result { String message; }

    static File gameDir(Context context) { return new File(base(context), "game"); }

    static File userDir(Context context) { return new File(base(context), "user"); }

    private static File base(Context context) {
        // The same folder as CrashLog's: external files, or internal files when that is missing.
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    static boolean isImported(Context context) {
        return new File(gameDir(context), "default.xex").isFile();
    }

    /** Deletes a file or a whole folder; a missing one is no error. */
    static void deleteRecursive(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) for (File child : children) deleteRecursive(child);
        file.delete();
    }

    static Result importIso(Context context, Uri uri, Progress progress) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    static Result importFolder(Context context, Uri tree, Progress progress) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    private static File configFile(Context context) {
        return new File(userDir(context), "config.toml");
    }

    /** The config file's text, "" when there is none. */
    static String readConfig(Context context) throws IOException {
        File file = configFile(context);
        if (!file.isFile()) return "";
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void writeConfig(Context context, String text) throws IOException {
        File dir = userDir(context);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        Files.write(configFile(context).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Replaces the config with a picked settings file. */
    static void importSettings(Context context, Uri uri) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException(context.getString(R.string.err_open_file));
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
                if (text.size() > MAX_CONFIG_BYTES)
                    throw new IOException(context.getString(R.string.err_config_too_big));
            }
        } catch (FileNotFoundException | SecurityException e) {
            throw new IOException(context.getString(R.string.err_open_file), e);
        }
        writeConfig(context, text.toString("UTF-8"));
    }
}
