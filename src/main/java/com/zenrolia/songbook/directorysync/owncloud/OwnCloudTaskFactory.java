/*
 * Builds the ownCloud variants of the sync tasks, handing every task the single OwnCloudClient
 * given to the constructor, so all requests from tasks made here go through that one shared
 * client. Each method only constructs a task and returns it; nothing is started here, so running
 * the task is left to the caller.
 */
package com.zenrolia.songbook.directorysync.owncloud;

import com.zenrolia.songbook.directorysync.CreateDirectoryTask;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.directorysync.FileDeleteTask;
import com.zenrolia.songbook.directorysync.FileDownloadTask;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.FileRenameTask;
import com.zenrolia.songbook.directorysync.FileUploadTask;
import com.zenrolia.songbook.directorysync.ListFilesTask;
import com.zenrolia.songbook.directorysync.TaskFactory;
import com.owncloud.android.lib.common.OwnCloudClient;

// Factory for tasks using an OwnCloudClient
public class OwnCloudTaskFactory implements TaskFactory {
    /**
     * Every task created by this factory receives this same reference, so they all share the
     * client's state.
     */
    private OwnCloudClient ownCloudClient;

    public OwnCloudTaskFactory(OwnCloudClient client){
        this.ownCloudClient=client;
    }

    @Override
    public FileUploadTask uploadTask(FileInfo fileInfo, String category, FileUploadTask.Callback callback) {
        return new FileUploadOwnCloudTask(fileInfo,callback,ownCloudClient);
    }

    @Override
    public FileDownloadTask downloadTask(FileInfo fileInfo, FileDownloadTask.Callback callback) {
        return new FileDownloadOwnCloudTask(fileInfo,callback,ownCloudClient);
    }

    @Override
    public FileDeleteTask deleteTask(FileInfo fileInfo, FileDeleteTask.Callback callback) {
        return new FileDeleteOwnCloudTask(fileInfo,callback,ownCloudClient);
    }

    @Override
    public ListFilesTask listFilesTask(DirectorySync sync, String category, ListFilesTask.Callback callback) {
        return new ListFilesOwnCloudTask(sync,callback,ownCloudClient);
    }

    @Override
    public CreateDirectoryTask createDirectoryTask(FileInfo fileInfo, String category, CreateDirectoryTask.Callback callback) {
        return new CreateDirectoryOwnCloudTask(fileInfo,callback,ownCloudClient);
    }

    @Override
    public FileRenameTask renameTask(FileInfo oldfileInfo, FileInfo newfileInfo, String category, FileRenameTask.Callback callback) {
        // The old and new FileInfo are passed in that order, old first, matching the task's
        // constructor.
        return new FileRenameOwnCloudTask(oldfileInfo,newfileInfo,callback,ownCloudClient);
    }
}
