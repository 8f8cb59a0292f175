/*
 * Implements TaskFactory for the document-tree backend by building each Files task with the shared
 * Context. Listing and directory creation also receive the base URI given at construction. Upload,
 * download, delete and rename reach the tree through FilesLogin's stored permission or the
 * FileInfo's own document URI. The subDirectoryName argument is passed on only to the upload and
 * listing tasks.
 */
package com.zenrolia.songbook.directorysync.files;

import android.content.Context;
import android.net.Uri;

import com.zenrolia.songbook.directorysync.CreateDirectoryTask;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.directorysync.FileDeleteTask;
import com.zenrolia.songbook.directorysync.FileDownloadTask;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.FileRenameTask;
import com.zenrolia.songbook.directorysync.FileUploadTask;
import com.zenrolia.songbook.directorysync.ListFilesTask;
import com.zenrolia.songbook.directorysync.TaskFactory;

public class FilesTaskFactory implements TaskFactory {

    /**
     * The base URI is used only by the listing and directory-creation tasks.
     */
    private Uri baseUri;
    private Context context;

    public FilesTaskFactory(Context context, Uri baseUri) {
        this.context = context;
        this.baseUri = baseUri;
    }

    @Override
    public FileUploadTask uploadTask(FileInfo fileInfo, String subDirectoryName, FileUploadTask.Callback callback) {
        // A null subDirectoryName makes the upload task write into the stored root.
        return new FilesFileUploadTask(fileInfo, subDirectoryName, callback, context);
    }

    @Override
    public FileDownloadTask downloadTask(FileInfo fileInfo, FileDownloadTask.Callback callback) {
        return new FilesFileDownloadTask(fileInfo, callback, context);
    }

    @Override
    public FileDeleteTask deleteTask(FileInfo fileInfo, FileDeleteTask.Callback callback) {
        return new FilesFileDeleteTask(fileInfo, callback, context);
    }

    @Override
    public ListFilesTask listFilesTask(DirectorySync directorySync, String subDirectoryName, ListFilesTask.Callback callback) {
        // The listing task's constructor takes the callback before the sub-directory name, unlike
        // this interface method.
        return new FilesListFilesTask(directorySync, callback, subDirectoryName, context, baseUri);
    }

    @Override
    public CreateDirectoryTask createDirectoryTask(FileInfo fileInfo, String subDirectoryName, CreateDirectoryTask.Callback callback) {
        // The new directory is created directly inside baseUri, whatever subDirectoryName holds.
        return new FilesCreateDirectoryTask(fileInfo, baseUri, callback, context);
    }

    @Override
    public FileRenameTask renameTask(FileInfo fileInfo, FileInfo newFileInfo, String subDirectoryName, FileRenameTask.Callback callback) {
        // The rename task finds the old folder by fileInfo's identifier under the stored root.
        return new FilesFileRenameTask(fileInfo, newFileInfo, callback, context);
    }
}
