/*
 * Keeps the user's choice of document tree as a persisted URI permission and resolves folders
 * under it. getStoredUri takes the first persisted permission, so getSubDir, getSummary and the
 * upload task all work on that tree. isLoggedIn is true whenever any permission is persisted.
 */
package com.zenrolia.songbook.directorysync.files;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

public class FilesLogin {

    public static void storeUriPermission(Uri uri, Context context) {
        // Read and write are both requested, because the tasks list, create, rename, delete and
        // write documents in this tree.
        context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    public static void removeUriPermission(Context context) {
        // Releases every persisted permission, not only the one that getStoredUri returns.
        for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
            context.getContentResolver().releasePersistableUriPermission(p.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    public static Uri getStoredUri(Context context) {
        if (!context.getContentResolver().getPersistedUriPermissions().isEmpty()) {
            // The first entry of the persisted permission list is taken as the tree.
            return context.getContentResolver().getPersistedUriPermissions().get(0).getUri();
        }
        return null;
    }

    /**
     * Finds a direct child folder of the root by exact name, scanning linearly. If none matches,
     * it creates one, and it returns null when createDirectory fails.
     */
    public static DocumentFile getSubDir(Context context, String subdir) {
        DocumentFile rootDocumentFile = DocumentFile.fromTreeUri(context, FilesLogin.getStoredUri(context));
        for (DocumentFile file : rootDocumentFile.listFiles()) {
            if (file.isDirectory() && file.getName().equals(subdir)) {
                return file;
            }
        }
        Log.d("DirSync", "Creating files directory " + subdir);
        return rootDocumentFile.createDirectory(subdir);
    }

    public static boolean isLoggedIn(Context context) {
        return !context.getContentResolver().getPersistedUriPermissions().isEmpty();
    }

    public static String getSummary(Context context) {
        // Returns the display name of the tree's root folder.
        DocumentFile rootDirFile = DocumentFile.fromTreeUri(context, FilesLogin.getStoredUri(context));
        return rootDirFile.getName();
    }

}
