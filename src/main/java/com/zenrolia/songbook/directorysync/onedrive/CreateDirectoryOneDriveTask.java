/*
 * Creates a OneDrive folder named after fileInfo under the parent item parentDirId, in the drive
 * remoteDriveId or, when that is null, the signed-in user's default drive. The Graph post is
 * asynchronous, so doInBackground returns right after sending it and the empty onPostExecute does
 * nothing. The outcome arrives through the ICallback, which stores the new item's id on fileInfo
 * before calling onComplete, or logs and calls onError.
 */
package com.zenrolia.songbook.directorysync.onedrive;

import android.util.Log;

import com.zenrolia.songbook.directorysync.CreateDirectoryTask;
import com.zenrolia.songbook.directorysync.FileInfo;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.Folder;
import com.microsoft.graph.extensions.IGraphServiceClient;

public class CreateDirectoryOneDriveTask extends CreateDirectoryTask {

	private final IGraphServiceClient odClient;
	private final String parentDirId;
	private final String remoteDriveId;

	public CreateDirectoryOneDriveTask(FileInfo fileInfo, Callback callback, IGraphServiceClient odClient, String parentDirId, String remoteDriveId) {
		super(fileInfo, callback);
		this.odClient = odClient;
		this.parentDirId = parentDirId;
		this.remoteDriveId = remoteDriveId;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		DriveItem driveItem = new DriveItem();
		driveItem.name = fileInfo.name;
		Folder folder = new com.microsoft.graph.extensions.Folder();
		// Setting a folder facet is what makes the posted item a folder rather than an empty file.
		driveItem.folder = folder;

		// A null remoteDriveId selects the user's own drive; either way the item is posted to the
		// parent's children collection.
		com.microsoft.graph.extensions.IDriveItemCollectionRequestBuilder remoteBuilder = (remoteDriveId != null)?odClient.getDrives(remoteDriveId).getItems(parentDirId).getChildren():odClient.getDrive().getItems(parentDirId).getChildren();
		com.microsoft.graph.extensions.IDriveItemCollectionRequest request = remoteBuilder.buildRequest();

		request.post(driveItem, new ICallback<DriveItem>() {
			@Override
			public void success(DriveItem result) {
				// The id is stored before onComplete is called.
				fileInfo.identifier = result.id;
				callback.onComplete();
			}

			@Override
			public void failure(ClientException ex2) {
				Log.e(getClass().getSimpleName(), "Error creating " + fileInfo.remotePath(), ex2);
				callback.onError(ex2);
			}
		});

		return null;
	}

	@Override
	protected void onPostExecute(Void o) {
	}
}
