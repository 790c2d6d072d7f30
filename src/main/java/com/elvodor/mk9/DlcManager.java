package com.elvodor.mk9;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/** Offline DLC: picked STFS packages of title 575207FD are checked and
 *  copied verbatim into the dlc_inbox queue; installed packages are found
 *  as folders under …/575207FD/00000002/ in the user dir. No unpacking
 *  happens here. */
final class DlcManager {
    private DlcManager() {}

    static File inbox(Context ctx) { return new File(GameImporter.userDir(ctx), "dlc_inbox"); }

    /** Copies one picked DLC package into the inbox. Returns a display name
     *  if it is marketplace content of this title, throws for anything else. */
    static String queue(Context ctx, Uri uri) throws IOException {
        // Resolved first because the sanitised name is both the fallback display name and the
        // inbox file name.
        String suggested = displayFileName(ctx, uri);
        try (ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(uri, "r")) {
            String name;
            // The header is parsed from a separate descriptor; the copy below reopens the URI and
            // starts from byte zero.
            try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
                 FileChannel ch = fis.getChannel()) {
                StfsPackage pkg = new StfsPackage(ch);
                if (pkg.titleId != 0x575207FD)
                    throw new IOException(ctx.getString(R.string.err_dlc_not_cc,
                            String.format("%08X", pkg.titleId)));
                // Only marketplace (add-on) content is accepted.
                if (pkg.contentType != CONTENT_MARKETPLACE)
                    throw new IOException(ctx.getString(R.string.err_not_dlc));
                name = pkg.displayName.isEmpty() ? suggested : pkg.displayName;
            }
            File dir = inbox(ctx);
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            File target = new File(dir, suggested);
            try (InputStream in = ctx.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(target)) {
                if (in == null) throw new IOException(ctx.getString(R.string.err_open_file));
                byte[] buf = new byte[65536];
                long copied = 0;
                for (int r; (r = in.read(buf)) > 0; ) {
                    copied += r;
                    // Over 1 GiB the copy stops with an error, and the partial file is removed.
                    if (copied > 1L << 30) throw new IOException(ctx.getString(R.string.err_dlc_too_big));
                    out.write(buf, 0, r);
                }
            } catch (IOException e) {
                // A partial copy would be listed and installed as a pending package.
                target.delete();
                throw e;
            }
            return name;
        }
    }

    static final class Dlc {
        String name; boolean pending;
    }

    /** STFS ContentType of marketplace (add-on) content. */
    static final int CONTENT_MARKETPLACE = 0x2;

    static List<Dlc> list(Context ctx) {
        List<Dlc> out = new ArrayList<>();
        // Every plain file in the inbox counts as pending, regardless of whether it parses.
        File[] queued = inbox(ctx).listFiles(f -> f.isFile());
        if (queued != null) for (File f : queued) {
            Dlc d = new Dlc();
            d.name = displayNameOf(f);
            d.pending = true;
            out.add(d);
        }
        collectInstalled(GameImporter.userDir(ctx), out, 0);
        return out;
    }

    /** Walks the user dir (at most 6 levels deep) for folders inside
     *  575207FD/00000002 directories — each such folder is an installed
     *  package. */
    private static void collectInstalled(File dir, List<Dlc> out, int depth) {
        // The depth cap bounds the walk on deep or looping trees.
        if (depth > 6) return;
        File[] children = dir.listFiles(f -> f.isDirectory());
        if (children == null) return;
        for (File child : children) {
            File parent = child.getParentFile(), grand = parent != null ? parent.getParentFile() : null;
            if (parent != null && grand != null
                    && parent.getName().equals("00000002")
                    && grand.getName().equalsIgnoreCase("575207FD")
                    && !dir.getName().equals("Headers")) {
                Dlc d = new Dlc();
                d.name = child.getName();
                d.pending = false;
                out.add(d);
            } else if (!child.getName().equals("dlc_inbox")) { // never our own queue
                collectInstalled(child, out, depth + 1);
            }
        }
    }

    private static String displayNameOf(File pkg) {
        try (FileInputStream fis = new FileInputStream(pkg);
             FileChannel ch = fis.getChannel()) {
            StfsPackage parsed = new StfsPackage(ch);
            return parsed.displayName.isEmpty() ? pkg.getName() : parsed.displayName;
        } catch (Throwable t) { return pkg.getName(); }
    }

    private static String displayFileName(Context ctx, Uri uri) {
        String name = null;
        try (Cursor c = ctx.getContentResolver().query(uri, new String[]{
                android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } catch (Throwable ignored) {}
        if (name == null || name.isEmpty()) name = "dlc_" + System.currentTimeMillis();
        // Anything outside letters, digits, dot, underscore and hyphen becomes "_", so the name
        // cannot leave the inbox directory.
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
