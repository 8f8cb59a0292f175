package com.zenrolia.songbook.directorysync.dropbox;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.zenrolia.songbook.directorysync.FileUploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Upload a local file
 */

class FileUploadDropboxTask extends FileUploadTask {

	private final Context context;

	private final DbxClientV2 dropboxClient;

	public FileUploadDropboxTask(FileInfo fileInfo, Callback callback, Context context, DbxClientV2 dropboxClient) {
		super(fileInfo, callback);
		this.context = context;
		this.dropboxClient = dropboxClient;
	}

	/**
	 * A RetryException starts a fresh task after the server's backoff instead of reporting an
	 * error, since an AsyncTask can only be executed once. Any other error goes to onError;
	 * success goes to onComplete with the updated fileInfo.
	 */
	@Override
	protected void onPostExecute(Void dummy) {
		if (ex != null) {
			if (ex instanceof RetryException) {
				final RetryException retryException = (RetryException)ex;
				Log.i(getClass().getSimpleName(), "Trying again after " + retryException.getBackoffMillis() + " ms");
				new Handler().postDelayed(new Runnable() {
					public void run() {
						new FileUploadDropboxTask(fileInfo, callback, context, dropboxClient).execute();
					}
				}, retryException.getBackoffMillis());
			} else
				callback.onError(ex);
		} else
			callback.onComplete(fileInfo);
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		if (isCancelled())
			return null;
		Log.v(getClass().getSimpleName(), "Uploading to Dropbox " + fileInfo);

		// Files of 8 MiB (8 << 20 = 8388608 bytes) or more go through an upload session; smaller
		// ones are sent in a single request.
		if (fileInfo.localFile().length() >= CHUNKED_UPLOAD_MAX_FILE_SIZE_BYTES) {
			// Large file size.  Use chunked uploader.
			chunkedUploadFile(dropboxClient, fileInfo);
		} else {
			// File is small enough.  Use normal upload.
			InputStream inputStream = null;
			try {
				inputStream = new FileInputStream(fileInfo.localFile());
				// OVERWRITE with autorename off keeps the remote path unchanged even if a file
				// already exists there. The stored modification date is sent as the
				// client-modified time.
				FileMetadata m = dropboxClient.files().uploadBuilder(fileInfo.remotePath())
						.withMode(WriteMode.OVERWRITE).withClientModified(fileInfo.modificationDate).withAutorename(false)  // don't rename
						.uploadAndFinish(inputStream);
				// On success, the server time and the local file's current timestamp are written
				// back into fileInfo for the caller.
				if (m != null) {
					fileInfo.modificationDate = m.getServerModified();
					fileInfo.clientModificationDate = new Date(fileInfo.localFile().lastModified());
				}
			} catch (DbxException | IOException e) {
				Log.e(getClass().getSimpleName(), "Error uploading " + fileInfo, e);
				ex = e;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ignore) {
					}
				}
			}
		}
		return null;
	}

	/**
	 * An interrupt only ends the wait early; the caller then goes on to its next attempt.
	 */
	private static void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			// just exit
			Log.e("Dropbox Upload", "Error uploading to Dropbox: interrupted during backoff.");
		}
	}

	private static final int CHUNKED_UPLOAD_MAX_ATTEMPTS = 5;

	private static final long CHUNKED_UPLOAD_CHUNK_SIZE = 4 << 20; // 4MiB

	// files of at least this size are uploaded in chunks
	private static final long CHUNKED_UPLOAD_MAX_FILE_SIZE_BYTES = 8 << 20; // 8MiB

	/**
	 * Uploads a large file to Dropbox
	 *
	 * @param dbxClient
	 *            Dropbox user authenticated client
	 * @param fileInfo
	 *            File to upload
	 *
	 */
	private void chunkedUploadFile(DbxClientV2 dbxClient,FileInfo fileInfo) {
		File localFile = fileInfo.localFile();
		String remoteFilename = fileInfo.remotePath();
		long size = localFile.length();

		// assert our file is at least the chunk upload size. We make this assumption in the code below
		// to simplify the logic.
		if (size < CHUNKED_UPLOAD_CHUNK_SIZE) {
			Log.e(getClass().getSimpleName(),"File too small, use upload() instead.");
			return;
		}

		// uploadStart is the byte offset the server already holds. Each attempt reopens the file
		// and skips to it, so a retry resumes rather than restarts. For a 10 MiB file, 4 MiB opens
		// the session, 4 MiB is appended (10 - 4 = 6 > 4), and the last 2 MiB goes with the finish
		// call.
		long uploadStart = 0;
		String sessionId = null;
		DbxException lastEx = null;

		// Only RetryException, NetworkIOException and an incorrect-offset finish error loop again.
		// Any other error sets ex and returns at once.
		for (int i = 0; i < CHUNKED_UPLOAD_MAX_ATTEMPTS; ++i) {
			if (i > 0) {
				Log.v(getClass().getSimpleName(),"Retrying chunked upload attempts" + (i + 1) + "/" + CHUNKED_UPLOAD_MAX_ATTEMPTS);
			}

			InputStream inputStream = null;
			try {
				inputStream = new FileInputStream(localFile);
				inputStream.skip(uploadStart);

				// if this is the start of the file, start a new session
				if (sessionId == null) {
					sessionId = dbxClient.files().uploadSessionStart().uploadAndFinish(inputStream, CHUNKED_UPLOAD_CHUNK_SIZE).getSessionId();
					uploadStart += CHUNKED_UPLOAD_CHUNK_SIZE;
				}

				UploadSessionCursor cursor = new UploadSessionCursor(sessionId, uploadStart);

				// upload chunks of the file until there is only one chunk remaining
				while (size - uploadStart > CHUNKED_UPLOAD_CHUNK_SIZE) {
					dbxClient.files().uploadSessionAppendV2(cursor).uploadAndFinish(inputStream, CHUNKED_UPLOAD_CHUNK_SIZE);
					uploadStart += CHUNKED_UPLOAD_CHUNK_SIZE;
					cursor = new UploadSessionCursor(sessionId, uploadStart);
				}

				// finish the upload with the final chunk of the file (at most CHUNKED_UPLOAD_CHUNK_SIZE)
				CommitInfo commitInfo = CommitInfo.newBuilder(remoteFilename).withMode(WriteMode.OVERWRITE).withClientModified(fileInfo.modificationDate).withAutorename(false)  // see single file uploader
						.build();

				final FileMetadata metadata = dbxClient.files().uploadSessionFinish(cursor, commitInfo).uploadAndFinish(inputStream, (size - uploadStart));
				Log.v(getClass().getSimpleName(),metadata.toStringMultiline());
				if (metadata != null) {
					fileInfo.modificationDate = metadata.getServerModified();
					fileInfo.clientModificationDate = new Date(fileInfo.localFile().lastModified());
				}

				return;
			}
			catch (RetryException ex) {
				lastEx = ex;
				// RetryExceptions contain a backoff interval which we can wait to handle transient
				// server errors.
				sleepQuietly(ex.getBackoffMillis());
			}
			catch (NetworkIOException ex) {
				// network issue with Dropbox (maybe a timeout) try again
				lastEx = ex;
			}
			catch (UploadSessionFinishErrorException ex) {
				lastEx  = ex;
				// This indicates that the chunk left off isn't where the server thinks it is.
				if (ex.errorValue.isLookupFailed() && ex.errorValue.getLookupFailedValue().isIncorrectOffset()) {
					// The next attempt skips to the offset the server reports and keeps the same
					// sessionId.
					uploadStart = ex.errorValue.getLookupFailedValue().getIncorrectOffsetValue().getCorrectOffset();
				}
				else {
					// some other error occurred, we don't know how to handle it
					Log.e(getClass().getSimpleName(),"Error uploading to Dropbox: " + ex.getMessage());
					this.ex = lastEx;
					return;
				}

			}
			catch (DbxException ex) {
				// unknown error, better not try again
				Log.e(getClass().getSimpleName(),"Error uploading to Dropbox: " + ex.getMessage());
				this.ex = ex;
				return;
		    }
			catch (IOException ex) {
				Log.e(getClass().getSimpleName(),"Error reading from file \"" + localFile + "\": " + ex.getMessage());
				this.ex = ex;
				return;
			}
			finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ex) {
						// ignore error
					}
				}
			}
		}

		 // if we made it here, then we must have run out of attempts
		 Log.e(getClass().getSimpleName(),"Maxed out upload attempts to Dropbox. Most recent error: " + lastEx.getMessage());
		 this.ex = lastEx;
	}
}
