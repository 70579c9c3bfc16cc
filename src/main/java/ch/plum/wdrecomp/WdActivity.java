/*
 * Starts the native game through SDLActivity and prepares the process it runs in. getArguments
 * builds the game and user folder arguments and first copies bundled AOT files into the user
 * folder's jit_cache. onCreate then lays a touch pad and a boot banner over the SDL surface and
 * passes save, graphics, frame-rate, cache, Vulkan driver and render-size settings to native code
 * as environment variables. For each setting an Intent extra wins over the stored preference.
 * While the game starts, a main-thread handler polls native boot counters to update the banner.
 * Key and motion overrides route Back to the game and hide the pad when a physical controller is
 * used.
 */
package ch.plum.wdrecomp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.libsdl.app.SDLActivity;

/**
 * Hosts the recompiled game on top of SDLActivity:
 *
 *  1. The default arguments point the game at Launcher's folders, and the
 *     native side is configured through environment variables.
 *  2. On-screen controls (PadView) and a boot overlay are laid over the
 *     surface; the pad hides itself once a physical controller is used.
 */
public class WdActivity extends SDLActivity {

    /**
     * Stays null when onCreate returns early or SDL provides no layout, which is why both dispatch
     * methods check it before use.
     */
    private PadView pad;
    /**
     * Keeps "auto" until onCreate reads the extra or preference; only the value "auto" lets
     * controller input hide the pad.
     */
    private String touchMode = "auto";

    @Override
    protected String[] getLibraries() {
        // Native libraries for SDLActivity to load, in the order listed.
        return new String[] { "SDL3", "main" };
    }

    /** True iff the APK ships a precompiled AOT bundle (aot/*.bin). */
    static boolean hasBundledAot(Context c) {
        // Any failure while listing assets counts as no bundle, as does a null listing; only a
        // name ending in .bin gives true.
        try {
            String[] names = c.getAssets().list("aot");
            if (names != null) for (String n : names)
                if (n != null && n.endsWith(".bin")) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /** Copy the bundled ARM64 AOT bundles (aot/*.bin) out of the APK assets
     *  into the given cache directory so the native runtime can read them.
     *  Skips files already present at the asset's declared size; each copy
     *  goes through a .tmp file that is renamed into place. */
    static void seedBundledAotCache(Context c, File dst) {
        if (c == null || dst == null) return;
        try {
            AssetManager am = c.getAssets();
            String[] all = am.list("aot");
            if (all == null || all.length == 0) return;
            if (!dst.exists()) dst.mkdirs();
            // One 256 KiB buffer is reused for every file copied in this call.
            byte[] buf = new byte[256 * 1024];
            for (String name : all) {
                if (name == null || !name.endsWith(".bin")) continue;
                File out = new File(dst, name);
                // Stays -1 when the size can't be read; the skip test below then fails, so such a
                // file is copied again on every call.
                long expect = -1;
                // Compressed assets can't be opened as a descriptor; the size stays unknown then.
                try (AssetFileDescriptor afd = am.openFd("aot/" + name)) {
                    expect = afd.getLength();
                } catch (Throwable ignored) {}
                // A complete copy is skipped: for a 12 MiB asset, a 12 MiB file is kept, while a 5
                // MiB leftover from an earlier run is copied again.
                if (out.exists() && expect > 0 && out.length() >= expect) continue;
                // Writing to the .tmp name means a copy cut off midway never takes the final name;
                // the next call overwrites the same .tmp.
                File tmp = new File(dst, name + ".tmp");
                try (InputStream is = am.open("aot/" + name);
                     FileOutputStream os = new FileOutputStream(tmp)) {
                    int n;
                    while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                }
                // The old file is removed first so the rename does not rely on replacing an
                // existing target.
                if (out.exists()) //noinspection ResultOfMethodCallIgnored
                    out.delete();
                // When the rename fails nothing is logged and the .tmp file stays behind. The log
                // shows whole MiB, truncated: 15,000,000 bytes >> 20 gives 14.
                if (tmp.renameTo(out))
                    Log.i("WDRecomp", "Seeded bundled ARM64 AOT bundle: " + out.getName()
                          + " (" + (out.length() >> 20) + " MiB)");
            }
        } catch (Throwable t) {
            // Any exception stops the loop, so files after the failing one are not seeded on this
            // call; the error is only logged.
            Log.w("WDRecomp", "seedBundledAotCache failed: " + t);
        }
    }

    @Override
    protected String[] getArguments() {
        // Extras chosen by the caller win; without them the Launcher's folders are used.
        String gd = getIntent() != null ? getIntent().getStringExtra("game_dir") : null;
        String ud = getIntent() != null ? getIntent().getStringExtra("user_dir") : null;
        if (ud == null) ud = Launcher.userDir(this).getAbsolutePath();
        // Seeding runs whenever the arguments are built, before they are returned, into the
        // jit_cache folder under the same user directory that is passed on.
        seedBundledAotCache(this, new File(ud, "jit_cache"));
        return new String[] {
            gd != null ? gd : Launcher.gameDir(this).getAbsolutePath(),
            ud,
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no surface, no overlay is built and no environment variable is set.
        if (mSurface == null) return; // SDL did not set up its surface
        Intent in = getIntent();
        SharedPreferences prefs = getSharedPreferences("wdrecomp", MODE_PRIVATE);
        // Extra first, then the stored preference, then "auto"; the same order holds for the other
        // settings below.
        touchMode = (in != null && in.hasExtra("touch_mode")) ? in.getStringExtra("touch_mode")
                                                             : prefs.getString("touch_mode", "auto");
        if (mLayout != null) {
            pad = new PadView(this, touchMode);
            mLayout.addView(pad, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            // JIT init banner, updated and dismissed by bootPoll.
            bootOverlay = new LinearLayout(this);
            bootOverlay.setOrientation(LinearLayout.HORIZONTAL);
            bootOverlay.setGravity(Gravity.CENTER_VERTICAL);
            bootOverlay.setClickable(false); bootOverlay.setFocusable(false);
            // Sizes are given in dp and scaled by screen density, for example 18 dp at density
            // 2.75 gives 49.5, rounded to 50 px.
            int pad18 = Math.round(18 * getResources().getDisplayMetrics().density);
            int pad12 = Math.round(12 * getResources().getDisplayMetrics().density);
            bootOverlay.setPadding(pad18, pad12, pad18, pad12);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.argb(205, 12, 16, 22));
            bg.setCornerRadius(14 * getResources().getDisplayMetrics().density);
            bg.setStroke(2, Color.argb(140, 0, 200, 232));
            bootOverlay.setBackground(bg);
            ProgressBar spin = new ProgressBar(this);
            int sz = Math.round(28 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(sz, sz);
            sp.rightMargin = Math.round(14 * getResources().getDisplayMetrics().density);
            bootOverlay.addView(spin, sp);
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            bootTitleView = new TextView(this);
            bootTitleView.setText(R.string.boot_jit_title);
            bootTitleView.setTextColor(Color.WHITE);
            bootTitleView.setTextSize(14);
            bootSubView = new TextView(this);
            bootSubView.setText(R.string.boot_jit_init);
            bootSubView.setTextColor(Color.argb(210, 200, 205, 215));
            bootSubView.setTextSize(12);
            col.addView(bootTitleView);
            col.addView(bootSubView);
            bootOverlay.addView(col);
            RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            blp.addRule(RelativeLayout.CENTER_IN_PARENT);
            mLayout.addView(bootOverlay, blp);

            // The first poll runs after 500 ms; bootPoll then reposts itself every 400 ms.
            bootHandler.postDelayed(bootPoll, 500L);
        }
        nativeSetenv("W64_SAVEDIR", (in != null && in.hasExtra("save_dir"))
                ? in.getStringExtra("save_dir")
                : Launcher.saveDir(this).getAbsolutePath());
        String gfxPreset = (in != null && in.hasExtra("gfx_preset"))
                ? in.getStringExtra("gfx_preset") : prefs.getString("gfx_preset", "balanced");
        // If the extra exists but is not an int, getIntExtra returns the default 60.
        int fpsCap = (in != null && in.hasExtra("fps_cap"))
                ? in.getIntExtra("fps_cap", 60) : prefs.getInt("fps_cap", 60);
        nativeSetenv("W64_GFX_PRESET", gfxPreset);
        nativeSetenv("W64_FPS_CAP", String.valueOf(fpsCap));
        // Prefer 60 Hz at 30 fps and below; above that, ask for the cap itself.
        android.view.Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        // For example a cap of 45 requests 45 Hz, while caps of 30 or 20 request 60 Hz.
        lp.preferredRefreshRate = (fpsCap > 30) ? fpsCap : 60f;
        win.setAttributes(lp);
        // Keep the Mesa shader disk cache in this app's private cache.
        File mesaCache = new File(getCacheDir(), "mesa_cache");
        mesaCache.mkdirs();
        nativeSetenv("WD_MESA_CACHE_DIR", mesaCache.getAbsolutePath());
        // Scratch space for the Vulkan driver loader, in its own cache sub-directory.
        File vkTmp = new File(getCacheDir(), "adrenotools");
        vkTmp.mkdirs();
        nativeSetenv("WD_VK_TEMP_DIR", vkTmp.getAbsolutePath());
        // Pick the Vulkan driver implementation: extras override prefs; the
        // "custom" sentinel hands the native side the loader paths of a
        // custom driver.
        String driverId = (in != null && in.hasExtra("vk_driver"))
                ? in.getStringExtra("vk_driver") : null;
        // equals is called on the constant, so a null driverId is allowed; when it is "custom", in
        // is non-null because driverId came from it.
        if ("custom".equals(driverId)) {
            nativeSetenv("WD_VK_DRIVER", "custom");
            nativeSetenv("WD_VK_DRIVER_DIR", in.getStringExtra("vk_dir"));
            nativeSetenv("WD_VK_DRIVER_LIB", in.getStringExtra("vk_lib"));
            nativeSetenv("WD_VK_DRIVER_NAME", in.getStringExtra("vk_name"));
        } else if (driverId != null) {
            nativeSetenv("WD_VK_DRIVER", driverId);
        } else {
            // With no extra, a custom driver picked in settings takes priority over the stored
            // vk_driver value.
            VulkanDriverManager.CustomDriver selected =
                    VulkanDriverManager.findSelected(this, prefs);
            if (selected != null) {
                nativeSetenv("WD_VK_DRIVER", "custom");
                nativeSetenv("WD_VK_DRIVER_DIR", selected.dirPath);
                nativeSetenv("WD_VK_DRIVER_LIB", selected.libName);
                nativeSetenv("WD_VK_DRIVER_NAME", selected.name);
            } else {
                nativeSetenv("WD_VK_DRIVER", prefs.getString("vk_driver", "auto"));
            }
        }
        String resMode = (in != null && in.hasExtra("res_mode"))
                ? in.getStringExtra("res_mode") : prefs.getString("res_mode", "720");
        // "native" skips all capping, so W64_RENDER_SIZE is not set.
        if (!"native".equals(resMode)) {
            // An unknown value falls back to 720.
            int capH = "1080".equals(resMode) ? 1080 : "900".equals(resMode) ? 900
                    : "720".equals(resMode) ? 720 : "540".equals(resMode) ? 540 : 720;
            // The width follows 16:9, so 1080 gives 1920, 900 gives 1600, 720 gives 1280 and 540
            // gives 960.
            int capW = capH * 16 / 9;
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            int longSide = Math.max(dm.widthPixels, dm.heightPixels);
            int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
            // Capping happens only when the display's long side is wider than the cap; smaller
            // displays render at their own size.
            if (longSide > capW) {
                // Height keeps the display's aspect ratio, rounded to a multiple of 4.
                int h = Math.round(shortSide * (float) capW / longSide / 4.0F) * 4;
                Log.i("WDRecomp", "render surface " + capW + "x" + h
                        + " (display " + longSide + "x" + shortSide + ")");
                mSurface.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                // The view still fills the screen while its buffer is fixed at the capped size, so
                // the system scales the smaller buffer up to the view.
                mSurface.getHolder().setFixedSize(capW, h);
                nativeSetenv("W64_RENDER_SIZE", capW + "x" + h);
            }
        }
    }

    // ---- Boot / JIT init overlay -----------------------------------------------

    /** Spinner banner shown at boot. bootPoll reads nativeBootStats() and
     *  updates the status line, dismissing the banner once the third
     *  counter is non-zero. */
    private LinearLayout bootOverlay;
    private TextView bootTitleView, bootSubView;
    /**
     * Runs on the main looper so bootPoll can change views directly.
     */
    private final Handler bootHandler = new Handler(Looper.getMainLooper());
    private final Runnable bootPoll = new Runnable() {
        @Override public void run() {
            // Does nothing and stops the loop when no banner was built.
            if (bootOverlay == null) return;
            long[] stats = null;
            // A native failure counts as no data this round; polling continues.
            try { stats = nativeBootStats(); } catch (Throwable ignored) {}
            if (stats != null && stats.length >= 3) {
                long miss = stats[0], cached = stats[1], started = stats[2];
                // Returning without reposting ends the loop for good once the third counter is
                // positive.
                if (started > 0) {
                    bootOverlay.setVisibility(View.GONE);
                    return;
                }
                // The status line uses the first counter and, failing that, the second; if both
                // are zero the starting text stays.
                if (miss > 0) {
                    bootSubView.setText(getString(R.string.boot_jit_compiling, miss, cached));
                } else if (cached > 0) {
                    bootSubView.setText(getString(R.string.boot_jit_cached, cached));
                }
            }
            // Only reached while the banner is showing, so polling lasts until dismissal or
            // onDestroy.
            bootHandler.postDelayed(this, 400L);
        }
    };

    // Back is forwarded to the game as Esc instead of reaching SDL.
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Back is answered here and never passed on; any action other than down or up is consumed
        // without sending a key.
        int kc = e.getKeyCode();
        if (kc == KeyEvent.KEYCODE_BACK) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) nativeKey(27 /*K_ESC*/, true);
            else if (e.getAction() == KeyEvent.ACTION_UP) nativeKey(27, false);
            return true; // consume: don't let SDL treat it as "quit game"
        }
        // In "auto" mode, hide the virtual pad once a key comes from a device
        // whose source flags look like a physical gamepad or joystick. Volume
        // keys are ignored.
        if ("auto".equals(touchMode) && pad != null && e.getDeviceId() > 0
                && kc != KeyEvent.KEYCODE_VOLUME_UP && kc != KeyEvent.KEYCODE_VOLUME_DOWN
                && kc != KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Events whose device id is zero or negative, and volume keys, never reach this check.
            InputDevice dev = e.getDevice();
            // Each source mask must match in full, not just share some bits with the device's
            // sources.
            if (dev != null
                    && ( (dev.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (dev.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {
                pad.hideForGamepad();
            }
        }
        // The event still goes to SDL after the pad is hidden, so the controller keeps reaching
        // the game.
        return super.dispatchKeyEvent(e);
    }

    // Joystick motion from a physical controller also hides the pad.
    @Override public boolean dispatchGenericMotionEvent(MotionEvent e) {
        // Only motion that has all joystick source bits and a positive device id hides the pad;
        // other motion passes straight through.
        if ("auto".equals(touchMode) && pad != null && e.getDeviceId() > 0
                && (e.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            pad.hideForGamepad();
        }
        return super.dispatchGenericMotionEvent(e);
    }

    @Override protected void onDestroy() {
        // Pending polls are removed first so bootPoll does not run against a destroyed activity.
        bootHandler.removeCallbacks(bootPoll);
        super.onDestroy();
        // Exit the process so native state starts fresh on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Key codes go to the game in the same way as the Esc code sent for Back, with a pressed or
     * released flag.
     */
    static native void nativeKey(int code, boolean down);
    static native void nativeTap(float x, float y);
    static native void nativeLook(float dx, float dy);
    static native void nativeSetPad(int lx, int ly, int rx, int ry,
                                    int a, int b, int flags);
    /**
     * Expected to return at least three counters: index 0 is shown as compiling, index 1 as
     * cached, and a positive index 2 dismisses the banner.
     */
    static native long[] nativeBootStats();
}
