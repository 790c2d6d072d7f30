package com.elvodor.mk9;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Bundled game art from assets/art/, decoded with a caller-chosen inSampleSize.
 */
final class GameArt {
    private GameArt() {}

    static Bitmap logo(Context context) {
        return asset(context, "art/logo.png", 1);
    }

    static List<Bitmap> backdrops(Context context, int max, int inSampleSize) {
        List<Bitmap> list = new ArrayList<>();
        // Probe numbered names; the first miss ends the sequence.
        for (int i = 0; i < max; i++) {
            Bitmap b = asset(context, "art/backdrop_" + i + ".jpg", inSampleSize);
            if (b == null) break;
            list.add(b);
        }
        return list;
    }

    private static Bitmap asset(Context context, String name, int inSampleSize) {
        try (InputStream in = context.getAssets().open(name)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // An inSampleSize of 2 decodes at half width and half height, a quarter of the pixels.
            opts.inSampleSize = inSampleSize;
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (Throwable t) {
            // Art is decoration; its absence must never take a screen down with it.
            return null;
        }
    }
}
