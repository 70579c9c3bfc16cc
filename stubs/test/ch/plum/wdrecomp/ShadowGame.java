/*
 * Stand-in for the native game (libmain.so, built from the recompiled game and not rebuilt here):
 * a Robolectric shadow of WdActivity's five native methods (an Activity's shadow, as Robolectric
 * asks). It keeps what the game receives (keys, taps, look deltas, pad state) and answers
 * nativeBootStats from counters that a run sets. The arguments and environment the game starts
 * with are kept by the SDLActivity stand-in; reset clears both, before each run.
 */
package ch.plum.wdrecomp;

import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

@Implements(WdActivity.class)
public class ShadowGame extends ShadowActivity {
    /** Each key as {code, 1 when pressed or 0 when released}. */
    public static final List<int[]> keys = new ArrayList<>();
    public static final List<float[]> taps = new ArrayList<>();
    public static final List<float[]> looks = new ArrayList<>();
    /** The seven values of the last nativeSetPad, in the order passed. */
    public static int[] pad;
    /** What nativeBootStats answers: compiling, cached, started. */
    public static long[] bootStats = new long[3];

    @Implementation
    protected static void nativeKey(int code, boolean down) {
        keys.add(new int[] { code, down ? 1 : 0 });
    }

    @Implementation
    protected static void nativeTap(float x, float y) {
        taps.add(new float[] { x, y });
    }

    @Implementation
    protected static void nativeLook(float dx, float dy) {
        looks.add(new float[] { dx, dy });
    }

    @Implementation
    protected static void nativeSetPad(int lx, int ly, int rx, int ry, int a, int b, int flags) {
        pad = new int[] { lx, ly, rx, ry, a, b, flags };
    }

    @Implementation
    protected static long[] nativeBootStats() {
        return bootStats.clone();
    }

    @Resetter
    public static void reset() {
        keys.clear();
        taps.clear();
        looks.clear();
        pad = null;
        bootStats = new long[3];
        SDLActivity.environment.clear();
        SDLActivity.mainArguments = null;
    }
}
