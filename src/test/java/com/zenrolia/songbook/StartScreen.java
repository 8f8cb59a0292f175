/*
 * Runs one start of the app under Robolectric. If -Dsongs is given, that folder is copied into the
 * default song book folder; the activity named by the package's launch intent is then built, the
 * main looper is idled and a text form of the screen is printed. describe walks the visible view
 * tree with collect to gather spinners and lists. It renders each selection or row with texts,
 * which joins the non-empty TextView texts found under a view. If -Dpng names a file, writePng
 * then draws the decor view into it.
 */
package com.zenrolia.songbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrolia.songbook.util.Prefs;
import com.zenrolia.songbook.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Run by {@link Start}, not by the test suite: the host's part of a start, as the system does it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String songs = System.getProperty("songs", "");
        if (!songs.isEmpty()) {
            File from = new File(songs);
            if (!from.isDirectory())
                throw new IllegalArgumentException("Not a folder: " + from);
            // Done before the activity is built, so the app's first load of songs already sees the
            // copied files.
            Util.copyDirectory(from, Prefs.defaultSongBookDirectory(), false);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs what the activity posted to the main looper during setup, so the printed screen
        // includes that work.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(describe(activity));
        String png = System.getProperty("png", "");
        if (!png.isEmpty())
            writePng(activity, new File(png));
    }

    /**
     * The title, each choice (spinner) and list with its rows, and an open alert.
     */
    static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("Title: ").append(activity.getTitle()).append('\n');
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for (View v : views) {
            if (v instanceof Spinner) {
                View sel = ((Spinner) v).getSelectedView();
                // A spinner with no selected view prints an empty choice.
                sb.append("Choice: ").append(sel == null ? "" : texts(sel)).append('\n');
            } else if (v instanceof ListView) {
                Adapter a = ((ListView) v).getAdapter();
                // A list without an adapter counts as 0 rows.
                int n = a == null ? 0 : a.getCount();
                sb.append("List (").append(n).append(" rows):\n");
                for (int i = 0; i < n; i++)
                    sb.append("  ").append(texts(a.getView(i, null, (ViewGroup) v))).append('\n');
            }
        }
        // Only the latest dialog is checked, and only while it is showing, so an alert that was
        // already dismissed is not printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            sb.append("Dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
        return sb.toString();
    }

    private static void collect(View v, List<View> out) {
        // An invisible or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof Spinner || v instanceof ListView) {
            out.add(v);
            return;
        }
        // Only plain view groups are walked; the children of other adapter views are not visited.
        if (v instanceof ViewGroup && !(v instanceof AdapterView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static String texts(View v) {
        List<String> parts = new ArrayList<>();
        textsOf(v, parts);
        // Example: a row holding the texts A and G gives "A | G".
        return String.join(" | ", parts);
    }

    private static void textsOf(View v, List<String> out) {
        // Only gone views are skipped here, so the text of an invisible view still counts.
        if (v.getVisibility() == View.GONE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                textsOf(((ViewGroup) v).getChildAt(i), out);
    }

    private static void writePng(Activity activity, File file) {
        try {
            View root = activity.getWindow().getDecorView();
            // A window that has not been laid out has width or height 0; the bitmap is kept at
            // least 1 by 1 so that createBitmap gets a valid size.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file);
        } catch (Throwable t) {
            // Any Throwable, including errors from native graphics, prints a line instead of
            // failing the start.
            System.out.println("No picture: this machine cannot draw the window (" + t + ")");
        }
    }
}
