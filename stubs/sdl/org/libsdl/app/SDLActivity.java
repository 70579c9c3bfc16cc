/*
 * Stand-in for SDL's Java part (SDLActivity), which SDL ships as a file and no registry serves:
 * only what WdActivity uses. onCreate lays an SDLSurface in a RelativeLayout as content;
 * nativeSetenv keeps what it is given as the game's environment; on resume the arguments from
 * getArguments go to the game, as SDL starts the game's main. It loads no library.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class SDLActivity extends Activity {
    /** The game's environment, as nativeSetenv was given it. */
    public static final Map<String, String> environment = new HashMap<>();
    /** The arguments the game's main was started with; null until a resume starts it. */
    public static String[] mainArguments;

    protected SDLSurface mSurface;
    protected RelativeLayout mLayout;

    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurface = new SDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mainArguments == null) mainArguments = getArguments();
    }

    public static void nativeSetenv(String name, String value) {
        environment.put(name, value);
    }
}
