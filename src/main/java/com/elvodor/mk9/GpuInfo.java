package com.elvodor.mk9;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.util.Locale;

/** The GPU's renderer name, read once from a small offscreen GLES context and then kept. */
final class GpuInfo {
    private GpuInfo() {}

    private static final String PREFS = "gpu_info";
    private static final String KEY = "renderer";

    static String renderer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY, null);
        if (name != null) return name;
        name = readRenderer();
        // An unreadable name is not stored, so the next call tries again.
        if (name == null || name.isEmpty()) return context.getString(R.string.gpu_unknown);
        prefs.edit().putString(KEY, name).apply();
        return name;
    }

    static boolean isAdreno(Context context) {
        return renderer(context).toLowerCase(Locale.ROOT).contains("adreno");
    }

    private static String readRenderer() {
        EGLDisplay display = null;
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (display == null || display == EGL14.EGL_NO_DISPLAY) return null;
            int[] version = new int[2];
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) return null;
            int[] attributes = {
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)
                    || count[0] == 0) return null;
            EGLContext gl = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            try {
                if (gl == null || surface == null
                        || !EGL14.eglMakeCurrent(display, surface, surface, gl)) return null;
                return GLES20.glGetString(GLES20.GL_RENDERER);
            } finally {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                if (surface != null) EGL14.eglDestroySurface(display, surface);
                if (gl != null) EGL14.eglDestroyContext(display, gl);
            }
        } catch (Throwable t) {
            // No GLES on this device or host: the caller shows the unknown name.
            return null;
        } finally {
            if (display != null && display != EGL14.EGL_NO_DISPLAY) EGL14.eglTerminate(display);
        }
    }
}
