/*
 * Checks how PadView, layer 1 of a WdActivity started with touch_mode on, turns touches into game
 * input on an 800x480 mdpi screen. The stick and the A button set slots of ShadowGame.pad, and a
 * release zeroes them. Presses on empty screen become taps, drags become looks, and the toggle
 * hides the buttons. Positions are built from s, a twelfth of the pad's shorter side, so they
 * track the pad's layout at this size.
 */
package ch.plum.wdrecomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class PadViewTest {
    private PadView pad;
    /** One twelfth of the pad's shorter side, the unit its layout is made of. */
    private float s;
    private long time;

    @Before
    public void start() {
        ShadowGame.reset();
        WdActivity a = WdActivityTest.start(new Intent(RuntimeEnvironment.getApplication(), WdActivity.class)
                .putExtra("touch_mode", "on"));
        pad = (PadView) WdActivityTest.layer(a, 1);
        s = Math.min(pad.getWidth(), pad.getHeight()) / 12f;
    }

    private void touch(int action, float x, float y) {
        // Each event is stamped 50 ms after the last, so event times rise through a test.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, time += 50, action, x, y, 0));
    }

    /** Pointers 0 and 1 at (x0, y) and (x1, y). */
    private void touch2(int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = i == 0 ? x0 : x1;
            c[i].y = y;
        }
        // Passes pointerCount 2, then zero meta and button state, precision 1 in x and y, and zero
        // device, edge flags, source and flags.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, time += 50, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void sticksAndButtonsGoOutAsPadState() {
        // The left stick's centre is 2.3s from the left and 2.5s above the bottom.
        float cx = s * 2.30f, cy = pad.getHeight() - s * 2.50f;
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        // Dragging ten units right, well past the stick's reach, gives the full 32767 in slot 3
        // and leaves every other slot at zero.
        touch(MotionEvent.ACTION_MOVE, cx + s * 10, cy);
        assertArrayEquals(new int[] { 0, 0, 0, 32767, 0, 0, 0 }, ShadowGame.pad);
        touch(MotionEvent.ACTION_UP, cx + s * 10, cy);
        assertArrayEquals(new int[7], ShadowGame.pad);

        float ax = pad.getWidth() - s * 2.5f, ay = pad.getHeight() - s * 1.48f;
        touch(MotionEvent.ACTION_DOWN, ax, ay);
        assertEquals(PadView.A, ShadowGame.pad[0]);
        touch(MotionEvent.ACTION_UP, ax, ay);
        assertEquals(0, ShadowGame.pad[0]);
    }

    @Test
    public void emptyScreenTapsAndLooksAndTheToggleHidesThePad() {
        float w = pad.getWidth(), h = pad.getHeight();
        touch(MotionEvent.ACTION_DOWN, w / 2, h / 2);
        touch(MotionEvent.ACTION_UP, w / 2, h / 2);
        // Taps come out normalised to the pad's size, so the centre is (0.5, 0.5).
        assertArrayEquals(new float[] { 0.5f, 0.5f }, ShadowGame.taps.get(0), 1e-6f);

        touch(MotionEvent.ACTION_DOWN, w / 2, h / 2);
        touch(MotionEvent.ACTION_MOVE, w / 2 + 100, h / 2);
        touch(MotionEvent.ACTION_UP, w / 2 + 100, h / 2);
        // A drag of 100 px gives a look of 100 / w across and 0 down, and it adds no tap.
        assertArrayEquals(new float[] { 100 / w, 0 }, ShadowGame.looks.get(0), 1e-6f);
        assertEquals(1, ShadowGame.taps.size());

        // Toggled off, the A button's place is empty screen: a tap, no button.
        touch(MotionEvent.ACTION_DOWN, w - s * 1.2f, s * 0.8f);
        touch(MotionEvent.ACTION_UP, w - s * 1.2f, s * 0.8f);
        float ax = w - s * 2.5f, ay = h - s * 1.48f;
        touch(MotionEvent.ACTION_DOWN, ax, ay);
        touch(MotionEvent.ACTION_UP, ax, ay);
        // The toggle press itself adds no tap; only the press on the A button's former spot does.
        // That gives 2 taps with the first, and pad slot 0 stays 0.
        assertEquals(2, ShadowGame.taps.size());
        assertEquals(0, ShadowGame.pad[0]);
    }

    @Test
    public void twoFingersOnEmptyScreenEachLookFromTheirOwnPlace() {
        float w = pad.getWidth(), y = pad.getHeight() / 2f, x0 = w / 2 - 100, x1 = w / 2 + 100;
        touch(MotionEvent.ACTION_DOWN, x0, y);
        // The second finger comes down as pointer index 1, shifted into the action's pointer-index
        // bits.
        touch2(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x0, x1, y);
        touch2(MotionEvent.ACTION_MOVE, x0 + 30, x1 + 30, y);
        float sum = 0;
        for (float[] look : ShadowGame.looks) {
            assertEquals(0, look[1], 0);
            assertTrue(Math.abs(look[0]) <= 30 / w + 1e-6f);
            sum += look[0];
        }
        // Each look stays within one finger's 30 px, yet the looks add up to both fingers' 60 px.
        // So each finger is measured from its own starting point, not from the other finger's.
        assertEquals(60 / w, sum, 1e-6f);
    }
}
