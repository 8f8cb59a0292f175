/*
 * Builds the Songbook-cloud version of each directory-sync task (upload, download, delete, list,
 * create directory and rename). Every task it makes gets the id token given to the constructor.
 * Each task also gets the file info and callback it needs, but none of the path arguments are
 * passed on.
 */
package com.zenrolia.songbook.directorysync.sbcloud;

import com.zenrolia.songbook.directorysync.CreateDirectoryTask;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.directorysync.FileDeleteTask;
import com.zenrolia.songbook.directorysync.FileDownloadTask;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.FileRenameTask;
import com.zenrolia.songbook.directorysync.FileUploadTask;
import com.zenrolia.songbook.directorysync.ListFilesTask;
import com.zenrolia.songbook.directorysync.TaskFactory;

public class SBCloudTaskFactory implements TaskFactory {
	
	/**
	 * Token handed unchanged to every task this factory creates. It is fixed for the factory's
	 * lifetime, so a new token means building a new factory.
	 */
	private final String idToken;
	
	public SBCloudTaskFactory(String idToken) {
		this.idToken = idToken;
	}

	@Override
	public FileUploadTask uploadTask(FileInfo sourcefile, String targetPath, FileUploadTask.Callback completion) {
		// Only the source file, callback and token reach the task. targetPath is not passed.
		return new FileUploadSBCloudTask(sourcefile, completion, idToken);
	}

	@Override
	public FileDownloadTask downloadTask(FileInfo targetFile, FileDownloadTask.Callback completion) {
		return new FileDownloadSBCloudTask(targetFile, completion, idToken);
	}

	@Override
	public FileDeleteTask deleteTask(FileInfo file, FileDeleteTask.Callback completion) {
		return new FileDeleteSBCloudTask(file, completion, idToken);
	}

	@Override
	public ListFilesTask listFilesTask(DirectorySync directorySync, String path,
			ListFilesTask.Callback completion) {
		// The task gets the DirectorySync instance instead of the path argument.
		return new ListFilesSBCloudTask(directorySync, completion, idToken);
	}

	@Override
	public CreateDirectoryTask createDirectoryTask(FileInfo fileInfo, String remoteDir,
			com.zenrolia.songbook.directorysync.CreateDirectoryTask.Callback completion) {
		return new CreateDirectorySBCloudTask(fileInfo, completion, idToken);
	}

	@Override
	public FileRenameTask renameTask(FileInfo src, FileInfo dest, String path, FileRenameTask.Callback completion) {
		// Both file infos are passed through. The path argument is not.
		return new FileRenameSBCloudTask(src, dest, completion, idToken);
	}

}
