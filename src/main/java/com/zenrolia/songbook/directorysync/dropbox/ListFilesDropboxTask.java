/*
 * Lists the entries of directorySync.remoteDir on Dropbox in the background, sorts files and
 * folders into fileInfos and dirInfos, and then reports the result to the callback. doInBackground
 * pages through the listing with the returned cursor until no more entries remain, and stores any
 * failure in ex instead of throwing it. onPostExecute then picks one outcome. A RetryException
 * schedules a fresh task after the server's backoff. A missing remote folder is reported with the
 * flag set to true, any other error with false, and success hands both lists to the callback.
 */
package com.zenrolia.songbook.directorysync.dropbox;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.RetryException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderContinueErrorException;
import com.dropbox.core.v2.files.ListFolderError;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.LookupError;
import com.dropbox.core.v2.files.Metadata;
import com.zenrolia.songbook.directorysync.DirectorySync;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.ListFilesTask;

import java.util.ArrayList;

class ListFilesDropboxTask extends ListFilesTask {


	private final Context context;

	private final DbxClientV2 dropboxClient;

	public ListFilesDropboxTask(DirectorySync directorySync, Callback callback, Context context, DbxClientV2 dropboxClient) {
		super(directorySync, callback);
		this.context = context;
		this.dropboxClient = dropboxClient;
	}

	@Override
	protected void onPostExecute(Void dummy) {
		if (ex != null) {
			if (ex instanceof RetryException) {
				final RetryException retryException = (RetryException) ex;
				Log.d(getClass().getSimpleName(), "Trying again after " + retryException.getBackoffMillis() + " ms");
				// A new task is built because an AsyncTask instance can be executed only once; the
				// Handler posts the retry to the thread that created it.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						new ListFilesDropboxTask(directorySync, callback, context,dropboxClient).execute();
					}
				}, retryException.getBackoffMillis());
			} else {
				if (ex instanceof ListFolderErrorException) {
					ListFolderErrorException listFolderException = (ListFolderErrorException)ex;
					// Only a PATH error whose lookup is NOT_FOUND counts as a missing directory;
					// any other listing error falls through to the false case.
					if (listFolderException.errorValue.tag() ==(ListFolderError.Tag.PATH) && listFolderException.errorValue.getPathValue()==LookupError.NOT_FOUND) {
						Log.d(getClass().getSimpleName(), "Remote dir " + directorySync.remoteDir + " doesn't exist, need to create it");
						callback.onError(ex,true);
						return;
					}
				}

				callback.onError(ex,false);
			}
		} else {
			callback.onComplete(fileInfos, dirInfos);
		}

	}

	@Override
	protected Void doInBackground(Void... arg0) {
		if (isCancelled())
			return null;
		try {
			ListFolderResult result = dropboxClient.files().listFolderBuilder(directorySync.remoteDir).start();
			fileInfos = new ArrayList<>();
			dirInfos = new ArrayList<>();
			while(true) {
				for (Metadata md : result.getEntries()) {
					if (md instanceof FileMetadata) {
						FileMetadata f = (FileMetadata)md;
						FileInfo fi = new FileInfo(directorySync, f.getName(), f.getServerModified());
						fi.size = f.getSize();
						fileInfos.add(fi);
					} else if (md instanceof FolderMetadata) {
						FolderMetadata f = (FolderMetadata)md;
						// Folders carry no modification date here, so null is passed.
						FileInfo fi = new FileInfo(directorySync,f.getName(),null);
						dirInfos.add(fi);
					}
				}

				if (!result.getHasMore()) {
					break;
				}
				Log.d(getClass().getSimpleName(),"Continue listFiles");
				try {
					// If continuing fails, the entries gathered from earlier pages stay in the
					// lists, and ex is set alongside them.
					result = dropboxClient.files().listFolderContinue(result.getCursor());
				} catch (ListFolderContinueErrorException e) {
					Log.e(getClass().getSimpleName(), "Error listing " + directorySync.remoteDir, e);
					ex = e;
					break;
				}
			}
		} catch (DbxException e) {
			Log.e(getClass().getSimpleName(),"Error listing " + directorySync.remoteDir,e);
			ex=e;
		}
		return null;
	}

}
