/*
 * Exercises GameImporter on a Robolectric device: extracting zip packs, reporting pack errors, and
 * importing a picked folder with resume, free-space and cancel checks. All tests share one
 * importer writing into files/game with a progress listener that ignores its calls. Before each
 * test, device() gives the files folder 4 GiB free and registers FolderDocumentsProvider, so the
 * tree URIs the tests build resolve.
 */
package ch.plum.wdrecomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class GameImporterTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final File dest = new File(ctx.getFilesDir(), "game");
    /**
     * A progress listener that does nothing, since these tests check only the Result each call
     * returns.
     */
    private final GameImporter importer = new GameImporter(ctx, dest, (file, done, total, bps) -> { });

    @Before
    public void device() {
        // 1 << 20 available blocks of 4096 bytes give 4 GiB free, enough for any import here.
        ShadowStatFs.registerStats(ctx.getFilesDir(), 1 << 21, 1 << 20, 1 << 20);
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
    }

    private File zip(String... paths) throws Exception {
        return LauncherTest.zip(new File(ctx.getCacheDir(), "pack.zip"), paths);
    }

    @Test
    public void packRootUnderAFolderPrefixWithStoredAndDeflatedEntries() throws Exception {
        // The entries sit under "Game/", the first one stored and the rest deflated. There is also
        // a redist folder and a loose readme outside the three main files.
        GameImporter.Result r = importer.extractPack(zip("Game/" + GameImporter.MAIN_EXE, "Game/" + GameImporter.MAIN_DLL,
                "Game/" + GameImporter.MAIN_DAT, "Game/redist/setup.exe", "readme.txt"), null);
        assertTrue(r.message, r.ok);
        // The zip helper writes each entry's own path as its content, so the bytes show which
        // entry landed at the root of dest.
        assertArrayEquals(("Game/" + GameImporter.MAIN_EXE).getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(dest, GameImporter.MAIN_EXE).toPath()));
        assertArrayEquals(("Game/" + GameImporter.MAIN_DAT).getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(dest, GameImporter.MAIN_DAT).toPath()));
        // Only the game root's files are extracted: neither the redist folder nor the readme
        // outside Game/ may appear.
        assertFalse(new File(dest, "redist").exists());
        assertFalse(new File(dest, "readme.txt").exists());
    }

    @Test
    public void packErrors() throws Exception {
        // This pack has the exe and the dat but no dll, and it is refused with imp_pack_no_exe.
        assertEquals(ctx.getString(R.string.imp_pack_no_exe),
                importer.extractPack(zip(GameImporter.MAIN_EXE, GameImporter.MAIN_DAT), null).message);
        File notZip = new File(ctx.getCacheDir(), "not.zip");
        // One hundred zero bytes have no zip central directory, so the reader's imp_zip_no_cd
        // comes back wrapped in imp_extract_failed.
        Files.write(notZip.toPath(), new byte[100]);
        assertEquals(ctx.getString(R.string.imp_extract_failed, ctx.getString(R.string.imp_zip_no_cd)),
                importer.extractPack(notZip, null).message);
    }

    @Test
    public void treeImportResumesAndRefusesLowSpaceAndStopsWhenCancelled() throws Exception {
        File picked = new File(ctx.getCacheDir(), "picked");
        LauncherTest.files(picked, LauncherTest.MAIN);
        assertTrue(importer.importTree(FolderDocumentsProvider.treeUri(picked)).ok);
        // A file already there at its size is kept as it is.
        File exe = new File(dest, GameImporter.MAIN_EXE);
        // Upper-casing the name keeps its byte length, so the file keeps its size while its
        // content changes.
        String sameSize = GameImporter.MAIN_EXE.toUpperCase(java.util.Locale.ROOT);
        Files.write(exe.toPath(), sameSize.getBytes(StandardCharsets.UTF_8));
        new File(dest, GameImporter.MAIN_DAT).delete();
        // The second import must leave the same-size exe untouched and copy back only the deleted
        // dat.
        assertTrue(importer.importTree(FolderDocumentsProvider.treeUri(picked)).ok);
        assertEquals(sameSize, new String(Files.readAllBytes(exe.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(dest, GameImporter.MAIN_DAT).isFile());

        VulkanDriverManager.deleteTree(dest);
        // Only 1000 blocks are now free: 1000 * 4096 / 1e9 is about 0.004 GB, which the low-space
        // message reports.
        ShadowStatFs.registerStats(ctx.getFilesDir(), 1 << 21, 1000, 1000);
        assertEquals(ctx.getString(R.string.imp_low_space, 0.0, 1000 * 4096 / 1e9),
                importer.importTree(FolderDocumentsProvider.treeUri(picked)).message);

        ShadowStatFs.registerStats(ctx.getFilesDir(), 1 << 21, 1 << 20, 1 << 20);
        // cancel() is called before the import starts, and importTree still returns imp_cancelled.
        importer.cancel();
        assertEquals(ctx.getString(R.string.imp_cancelled),
                importer.importTree(FolderDocumentsProvider.treeUri(picked)).message);
    }
}
