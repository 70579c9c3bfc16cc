/*
 * Stand-in for SDL's SDLSurface: the surface the game draws on, a plain SurfaceView here.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
    public SDLSurface(Context context) {
        super(context);
    }
}
