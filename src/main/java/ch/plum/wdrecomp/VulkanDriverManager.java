/*
 * Custom Vulkan drivers: a picked driver zip is unpacked into files/drivers/NAME/, NAME being the
 * zip's name less .zip, and selected by storing NAME under the pref vk_custom. findSelected gives
 * WdActivity the selected driver while its folder still holds a .so library.
 */
package ch.plum.wdrecomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class VulkanDriverManager {

    /** An imported driver: its name, its folder and the file name of its .so in that folder. */
    static final class CustomDriver {
        final String name;
        final String dirPath;
        final String libName;

        CustomDriver(String name, String dirPath, String libName) {
            this.name = name;
            this.dirPath = dirPath;
            this.libName = libName;
        }
    }

    static File driversDir(Context c) {
        return new File(c.getFilesDir(), "drivers");
    }

    /** The first .so in dir, or null when there is none or dir can't be listed. */
    private static String findLib(File dir) {
        String[] names = dir.list();
        if (names != null) for (String n : names)
            if (n.endsWith(".so")) return n;
        return null;
    }

    /** The names of the imported drivers that hold a .so, in listing order. */
    static List<String> installed(Context c) {
        List<String> out = new ArrayList<>();
        File[] dirs = driversDir(c).listFiles();
        if (dirs != null) for (File d : dirs)
            if (findLib(d) != null) out.add(d.getName());
        return out;
    }

    /** The custom driver named by vk_custom while its folder holds a .so, else null. */
    static CustomDriver findSelected(Context c, SharedPreferences prefs) {
        String name = prefs.getString("vk_custom", null);
        if (name == null) return null;
        File dir = new File(driversDir(c), name);
        String lib = findLib(dir);
        return lib == null ? null : new CustomDriver(name, dir.getAbsolutePath(), lib);
    }

    /**
     * Unpacks the driver zip at uri into files/drivers/NAME/ and selects it. Returns the string
     * to show: drv_imported, drv_import_no_so (the folder is removed) or drv_import_failed.
     */
    static int importZip(Context c, Uri uri, SharedPreferences prefs) {
        File dir = null;
        try {
            String name = null;
            try (Cursor cur = c.getContentResolver().query(uri,
                    new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                if (cur != null && cur.moveToFirst()) name = cur.getString(0);
            }
            if (name == null) name = uri.getLastPathSegment();
            if (name.toLowerCase(java.util.Locale.ROOT).endsWith(".zip"))
                name = name.substring(0, name.length() - 4);
            dir = new File(driversDir(c), name);
            dir.mkdirs();
            byte[] buf = new byte[64 * 1024];
            try (InputStream raw = c.getContentResolver().openInputStream(uri);
                 ZipInputStream zin = new ZipInputStream(raw)) {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    if (e.isDirectory()) continue;
                    // Entries land flat in the driver's folder under their own file names.
                    try (OutputStream os = new FileOutputStream(
                            new File(dir, new File(e.getName()).getName()))) {
                        int n;
                        while ((n = zin.read(buf)) > 0) os.write(buf, 0, n);
                    }
                }
            }
            if (findLib(dir) == null) {
                deleteTree(dir);
                return R.string.drv_import_no_so;
            }
            prefs.edit().putString("vk_custom", name).apply();
            return R.string.drv_imported;
        } catch (Exception e) {
            Log.w("WDRecomp", "driver import failed: " + e);
            if (dir != null) deleteTree(dir);
            return R.string.drv_import_failed;
        }
    }

    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
