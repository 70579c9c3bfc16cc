/*
 * Drives the Launcher screen on a Robolectric device, from the first view to the game it starts.
 * It imports a picked folder and zip packs, cycles the settings buttons and checks the environment
 * WdActivity hands to SDLActivity, and imports custom Vulkan drivers. Its static helpers write
 * game files and zips, find views by the start of their text, answer the system picker, and wait
 * for the worker-thread import to post its result. GameImporterTest and PadViewTest reuse several
 * of them. Each test starts from a reset ShadowGame, 4 GiB free and a registered
 * FolderDocumentsProvider.
 */
package ch.plum.wdrecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The three main files; a folder holding them counts as an installed game in these tests.
     */
    static final String[] MAIN = { GameImporter.MAIN_EXE, GameImporter.MAIN_DLL, GameImporter.MAIN_DAT };

    @Before
    public void device() {
        ShadowGame.reset();
        // 4 GiB free, as a device has it.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 21, 1 << 20, 1 << 20);
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
    }

    /** Writes each path under root with its own name as content. */
    static void files(File root, String... paths) throws Exception {
        for (String p : paths) {
            File f = new File(root, p);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), p.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A zip of the given paths, each holding its own name; the first one stored, the rest deflated. */
    static File zip(File out, String... paths) throws Exception {
        // For each path, the data written is the path's own UTF-8 bytes.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out))) {
            for (String p : paths) {
                byte[] data = p.getBytes(StandardCharsets.UTF_8);
                ZipEntry e = new ZipEntry(p);
                // ZipOutputStream needs the size and CRC of a STORED entry before its data, so
                // they are worked out up front. The entries that follow keep the default DEFLATED
                // method.
                if (p.equals(paths[0])) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(data.length);
                    e.setCrc(crc.getValue());
                }
                z.putNextEntry(e);
                z.write(data);
            }
        }
        return out;
    }

    /**
     * A depth-first search for the first TextView whose text starts with prefix; it returns null
     * when there is none. Setting buttons read "label: value", so their label alone finds them.
     */
    static TextView find(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), prefix);
                if (t != null) return t;
            }
        return null;
    }

    static TextView find(Activity a, int text) {
        return find(a.getWindow().getDecorView(), a.getString(text));
    }

    /** Answers the picker the launcher started, as the user's pick of uri would. */
    static Intent pick(Activity a, android.net.Uri uri) {
        // Takes the intent the launcher started for a result and delivers RESULT_OK with uri as
        // its data, which runs Launcher.onActivityResult.
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return req.intent;
    }

    /** A zip in the cache folder as the picker gives it. */
    private static android.net.Uri picked(Activity a, String name, String... paths) throws Exception {
        return FolderDocumentsProvider.documentUri(zip(new File(a.getCacheDir(), name), paths));
    }

    /** Waits for the import under way to end and its result to reach the screen. */
    static void awaitImport(Activity a) throws InterruptedException {
        View cancel = find(a, R.string.btn_cancel);
        // Polls up to 1000 times at 10 ms, about 10 seconds, idling the main looper each time so
        // that the importer's runOnUiThread posts run. The Cancel button is hidden only when the
        // result reaches the screen.
        for (int i = 0; i < 1000 && cancel.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, cancel.getVisibility());
    }

    @Test
    public void folderImportMakesTheGameReadyAndPlayStartsIt() throws Exception {
        Launcher a = Robolectric.buildActivity(Launcher.class).setup().get();
        // The aot subtitle is expected here, so this device has the bundled AOT build.
        assertTrue(find(a, R.string.subtitle_aot) != null);
        assertFalse(find(a, R.string.btn_play).isEnabled());
        assertTrue(find(a, R.string.status_no_data) != null);

        File picked = new File(a.getCacheDir(), "picked");
        // The game sits one folder down under Game, next to a redist folder and an extra dll in a
        // subfolder.
        files(new File(picked, "Game"), MAIN);
        files(new File(picked, "Game"), "_CommonRedist/vcredist.exe", "bin/extra.dll");
        find(a, R.string.btn_import_folder).performClick();
        // The folder button must open the tree picker, which is answered with the provider's URI
        // for the picked folder.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick(a, FolderDocumentsProvider.treeUri(picked)).getAction());
        awaitImport(a);

        File game = Launcher.gameDir(a);
        assertTrue(GameImporter.installed(game));
        // Subfolders of the game root are copied, while _CommonRedist is left out.
        assertTrue(new File(game, "bin/extra.dll").isFile());
        assertFalse(new File(game, "_CommonRedist").exists());
        // imp_done counts 4 files: the three main ones plus bin/extra.dll.
        assertTrue(find(a, R.string.status_ready_to_play).getText().toString().endsWith(
                a.getString(R.string.imp_done, 4, 0.0)));
        assertTrue(play(a) != null);
    }

    /** Clicks Play and starts the game activity it asks for. */
    static WdActivity play(Launcher a) {
        find(a, R.string.btn_play).performClick();
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(WdActivity.class.getName(), in.getComponent().getClassName());
        return WdActivityTest.start(in);
    }

    static Launcher launcherWithGame() throws Exception {
        // The main files are written before the activity is built, so showStatus finds the game
        // installed and Play is enabled.
        files(Launcher.gameDir(RuntimeEnvironment.getApplication()), MAIN);
        return Robolectric.buildActivity(Launcher.class).setup().get();
    }

    static void click(Activity a, int setting, int times) {
        for (int i = 0; i < times; i++) find(a, setting).performClick();
    }

    @Test
    public void packFoundInExternalFilesElsePickedIsExtracted() throws Exception {
        Launcher a = Robolectric.buildActivity(Launcher.class).setup().get();
        // A pack in the external files folder is found without a picker, so the first click starts
        // extracting at once.
        File found = zip(new File(a.getExternalFilesDir(null), "pack.zip"), MAIN);
        find(a, R.string.btn_import_pack).performClick();
        awaitImport(a);
        assertTrue(GameImporter.installed(Launcher.gameDir(a)));
        // With the found pack deleted and the game removed, the next click has to fall back to the
        // zip picker.
        found.delete();

        VulkanDriverManager.deleteTree(Launcher.gameDir(a));
        find(a, R.string.btn_import_pack).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(a, picked(a, "picked.zip", MAIN)).getAction());
        awaitImport(a);
        assertTrue(GameImporter.installed(Launcher.gameDir(a)));
        assertTrue(find(a, R.string.status_ready_to_play).getText().toString().endsWith(
                a.getString(R.string.imp_pack_done, 0.0)));

        find(a, R.string.btn_import_pack).performClick();
        // A document URI for a file that doesn't exist makes opening it throw, which gives
        // status_pack_unreadable_err. The game from before is still installed, so the status still
        // starts with ready to play.
        pick(a, FolderDocumentsProvider.documentUri(new File(a.getCacheDir(), "gone.zip")));
        awaitImport(a);
        assertTrue(find(a, R.string.status_ready_to_play).getText().toString().contains(
                a.getString(R.string.status_pack_unreadable_err, "")));
    }

    @Test
    @Config(qualifiers = "w1600dp-h720dp-mdpi")
    public void settingsChosenOnTheLauncherReachTheGame() throws Exception {
        Launcher a = launcherWithGame();
        // Each setting starts at its default. Preset goes balanced→high, fps goes 60→30, and
        // resolution takes four steps 720→900→1080→native→540. Driver goes auto→system, and touch
        // takes two steps auto→on→off.
        click(a, R.string.setting_preset, 1);
        click(a, R.string.setting_fps, 1);
        click(a, R.string.setting_res, 4);
        click(a, R.string.setting_driver, 1);
        click(a, R.string.setting_touch, 2);
        assertTrue(find(a, R.string.setting_res).getText().toString().endsWith(a.getString(R.string.res_540p)));
        WdActivity game = play(a);
        assertEquals("high", SDLActivity.environment.get("W64_GFX_PRESET"));
        assertEquals("30", SDLActivity.environment.get("W64_FPS_CAP"));
        assertEquals("960x432", SDLActivity.environment.get("W64_RENDER_SIZE"));
        assertEquals("system", SDLActivity.environment.get("WD_VK_DRIVER"));
        // Touch mode off: a touch on the left stick is a tap on the screen.
        View pad = WdActivityTest.layer(game, 1);
        float s = pad.getHeight() / 12f;
        // With s a twelfth of the height, y = 9.5s is 2.5s above the bottom, where PadViewTest
        // finds the left stick. With touch off, this press counts as one tap.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, s * 2.3f, s * 9.5f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, s * 2.3f, s * 9.5f, 0));
        assertEquals(1, ShadowGame.taps.size());
    }

    @Test
    public void importedDriverIsSelectedForTheGame() throws Exception {
        Launcher a = launcherWithGame();
        find(a, R.string.btn_import_driver).performClick();
        // A zip with no .so is rejected as drv_import_no_so, and its folder under drivers is
        // removed. The driver setting stays auto.
        pick(a, picked(a, "empty.zip", "meta.json"));
        assertTrue(find(a, R.string.status_ready_to_play).getText().toString()
                .endsWith(a.getString(R.string.drv_import_no_so)));
        assertFalse(new File(a.getFilesDir(), "drivers/empty").exists());
        play(a);
        assertEquals("auto", SDLActivity.environment.get("WD_VK_DRIVER"));

        find(a, R.string.btn_import_driver).performClick();
        pick(a, picked(a, "turnip-v1.zip", "meta.json", "libvulkan_freedreno.so"));
        assertTrue(find(a, R.string.status_ready_to_play).getText().toString()
                .endsWith(a.getString(R.string.drv_imported)));
        // A successful import stores vk_custom and redraws the driver button, which then names the
        // custom driver by the zip's name without .zip.
        assertTrue(find(a, R.string.setting_driver).getText().toString()
                .endsWith(a.getString(R.string.drv_custom, "turnip-v1")));
        // ShadowGame is reset before launching again, so what the next launch records doesn't mix
        // with the previous one.
        ShadowGame.reset();
        play(a);
        assertEquals("custom", SDLActivity.environment.get("WD_VK_DRIVER"));
        assertEquals(new File(a.getFilesDir(), "drivers/turnip-v1").getPath(),
                SDLActivity.environment.get("WD_VK_DRIVER_DIR"));
        assertEquals("libvulkan_freedreno.so", SDLActivity.environment.get("WD_VK_DRIVER_LIB"));
        assertEquals("turnip-v1", SDLActivity.environment.get("WD_VK_DRIVER_NAME"));

        // Stepping on from the custom driver wraps to auto and drops it.
        click(a, R.string.setting_driver, 1);
        ShadowGame.reset();
        play(a);
        assertEquals("auto", SDLActivity.environment.get("WD_VK_DRIVER"));
    }
}
