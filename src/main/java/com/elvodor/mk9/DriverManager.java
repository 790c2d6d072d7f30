/*
 * Installs, lists, selects and removes custom GPU driver packages kept under files/gpu_drivers.
 * install streams a picked zip, keeps only meta.json and .so entries in a staging folder, checks
 * that meta names one of the copied libraries, then renames staging into place under an id built
 * from name and version. installed rescans the folders on each call and keeps those whose meta
 * parses and whose named library exists; selected resolves the stored id against that scan, so a
 * removed or damaged driver reads as no selection.
 */
package com.elvodor.mk9;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Custom GPU drivers: a driver package is a zip with meta.json {name,
 * description, driverVersion (or packageVersion), libraryName} plus the .so
 * library it names. Installed drivers live in files/gpu_drivers/<id>/; the
 * selected id is kept in the gpu_driver preferences.
 */
final class DriverManager {
    private static final String PREFS = "gpu_driver";
    /**
     * 200 MiB cap per library, enforced while copying.
     */
    private static final long MAX_LIB_BYTES = 200L << 20;

    static final class Driver {
        String id;        // folder name
        String name;
        String description;
        String version;
        String libraryName;
        File dir;
    }

    private DriverManager() {}

    static File root(Context ctx) { return new File(ctx.getFilesDir(), "gpu_drivers"); }

    static List<Driver> installed(Context ctx) {
        List<Driver> out = new ArrayList<>();
        File[] dirs = root(ctx).listFiles(f -> f.isDirectory());
        if (dirs == null) return out;
        for (File dir : dirs) {
            try {
                JSONObject meta = new JSONObject(readText(new File(dir, "meta.json")));
                Driver d = fromMeta(meta);
                d.id = dir.getName();
                d.dir = dir;
                // A folder whose meta lacks libraryName or whose library file is gone is left out
                // of the list.
                if (new File(dir, d.libraryName).isFile()) out.add(d);
            } catch (Throwable ignored) { /* damaged driver folder — skip */ }
        }
        return out;
    }

    static String selectedId(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("selected", null);
    }

    static void select(Context ctx, String id) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("selected", id).apply();
    }

    static Driver selected(Context ctx) {
        String id = selectedId(ctx);
        if (id == null) return null;
        // Matched by folder name, so a stale id left in preferences yields null.
        for (Driver d : installed(ctx)) if (d.id.equals(id)) return d;
        return null;
    }

    static Driver install(Context ctx, Uri uri) throws IOException {
        File staging = new File(ctx.getFilesDir(), "gpu_driver.installing");
        // Leftovers from an earlier unfinished install are cleared so stale libraries cannot join
        // this package.
        GameImporter.deleteRecursive(staging);
        if (!staging.mkdirs()) throw new IOException("Cannot create " + staging);
        Map<String, byte[]> metaBuf = new HashMap<>();
        List<String> libs = new ArrayList<>();
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException(ctx.getString(R.string.err_open_file));
            String tooBig = ctx.getString(R.string.err_file_too_big);
            ZipInputStream zip = new ZipInputStream(in);
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                // "lib/arm64/x.so" and "x.so" both land as staging/x.so; a later entry with the
                // same base name overwrites the earlier one.
                String name = new File(e.getName()).getName(); // flatten to the base name
                if (name.equals("meta.json")) {
                    // meta.json is only buffered here and written to staging after it has been
                    // validated.
                    metaBuf.put(name, readAll(zip, 1 << 20, tooBig));
                } else if (name.endsWith(".so")) {
                    copyLimited(zip, new File(staging, name), MAX_LIB_BYTES, tooBig);
                    libs.add(name);
                }
            }
        }
        byte[] metaBytes = metaBuf.get("meta.json");
        if (metaBytes == null) throw new IOException(ctx.getString(R.string.err_driver_no_meta));
        Driver d;
        try {
            // optString falls back for missing keys, so only unparseable JSON reaches the catch.
            d = fromMeta(new JSONObject(new String(metaBytes, "UTF-8")));
        } catch (Exception e) {
            throw new IOException(ctx.getString(R.string.err_driver_bad_meta, e.getMessage()));
        }
        // The name must be a plain file name ending in .so, which rejects empty or path-like
        // values, and must match a library actually present in the zip.
        if (!d.libraryName.matches("[A-Za-z0-9._-]+\\.so") || !libs.contains(d.libraryName))
            throw new IOException(ctx.getString(R.string.err_driver_no_lib, d.libraryName));
        try (OutputStream out = new FileOutputStream(new File(staging, "meta.json"))) {
            out.write(metaBytes);
        }
        // Example: name "Turnip" and version "v 24.1" give "Turnip_v_24.1"; reinstalling the same
        // name and version replaces that folder.
        String id = (d.name + "_" + d.version).replaceAll("[^A-Za-z0-9._-]", "_");
        File dest = new File(root(ctx), id);
        GameImporter.deleteRecursive(dest);
        if (!root(ctx).isDirectory() && !root(ctx).mkdirs())
            throw new IOException("Cannot create " + root(ctx));
        // A failed rename leaves the staging folder, which the next install clears first.
        if (!staging.renameTo(dest)) throw new IOException("Cannot move driver into place");
        d.id = id;
        d.dir = dest;
        return d;
    }

    static void remove(Context ctx, Driver d) {
        // Selection is cleared first so preferences never point at the deleted folder.
        if (d.id.equals(selectedId(ctx))) select(ctx, null);
        GameImporter.deleteRecursive(d.dir);
    }

    private static Driver fromMeta(JSONObject m) {
        Driver d = new Driver();
        d.name = m.optString("name", "Driver");
        d.description = m.optString("description", "");
        // driverVersion wins; packageVersion is used only when it is absent, then "?".
        d.version = m.optString("driverVersion", m.optString("packageVersion", "?"));
        d.libraryName = m.optString("libraryName", "");
        return d;
    }

    private static String readText(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return new String(readAll(in, 1 << 20, "meta.json too large"), "UTF-8");
        }
    }

    private static byte[] readAll(InputStream in, int max, String tooBig) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int r; (r = in.read(buf)) > 0; ) {
            out.write(buf, 0, r);
            // Checked after appending, so up to max bytes pass and the first read that crosses it
            // throws.
            if (out.size() > max) throw new IOException(tooBig);
        }
        return out.toByteArray();
    }

    private static void copyLimited(InputStream in, File dst, long max, String tooBig) throws IOException {
        try (OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1 << 16];
            long written = 0;
            for (int r; (r = in.read(buf)) > 0; ) {
                written += r;
                // Checked before writing, so the file never grows past max; the partial file stays
                // in staging on throw.
                if (written > max) throw new IOException(tooBig);
                out.write(buf, 0, r);
            }
        }
    }
}
