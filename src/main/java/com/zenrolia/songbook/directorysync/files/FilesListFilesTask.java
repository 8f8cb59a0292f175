/*
 * Lists one folder of the document tree and sorts its entries into directory and file FileInfo
 * lists, which are handed to onComplete. The folder is the root when the DirectorySync is the
 * root, and otherwise the named sub-folder. Folders are identified by their name and files by
 * their document URI. The delete task tells the two apart by whether the identifier has a scheme.
 * A null listing is reported through onError with true.
 */
package com.zenrolia.songbook.directorysync.files;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.ListFilesTask;

import java.util.ArrayList;
import java.util.Date;

public class FilesListFilesTask extends ListFilesTask {

    String subDirectoryName;
    Context context;
    Uri uri;

    public FilesListFilesTask(DirectorySync directorySync, Callback callback, String subDirectoryName, Context context, Uri uri) {
        super(directorySync, callback);
        this.subDirectoryName = subDirectoryName;
        this.context = context;
        this.uri = uri;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        FileInfo fileInfo;
        fileInfos = new ArrayList<>();
        dirInfos = new ArrayList<>();

        DocumentFile rootDocumentFile = DocumentFile.fromTreeUri(context, uri);
        // For a sub-folder, the lookup goes through getSubDir under the stored root rather than
        // under uri, and the folder is created if it is missing.
        DocumentFile dir = directorySync.isRoot ? rootDocumentFile : FilesLogin.getSubDir(context, subDirectoryName);
        DocumentFile[] files = dir.listFiles();

        if (files == null) {
            callback.onError(new Exception(), true);
            return null;
        }

        for (DocumentFile file : files) {
            if (file.isDirectory()) {
                // Directories carry no modification date or size; their identifier is just their
                // name.
                fileInfo = new FileInfo(directorySync, file.getName(), null);
                fileInfo.identifier = file.getName();
                dirInfos.add(fileInfo);
            } else if (!file.getName().startsWith(".trashed")) { // skip trashed files
                // The name shown is rebuilt with the extension implied by the document's type, and
                // the date comes from lastModified in milliseconds.
                fileInfo = new FileInfo(directorySync, fileNameWithExtension(file), new Date(file.lastModified()));
                fileInfo.identifier = file.getUri().toString();
                fileInfo.size = file.length();
                fileInfos.add(fileInfo);
            }
        }
        callback.onComplete(fileInfos, dirInfos);
        return null;
    }

    /**
     * Reverses the upload task's extension cut. For example, a document "Song" whose type maps to
     * "ext" is listed as "Song.ext". "Song.ext" stays as it is, and octet-stream documents keep
     * their name unchanged.
     */
    private String fileNameWithExtension(DocumentFile file) {
        String type = file.getType();
        String name = file.getName();

        if (type.equals("application/octet-stream")) {
            return name;
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(file.getType());
        if (extension != null && !extension.isEmpty() && !name.endsWith("." + extension)) {
            return file.getName() + "." + extension;
        }
        return name;
    }
}
