/*
 * Creates the task for each remote operation of a sync, so a storage service plugs in by returning
 * its own subclasses of the abstract task types. Results come back through the callback passed to
 * each method.
 */
package com.zenrolia.songbook.directorysync;

public interface TaskFactory {
    FileUploadTask uploadTask(FileInfo fileInfo, String remoteDir, FileUploadTask.Callback callback);

    FileDownloadTask downloadTask(FileInfo fileInfo, FileDownloadTask.Callback callback);

    FileDeleteTask deleteTask(FileInfo fileInfo, FileDeleteTask.Callback callback);

    ListFilesTask listFilesTask(DirectorySync directorySync, String remoteDir, ListFilesTask.Callback callback);

    CreateDirectoryTask createDirectoryTask(FileInfo fileInfo, String remoteDir, CreateDirectoryTask.Callback callback);
    
    FileRenameTask renameTask(FileInfo oldFileInfo, FileInfo newFileInfo, String remoteDir, FileRenameTask.Callback callback);
}
