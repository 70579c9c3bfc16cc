/*
 * The app's start screen. Its statics give the folders the game runs from: files/game for the
 * imported game, files/user for the user data and files/user/save for saves.
 */
package ch.plum.wdrecomp;

import android.app.Activity;
import android.content.Context;

import java.io.File;

public class Launcher extends Activity {

    static File gameDir(Context c) {
        return new File(c.getFilesDir(), "game");
    }

    static File userDir(Context c) {
        return new File(c.getFilesDir(), "user");
    }

    static File saveDir(Context c) {
        return new File(userDir(c), "save");
    }
}
