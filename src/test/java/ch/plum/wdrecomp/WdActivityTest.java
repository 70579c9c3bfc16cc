package ch.plum.wdrecomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WdActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    static WdActivity start(Intent in) {
        return Robolectric.buildActivity(WdActivity.class, in).setup().get();
    }

    @Before
    public void reset() {
        // All recorded state is static, so without this a test would see keys, pad state and
        // environment left by an earlier test.
        ShadowGame.reset();
    }

    private Intent intent() {
        return new Intent(ctx, WdActivity.class);
    }

    /** The views WdActivity lays over the surface: 0 the surface, 1 the pad, 2 the boot banner. */
    static View layer(WdActivity a, int i) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Child 0 of the content frame is the RelativeLayout that SDLActivity sets as its content
        // view, and i indexes within it.
        return ((ViewGroup) content.getChildAt(0)).getChildAt(i);
    }

    @Test
    public void argumentsComeFromExtrasElseLauncherFoldersAndBundledAotIsSeeded() {
        WdActivity a = start(intent());
        assertArrayEquals(new String[] { Launcher.gameDir(a).getPath(), Launcher.userDir(a).getPath() },
                SDLActivity.mainArguments);
        assertTrue(new File(Launcher.userDir(a), "jit_cache/test.bin").isFile());

        // Without this, mainArguments would stay set from the first launch and the second launch's
        // extras would never reach it.
        ShadowGame.reset();
        File user = new File(ctx.getCacheDir(), "u");
        start(intent().putExtra("game_dir", "/g").putExtra("user_dir", user.getPath()));
        assertArrayEquals(new String[] { "/g", user.getPath() }, SDLActivity.mainArguments);
        assertTrue(new File(user, "jit_cache/test.bin").isFile());
    }

    @Test
    @Config(qualifiers = "w1600dp-h720dp-mdpi")
    public void extraWinsOverPrefAndPrefOverDefault() throws Exception {
        File drv = new File(ctx.getFilesDir(), "drivers/mine");
        drv.mkdirs();
        new File(drv, "vulkan.mine.so").createNewFile();
        ctx.getSharedPreferences("wdrecomp", Context.MODE_PRIVATE).edit()
                .putString("gfx_preset", "high").putInt("fps_cap", 30).putString("vk_custom", "mine").commit();
        start(intent().putExtra("gfx_preset", "low").putExtra("save_dir", "/s"));
        assertEquals("/s", SDLActivity.environment.get("W64_SAVEDIR"));
        assertEquals("low", SDLActivity.environment.get("W64_GFX_PRESET"));
        assertEquals("30", SDLActivity.environment.get("W64_FPS_CAP"));
        assertEquals("custom", SDLActivity.environment.get("WD_VK_DRIVER"));
        assertEquals(drv.getPath(), SDLActivity.environment.get("WD_VK_DRIVER_DIR"));
        assertEquals("vulkan.mine.so", SDLActivity.environment.get("WD_VK_DRIVER_LIB"));
        assertEquals("mine", SDLActivity.environment.get("WD_VK_DRIVER_NAME"));
        // At mdpi the qualifier's 1600x720 dp is 1600x720 px, and 1280x576 is 0.8 of each side.
        assertEquals("1280x576", SDLActivity.environment.get("W64_RENDER_SIZE"));

        ShadowGame.reset();
        // No gfx_preset or save_dir extra is given here, so the stored "high" preference and the
        // Launcher's default save folder apply. The native res_mode leaves W64_RENDER_SIZE unset.
        start(intent().putExtra("vk_driver", "turnip").putExtra("res_mode", "native"));
        assertEquals(Launcher.saveDir(ctx).getPath(), SDLActivity.environment.get("W64_SAVEDIR"));
        assertEquals("high", SDLActivity.environment.get("W64_GFX_PRESET"));
        assertEquals("turnip", SDLActivity.environment.get("WD_VK_DRIVER"));
        assertNull(SDLActivity.environment.get("W64_RENDER_SIZE"));
    }

    @Test
    public void bootBannerShowsCompilingThenHides() {
        // The values in order are compiling 5, cached 2 and started 0, so the banner still shows
        // progress.
        ShadowGame.bootStats = new long[] { 5, 2, 0 };
        WdActivity a = start(intent());
        // Advances the paused main looper by 500 ms, so work posted with delays inside that span
        // runs.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(500));
        View banner = layer(a, 2);
        // Child 1 of the banner is a group, and that group's child 1 is the status line.
        TextView line = (TextView) ((ViewGroup) ((ViewGroup) banner).getChildAt(1)).getChildAt(1);
        assertEquals(a.getString(R.string.boot_jit_compiling, 5L, 2L), line.getText().toString());
        // Setting started to 1 is what lets the next looper advance hide the banner.
        ShadowGame.bootStats = new long[] { 0, 0, 1 };
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, banner.getVisibility());
    }

    static KeyEvent gamepadKey() {
        // deviceId is 7 and the source is SOURCE_GAMEPAD; the other zeros are times, repeat, meta
        // state, scancode and flags.
        KeyEvent e = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0,
                InputDevice.SOURCE_GAMEPAD);
        InputDevice dev = ShadowInputDevice.makeInputDeviceNamed("pad");
        // Setting mSources makes the device itself report a gamepad source, not only the event.
        ReflectionHelpers.setField(dev, "mSources", InputDevice.SOURCE_GAMEPAD);
        shadowOf(e).setDevice(dev);
        return e;
    }

    @Test
    public void backReachesGameAsEscAndGamepadHidesPadInAutoOnly() {
        WdActivity a = start(intent());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(2, ShadowGame.keys.size());
        // 27 is the ASCII escape code, and 1 then 0 is the press and release that ShadowGame
        // records.
        assertArrayEquals(new int[] { 27, 1 }, ShadowGame.keys.get(0));
        assertArrayEquals(new int[] { 27, 0 }, ShadowGame.keys.get(1));

        // Hiding the pad releases its inputs, which the game sees as a pad update.
        ShadowGame.pad = null;
        a.dispatchKeyEvent(gamepadKey());
        assertNotNull(ShadowGame.pad);

        // With touch_mode "on" the pad stays shown, so a gamepad key causes no pad update.
        WdActivity on = start(intent().putExtra("touch_mode", "on"));
        ShadowGame.pad = null;
        on.dispatchKeyEvent(gamepadKey());
        assertNull(ShadowGame.pad);
    }
}
