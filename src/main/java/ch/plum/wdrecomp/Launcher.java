/*
 * The app's start screen, built in code like WdActivity's banner. It shows whether the game's
 * files are in place, imports them from a picked folder or a zip pack through GameImporter on a
 * worker thread, keeps the settings that WdActivity reads, imports custom Vulkan drivers and
 * starts the game. Its statics give the folders the game runs from: files/game for the imported
 * game, files/user for the user data and files/user/save for saves.
 */
package ch.plum.wdrecomp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public class Launcher extends Activity {
    private static final int PICK_TREE = 1, PICK_PACK = 2, PICK_DRIVER = 3;

    private SharedPreferences prefs;
    private TextView status, progress;
    private Button play, cancel;
    /** The import under way, or null; only one runs at a time. */
    private GameImporter importer;
    /** The driver setting, shown anew after a driver import. */
    private Setting driverSetting;

    static File gameDir(Context c) {
        return new File(c.getFilesDir(), "game");
    }

    static File userDir(Context c) {
        return new File(c.getFilesDir(), "user");
    }

    static File saveDir(Context c) {
        return new File(userDir(c), "save");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("wdrecomp", MODE_PRIVATE);
        int pad16 = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad16, pad16, pad16, pad16);
        TextView subtitle = new TextView(this);
        subtitle.setText(WdActivity.hasBundledAot(this) ? R.string.subtitle_aot : R.string.subtitle_lazy);
        col.addView(subtitle);
        status = new TextView(this);
        status.setTextSize(16);
        col.addView(status);
        progress = new TextView(this);
        progress.setVisibility(View.GONE);
        col.addView(progress);
        cancel = button(col, R.string.btn_cancel, v -> importer.cancel());
        cancel.setVisibility(View.GONE);
        play = button(col, R.string.btn_play, v -> startActivity(new Intent(this, WdActivity.class)));
        button(col, R.string.btn_import_folder,
                v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_TREE));
        button(col, R.string.btn_import_pack, v -> importPack());
        new Setting(col, R.string.setting_touch, "touch_mode", "auto",
                new String[] { "auto", "on", "off" },
                new int[] { R.string.touch_auto, R.string.touch_on, R.string.touch_off });
        new Setting(col, R.string.setting_preset, "gfx_preset", "balanced",
                new String[] { "low", "balanced", "high" },
                new int[] { R.string.preset_low, R.string.preset_balanced, R.string.preset_high });
        new Setting(col, R.string.setting_fps, "fps_cap", "60",
                new String[] { "30", "60" }, new int[] { R.string.fps_30, R.string.fps_60 });
        new Setting(col, R.string.setting_res, "res_mode", "720",
                new String[] { "native", "540", "720", "900", "1080" },
                new int[] { R.string.res_native, R.string.res_540p, R.string.res_720p,
                            R.string.res_900p, R.string.res_1080p });
        driverSetting = new Setting(col, R.string.setting_driver, "vk_driver", "auto",
                new String[] { "auto", "system", "turnip" },
                new int[] { R.string.drv_auto, R.string.drv_system, R.string.drv_turnip });
        button(col, R.string.btn_import_driver, v -> pickZip(PICK_DRIVER));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(col);
        setContentView(scroll);
        showStatus(null);
    }

    private Button button(LinearLayout col, int text, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(click);
        col.addView(b);
        return b;
    }

    /** Whether the game is there, then the last import's message; Play only once it is there. */
    private void showStatus(String message) {
        boolean ready = GameImporter.installed(gameDir(this));
        String s = getString(ready ? R.string.status_ready_to_play : R.string.status_no_data);
        status.setText(message == null ? s : s + "\n" + message);
        play.setEnabled(ready);
    }

    /** A pack in the app's external files folder or the shared folder, else the file picker. */
    private void importPack() {
        File zip = GameImporter.findPack(Arrays.asList(getExternalFilesDir(null), GameImporter.HUB_FALLBACK));
        if (zip != null) runImport(R.string.progress_extracting, imp -> imp.extractPack(zip, null));
        else pickZip(PICK_PACK);
    }

    /** The system file picker, for a zip. */
    private void pickZip(int requestCode) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip"), requestCode);
    }

    /** Runs job on a worker thread with a new importer into gameDir; progress and the result come
     *  back on the UI thread. */
    private void runImport(int progressText, Function<GameImporter, GameImporter.Result> job) {
        if (importer != null) return;
        GameImporter imp = new GameImporter(this, gameDir(this), (file, done, total, bps) ->
                runOnUiThread(() -> progress.setText(
                        getString(progressText, file, done / 1e9, total / 1e9, bps / 1e6))));
        importer = imp;
        progress.setText("");
        progress.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.VISIBLE);
        new Thread(() -> {
            GameImporter.Result r = job.apply(imp);
            runOnUiThread(() -> {
                importer = null;
                progress.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                showStatus(r.message);
            });
        }, "import").start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == PICK_TREE) {
            runImport(R.string.progress_copying, imp -> imp.importTree(uri));
        } else if (requestCode == PICK_PACK) {
            runImport(R.string.progress_extracting, imp -> {
                try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r")) {
                    return imp.extractPack(new FileInputStream(pfd.getFileDescriptor()).getChannel(), null);
                } catch (Exception e) {
                    return new GameImporter.Result(false,
                            getString(R.string.status_pack_unreadable_err, String.valueOf(e.getMessage())));
                }
            });
        } else if (requestCode == PICK_DRIVER) {
            showStatus(getString(VulkanDriverManager.importZip(this, uri, prefs)));
            driverSetting.show();
        }
    }

    /**
     * One setting's button: shows its label and value, and each click steps to the next value and
     * stores it at once under the key WdActivity reads (fps_cap as an int). The driver also steps
     * through each imported custom driver, whose name goes under vk_custom; any other driver value
     * removes vk_custom.
     */
    private final class Setting implements View.OnClickListener {
        final Button button;
        final int label;
        final String key, def;
        final String[] values;
        final int[] names;

        Setting(LinearLayout col, int label, String key, String def, String[] values, int[] names) {
            this.button = button(col, label, this);
            this.label = label;
            this.key = key;
            this.def = def;
            this.values = values;
            this.names = names;
            show();
        }

        boolean driver() {
            return key.equals("vk_driver");
        }

        /** The values in order, imported custom drivers after the fixed ones. */
        List<String> all() {
            List<String> all = new ArrayList<>(Arrays.asList(values));
            if (driver()) all.addAll(VulkanDriverManager.installed(Launcher.this));
            return all;
        }

        /** The stored value's index in all: a selected custom driver's among the custom ones. */
        int index(List<String> all) {
            VulkanDriverManager.CustomDriver custom =
                    driver() ? VulkanDriverManager.findSelected(Launcher.this, prefs) : null;
            if (custom != null) return all.lastIndexOf(custom.name);
            return all.indexOf(key.equals("fps_cap")
                    ? String.valueOf(prefs.getInt(key, Integer.parseInt(def))) : prefs.getString(key, def));
        }

        void show() {
            List<String> all = all();
            int i = Math.max(index(all), 0);
            button.setText(getString(label) + ": " + (i < values.length ? getString(names[i])
                                                                       : getString(R.string.drv_custom, all.get(i))));
        }

        @Override
        public void onClick(View v) {
            List<String> all = all();
            int i = (index(all) + 1) % all.size();
            SharedPreferences.Editor e = prefs.edit();
            if (key.equals("fps_cap")) e.putInt(key, Integer.parseInt(all.get(i)));
            else if (i >= values.length) e.putString("vk_custom", all.get(i));
            else {
                e.putString(key, all.get(i));
                if (driver()) e.remove("vk_custom");
            }
            e.apply();
            show();
        }
    }
}
