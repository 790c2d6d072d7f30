package com.elvodor.mk9;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.format.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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

    /** Extracts a picked disc image into gameDir; the earlier game data stays if anything fails. */
    static Result importIso(Context context, Uri uri, Progress progress) throws IOException {
        File staging = staging(context);
        long bytes = 0;
        int count;
        try (ParcelFileDescriptor descriptor = openImage(context, uri);
             FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
             FileChannel channel = in.getChannel()) {
            XdvdfsImage image;
            try {
                image = new XdvdfsImage(channel);
            } catch (IOException e) {
                throw new IOException(context.getString(R.string.err_not_iso), e);
            }
            boolean core = false;
            for (XdvdfsImage.Entry entry : image.files) core |= entry.path.equals("default.xex");
            if (!core) throw new IOException(context.getString(R.string.err_core_missing));
            count = image.files.size();
            byte[] scratch = new byte[1 << 20];
            for (int i = 0; i < count; i++) {
                XdvdfsImage.Entry entry = image.files.get(i);
                progress.onProgress(i, count, entry.path);
                try (OutputStream out = new FileOutputStream(target(staging, entry.path))) {
                    image.extract(entry, out, scratch, null);
                }
                bytes += entry.size;
            }
        } catch (IOException | RuntimeException e) {
            deleteRecursive(staging);
            throw e;
        }
        return install(context, staging, count, bytes);
    }

    private static ParcelFileDescriptor openImage(Context context, Uri uri) throws IOException {
        ParcelFileDescriptor descriptor;
        try {
            descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        } catch (FileNotFoundException | SecurityException e) {
            throw new IOException(context.getString(R.string.err_open_file), e);
        }
        if (descriptor == null) throw new IOException(context.getString(R.string.err_open_file));
        return descriptor;
    }

    /**
     * Copies a picked document tree, the game's files as extracted from its disc, into gameDir;
     * the earlier game data stays if anything fails.
     */
    static Result importFolder(Context context, Uri tree, Progress progress) throws IOException {
        List<String[]> files = new ArrayList<>(); // {relative path, document id}
        String top = DocumentsContract.getTreeDocumentId(tree);
        listTree(context, tree, top, "", files);
        boolean core = false;
        for (String[] file : files) core |= file[0].equals("default.xex");
        if (!core) throw new IOException(context.getString(R.string.err_not_game_pkg));
        File staging = staging(context);
        long bytes = 0;
        try {
            byte[] buffer = new byte[1 << 20];
            for (int i = 0; i < files.size(); i++) {
                progress.onProgress(i, files.size(), files.get(i)[0]);
                Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, files.get(i)[1]);
                try (InputStream in = openDocument(context, document);
                     OutputStream out = new FileOutputStream(target(staging, files.get(i)[0]))) {
                    for (int n; (n = in.read(buffer)) > 0; bytes += n) out.write(buffer, 0, n);
                }
            }
        } catch (IOException | RuntimeException e) {
            deleteRecursive(staging);
            throw e;
        }
        return install(context, staging, files.size(), bytes);
    }

    /** Adds the files under one folder of the tree, depth first, with their paths below the top. */
    private static void listTree(Context context, Uri tree, String folderId, String prefix,
            List<String[]> files) throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, folderId);
        String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE};
        try (Cursor cursor = context.getContentResolver().query(children, columns, null, null)) {
            if (cursor == null) throw new IOException(context.getString(R.string.err_open_file));
            while (cursor.moveToNext()) {
                String path = prefix + cursor.getString(1);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) {
                    listTree(context, tree, cursor.getString(0), path + "/", files);
                } else {
                    files.add(new String[]{path, cursor.getString(0)});
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            throw new IOException(context.getString(R.string.err_open_file), e);
        }
    }

    private static InputStream openDocument(Context context, Uri document) throws IOException {
        InputStream in;
        try {
            in = context.getContentResolver().openInputStream(document);
        } catch (FileNotFoundException | SecurityException e) {
            throw new IOException(context.getString(R.string.err_open_file), e);
        }
        if (in == null) throw new IOException(context.getString(R.string.err_open_file));
        return in;
    }

    /** A fresh staging folder beside gameDir, so the move into place is a rename. */
    private static File staging(Context context) throws IOException {
        File staging = new File(base(context), "game.importing");
        deleteRecursive(staging);
        if (!staging.mkdirs()) throw new IOException("Cannot create " + staging);
        return staging;
    }

    /** The staging file for a path from the image or tree, with its folders made. */
    private static File target(File staging, String path) throws IOException {
        File file = new File(staging, path);
        // Names come from the picked data: one with ".." must not write outside staging.
        if (!file.getCanonicalPath().startsWith(staging.getCanonicalPath() + File.separator))
            throw new IOException("Invalid file name: " + path);
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
        return file;
    }

    /** Replaces gameDir with the complete staging folder. */
    private static Result install(Context context, File staging, int count, long bytes)
            throws IOException {
        File game = gameDir(context);
        deleteRecursive(game);
        if (!staging.renameTo(game)) {
            deleteRecursive(staging);
            throw new IOException("Cannot move " + staging + " to " + game);
        }
        Result result = new Result();
        result.message = context.getString(R.string.import_result, count,
                Formatter.formatFileSize(context, bytes));
        return result;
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
