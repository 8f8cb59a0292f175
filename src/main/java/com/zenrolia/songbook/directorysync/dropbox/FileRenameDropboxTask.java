/*
 * Moves a Dropbox file from the old FileInfo's remote path to the new one's on a background
 * thread, and records any Dropbox failure in the inherited ex field instead of throwing it.
 */
package com.zenrolia.songbook.directorysync.dropbox;

import android.content.Context;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.FileRenameTask;

/**
 * Rename an existing file
 */

public class FileRenameDropboxTask extends FileRenameTask {

	private final Context context;

	private final DbxClientV2 dropboxClient;

	public FileRenameDropboxTask(FileInfo oldFileInfo, FileInfo newFileInfo, Callback callback, Context context,
								 DbxClientV2 dropboxClient) {
		super(oldFileInfo, newFileInfo, callback);
		this.context = context;
		this.dropboxClient = dropboxClient;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		// A task cancelled before it runs skips the move and leaves ex unset.
		if (isCancelled())
			return null;
		try {
			dropboxClient.files().move(oldfileInfo.remotePath(),newfileInfo.remotePath());
		} catch (DbxException e) {
			Log.e(getClass().getSimpleName(), "Error renaming " + oldfileInfo, e);
			// The error is stored rather than thrown, and this class makes no retry of its own.
			ex = e;
		}
		return null;
	}

}
