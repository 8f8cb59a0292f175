/*
 * Deletes one OneDrive item addressed by fileInfo.identifier, in the drive remoteDriveId or the
 * user's default drive when that is null. The delete is asynchronous: doInBackground returns once
 * the request is sent, and its ICallback calls onComplete or logs and calls onError, which is why
 * onPostExecute is empty.
 */
package com.zenrolia.songbook.directorysync.onedrive;

import android.util.Log;

import com.zenrolia.songbook.directorysync.FileDeleteTask;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.extensions.IGraphServiceClient;

public class FileDeleteOneDriveTask extends FileDeleteTask {

	private IGraphServiceClient odClient;
	private final String remoteDriveId;

	public FileDeleteOneDriveTask(FileInfo fileInfo, Callback callback, IGraphServiceClient odClient, String remoteDriveId) {
		super(fileInfo, callback);
		this.odClient = odClient;
		this.remoteDriveId = remoteDriveId;
	}

	@Override
	protected Void doInBackground(Void... voids) {

		// The item is addressed by id rather than by path, so fileInfo.identifier must already
		// hold the OneDrive id.
		com.microsoft.graph.extensions.IDriveItemRequestBuilder remoteBuilder = (remoteDriveId != null)?odClient.getDrives(remoteDriveId).getItems(fileInfo.identifier):odClient.getDrive().getItems(fileInfo.identifier);
		remoteBuilder.buildRequest().delete(
				new ICallback<Void>(){
					@Override
					public void success(Void result) {
						callback.onComplete(fileInfo);
					}
					@Override
					public void failure(ClientException ex1) {
						Log.e(getClass().getSimpleName(),"Error deleting " + fileInfo,ex1);
						callback.onError(ex1);
					}
				});

		return null;
	}

	@Override
	protected void onPostExecute(Void o) {

	}
}
