/*
 * Zips the folder returned by GameImporter.userDir into a content Uri and unpacks such a zip back
 * into that folder. add walks the tree recursively, naming entries relative to the folder. restore
 * resolves each entry against the folder, creates missing directories, writes files and counts
 * them, then fails if it wrote none.
 */
package com.elvodor.mk9;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Saves backup/restore: one zip of the user data folder, without its top-level
cache folder. Restore overwrites existing files. */
final class SaveBackup {
    /**
     * Compared only at the top level, so a nested folder with this name, such as saves/cache, is
     * still exported.
     */
    private static final String CACHE = "cache";

    private SaveBackup() {
    }

    static void export(Context context, Uri target) throws IOException {
        File userDir = GameImporter.userDir(context);
        // openOutputStream may return null, which becomes an IOException here.
        OutputStream out = context.getContentResolver().openOutputStream(target);
        if (out == null) throw new IOException("Cannot open " + target);
        // Closing the ZipOutputStream writes the zip's central directory and also closes out.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            add(zip, userDir, "");
        }
    }

    /** Recursive with "/"-separated paths; skips the top-level cache folder. */
    private static void add(ZipOutputStream zip, File dir, String prefix) throws IOException {
        // listFiles gives null for an unreadable path, and then nothing is added. Only files get
        // entries, so an empty folder is absent from the zip.
        File[] children = dir.listFiles();
        if (children == null) return;
        byte[] buffer = new byte[65536];
        for (File child : children) {
            String name = prefix + child.getName();
            // prefix is empty only for direct children of the user folder.
            if (prefix.isEmpty() && child.getName().equals(CACHE)) continue;
            if (child.isDirectory()) {
                add(zip, child, name + "/");
                continue;
            }
            zip.putNextEntry(new ZipEntry(name));
            try (InputStream in = new FileInputStream(child)) {
                int n;
                while ((n = in.read(buffer)) > 0) zip.write(buffer, 0, n);
            }
            zip.closeEntry();
        }
    }

    static void restore(Context context, Uri source) throws IOException {
        File userDir = GameImporter.userDir(context);
        // The separator is appended so that a sibling path that merely starts with the same
        // characters fails the prefix check.
        String root = userDir.getCanonicalPath() + File.separator;
        int entries = 0;
        InputStream in = context.getContentResolver().openInputStream(source);
        if (in == null) throw new IOException("Cannot open " + source);
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            byte[] buffer = new byte[65536];
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(userDir, entry.getName());
                // Zip-slip guard.
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Invalid backup entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // An existing directory is accepted; only a failed mkdirs is an error.
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("Cannot create " + target);
                    }
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create " + parent);
                }
                // FileOutputStream truncates an existing file, which is how restore overwrites it.
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = zip.read(buffer)) > 0) out.write(buffer, 0, n);
                }
                // Only file entries are counted. A zip holding nothing but directory entries
                // creates them and then still fails as empty.
                entries++;
            }
        }
        // Files written before any exception stay in place; nothing is rolled back.
        if (entries == 0) throw new IOException("Empty backup");
    }
}
