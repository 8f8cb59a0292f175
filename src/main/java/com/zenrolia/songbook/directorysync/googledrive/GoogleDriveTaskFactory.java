/*
 * Implements TaskFactory for Google Drive: each method builds the matching Drive task and hands it
 * the context and Drive client given at construction, so all sync tasks from one factory share the
 * same authenticated client. Parent directory ids are passed through unchanged.
 */
package com.zenrolia.songbook.directorysync.googledrive;

import android.content.Context;

import com.google.api.services.drive.Drive;
import com.zenrolia.songbook.directorysync.CreateDirectoryTask;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.directorysync.FileDeleteTask;
import com.zenrolia.songbook.directorysync.FileDownloadTask;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.FileRenameTask;
import com.zenrolia.songbook.directorysync.FileUploadTask;
import com.zenrolia.songbook.directorysync.ListFilesTask;
import com.zenrolia.songbook.directorysync.TaskFactory;

public class GoogleDriveTaskFactory implements TaskFactory {
    private final Context context;
    private final Drive driveClient;
    
    public GoogleDriveTaskFactory(Context context, Drive driveClient) {
        this.context=context;
        this.driveClient=driveClient;
    }

    @Override
    public FileUploadTask uploadTask(FileInfo f, String parentDirectoryId, FileUploadTask.Callback callback) {
        return new GoogleDriveUploadTask(f, callback, context, driveClient, parentDirectoryId);
    }

    @Override
    public FileDownloadTask downloadTask(FileInfo f, FileDownloadTask.Callback callback) {
        // Downloads retry on their own after rate-limit errors before the callback hears of them.
        return new GoogleDriveDownloadTask(f, callback, context, driveClient);
    }

    @Override
    public FileDeleteTask deleteTask(FileInfo f, FileDeleteTask.Callback callback) {
        // Deleting moves the file to the Drive trash rather than removing it for good.
        return new GoogleDriveDeleteTask(f, callback, context, driveClient);
    }

    @Override
    public ListFilesTask listFilesTask(DirectorySync sync, String parentDirId, ListFilesTask.Callback callback) {
        return new ListFilesGoogleDriveTask(sync, callback, context, driveClient, parentDirId);
    }

    @Override
    public CreateDirectoryTask createDirectoryTask(FileInfo f, String parentDirectoryId, CreateDirectoryTask.Callback callback) {
        // The parent id may be null; the created folder then goes to the Drive root.
        return new GoogleDriveCreateDirectoryTask(f, callback, context, driveClient, parentDirectoryId);
    }

    @Override
    public FileRenameTask renameTask(FileInfo oldfileInfo, FileInfo newfileInfo, String parentDirId, FileRenameTask.Callback callback) {
        // The rename request addresses the file by the old FileInfo's identifier and sets the new
        // FileInfo's name.
        return new FileRenameGoogleDriveTask(oldfileInfo, newfileInfo, parentDirId, callback, context, driveClient);
    }

}
