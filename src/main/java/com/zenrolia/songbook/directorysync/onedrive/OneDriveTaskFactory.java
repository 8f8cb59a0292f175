/*
 * Builds the OneDrive version of each sync task required by TaskFactory. Every task it creates
 * gets the same Graph client and remoteDriveId, so all operations of one sync address the same
 * drive: the user's own drive when remoteDriveId is null, otherwise the drive holding a shared
 * SongBook folder. Upload, listing, directory creation and rename also receive a folder id with
 * each call, while download and delete take none.
 */
package com.zenrolia.songbook.directorysync.onedrive;

import com.zenrolia.songbook.directorysync.CreateDirectoryTask;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.directorysync.FileDeleteTask;
import com.zenrolia.songbook.directorysync.FileDownloadTask;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.FileRenameTask;
import com.zenrolia.songbook.directorysync.FileUploadTask;
import com.zenrolia.songbook.directorysync.ListFilesTask;
import com.zenrolia.songbook.directorysync.TaskFactory;
import com.microsoft.graph.extensions.IGraphServiceClient;

public class OneDriveTaskFactory implements TaskFactory {
    /**
     * Both values are set once and handed unchanged to every task.
     */
    private IGraphServiceClient odClient;
    private String remoteDriveId;

    public OneDriveTaskFactory(IGraphServiceClient odClient, String remoteDriveId) {
        this.odClient = odClient;
        this.remoteDriveId = remoteDriveId;
    }

    @Override
    public FileUploadTask uploadTask(FileInfo fileInfo, String directoryId, FileUploadTask.Callback callback) {
        // The factory only constructs the task; it does not run until the caller executes it.
        return new FileUploadOneDriveTask(fileInfo, callback, odClient , directoryId, remoteDriveId);
    }

    @Override
    public FileDownloadTask downloadTask(FileInfo fileInfo, FileDownloadTask.Callback callback) {
        return new FileDownloadOneDriveTask(fileInfo, callback, odClient, remoteDriveId);
    }

    @Override
    public FileDeleteTask deleteTask(FileInfo fileInfo, FileDeleteTask.Callback callback) {
        return new FileDeleteOneDriveTask(fileInfo, callback, odClient, remoteDriveId);
    }

    @Override
    public ListFilesTask listFilesTask(DirectorySync directorySync, String directoryId, ListFilesTask.Callback callback) {
        // The DirectorySync is passed through so each listed entry is built against it.
        return new ListFilesOneDriveTask(directorySync, callback, odClient, directoryId, remoteDriveId);
    }

    @Override
    public CreateDirectoryTask createDirectoryTask(FileInfo fileInfo, String directoryId, CreateDirectoryTask.Callback callback) {
        return new CreateDirectoryOneDriveTask(fileInfo, callback, odClient, directoryId, remoteDriveId);
    }

    @Override
    public FileRenameTask renameTask(FileInfo oldFileInfo, FileInfo newFileInfo, String directoryId, FileRenameTask.Callback callback) {
        // Both the old and new FileInfo go to the task, together with the folder they live in.
        return new FileRenameOneDriveTask(oldFileInfo, newFileInfo, directoryId, callback, odClient, remoteDriveId);
    }
}
