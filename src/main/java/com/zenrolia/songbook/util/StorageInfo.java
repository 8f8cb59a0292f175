package com.zenrolia.songbook.util;

import android.content.Context;
import android.os.Environment;
import android.text.format.Formatter;

import androidx.core.content.ContextCompat;

import com.zenrolia.songbook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A place where the song folder can be kept: one for each external files directory of the app, in
 * the platform's order (the first is the built-in storage).
 */
public class StorageInfo {

    public final File baseDir;

    private StorageInfo(File baseDir) {
        this.baseDir = baseDir;
    }

    public static StorageInfo[] storageInfos(Context context) {
        List<StorageInfo> infos = new ArrayList<>();
        for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
            if (dir != null)
                infos.add(new StorageInfo(dir));
        }
        return infos.toArray(new StorageInfo[0]);
    }

    public boolean matchesPath(File path) {
        return path != null && baseDir.getAbsolutePath().equals(path.getAbsolutePath());
    }

    /**
     * The location and its free space, e.g. "SD card: Android/data/... (1.2 GB free)".
     */
    public String info(Context context) {
        return context.getString(R.string.StorageFree, humanReadablePath(context),
                Formatter.formatShortFileSize(context, baseDir.getUsableSpace()));
    }

    public String humanReadablePath(Context context) {
        return humanReadablePath(baseDir, context);
    }

    /**
     * The path with the storage volume it lies on named in words instead of its mount point.
     */
    public static String humanReadablePath(File path, Context context) {
        if (path == null)
            return "";
        for (StorageInfo si : storageInfos(context)) {
            File root = volumeRoot(si.baseDir);
            String r = root.getAbsolutePath();
            String p = path.getAbsolutePath();
            if (p.equals(r) || p.startsWith(r + "/")) {
                boolean removable;
                try {
                    removable = Environment.isExternalStorageRemovable(si.baseDir);
                } catch (IllegalArgumentException e) {
                    removable = false;
                }
                String name = context.getString(removable ? R.string.SDCard : R.string.InternalStorage);
                return p.equals(r) ? name : name + ": " + p.substring(r.length() + 1);
            }
        }
        return path.getAbsolutePath();
    }

    /**
     * An app's external files directory lies in <volume>/Android/data/.
     */
    private static File volumeRoot(File filesDir) {
        String p = filesDir.getAbsolutePath();
        int i = p.indexOf("/Android/data/");
        return i > 0 ? new File(p.substring(0, i)) : filesDir;
    }
}
