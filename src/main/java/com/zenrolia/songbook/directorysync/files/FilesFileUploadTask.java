/*
 * Writes a local file into the chosen document tree. It goes into the stored root when no
 * sub-directory name is given, and otherwise into the named folder under that root. An existing
 * document, identified by its URI, is deleted and recreated with the same type and name. A new
 * document gets its type from the extension of a chordpro name. After the copy, the FileInfo's
 * identifier becomes the new document's URI and is passed to onComplete; a failed copy goes to
 * onError.
 */
package com.zenrolia.songbook.directorysync.files;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.google.api.client.util.IOUtils;
import com.zenrolia.songbook.data.Song;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.FileUploadTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FilesFileUploadTask extends FileUploadTask {

    String subDirectoryName;
    Context context;

    public FilesFileUploadTask(FileInfo fileInfo, String subDirectoryName, Callback callback, Context context) {
        super(fileInfo, callback);
        this.subDirectoryName = subDirectoryName;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        DocumentFile directoryFile;

        if (subDirectoryName == null) {
            directoryFile = DocumentFile.fromTreeUri(context, FilesLogin.getStoredUri(context));
        } else {
            // getSubDir creates the named folder under the stored root if it does not exist yet.
            directoryFile = FilesLogin.getSubDir(context, subDirectoryName);
        }

        DocumentFile documentFile;
        OutputStream outputStream = null;
        String name = fileInfo.name;
        String mimeType;

        // The old document's type and name are read before it is deleted, so the replacement keeps
        // them. Its stored name wins over fileInfo.name.
        if (fileInfo.identifier != null) {
            Uri uri = Uri.parse(fileInfo.identifier);
            DocumentFile f = DocumentFile.fromSingleUri(context, uri);
            mimeType = f.getType();
            name = f.getName();
            f.delete();
        } else if (Song.isChordpro(name) && name.contains(".")) {
            // The extension is the text after the last dot. For example, "a.b.ext" gives the
            // extension "ext" and, when MimeTypeMap knows that type, the base name "a.b".
            String extension = name.substring(name.lastIndexOf(".") + 1);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // A typed document gets its extension from its type, so only then is it cut here.
            if (mimeType != null) {
                name = name.substring(0, name.lastIndexOf("."));
            } else {
                // With an unknown extension the full name is kept and the type is octet-stream.
                // The listing task then returns such names unchanged, so the extension survives a
                // round trip.
                mimeType = "application/octet-stream";
            }
        } else {
            mimeType = "application/octet-stream";
        }

        // If createFile returns null, the getUri call inside the try below throws, and that is
        // reported as an upload error.
        documentFile = directoryFile.createFile(mimeType, name);

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(fileInfo.localFile());
            outputStream = context.getContentResolver().openOutputStream(documentFile.getUri());
            IOUtils.copy(inputStream, outputStream);
        } catch (Exception e) { // report errors but continue the synchronization
            Log.e(this.getClass().getSimpleName(), "Error uploading " + fileInfo, e);
            callback.onError(e);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    // ignore
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e1) {
                    // ignore
                }
            }
        }
        // the new document's URI, for later updates and deletes
        fileInfo.identifier = documentFile.getUri().toString();
        callback.onComplete(fileInfo);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
    }
}
