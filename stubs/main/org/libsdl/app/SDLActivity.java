/*
 * Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity). SDL and the native engine are not
 * part of this project; this class only gives GameActivity the members it uses. It loads no
 * native library: onCreate logs the libraries, the main function and the arguments that the
 * subclass returns, as the engine's start, so a run can read them.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected static boolean mBrokenLibraries;
    protected static ViewGroup mLayout;

    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    protected String getMainFunction() {
        return "SDL_main";
    }

    protected String[] getArguments() {
        return new String[0];
    }

    /**
     * Empty here, unlike SDL, which sets the requested screen orientation.
     */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrokenLibraries = false;
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        Log.i(TAG, "libraries: " + Arrays.toString(getLibraries()));
        Log.i(TAG, "main function: " + getMainFunction());
        Log.i(TAG, "arguments: " + Arrays.toString(getArguments()));
    }
}
