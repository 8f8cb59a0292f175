/*
 * Stand-in for the ownCloud/Nextcloud Android library (not served by any registry): uploads a
 * local file with PUT, sending its modification time (seconds) in the X-OC-MTime header.
 */
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;

import java.io.File;
import java.io.IOException;

public class UploadFileRemoteOperation extends RemoteOperation {
    private final String localPath;
    private final String remotePath;
    private final String mimeType;
    private final String lastModifiedTimestamp;

    public UploadFileRemoteOperation(String localPath, String remotePath, String mimeType, String lastModifiedTimestamp) {
        this.localPath = localPath;
        this.remotePath = remotePath;
        this.mimeType = mimeType;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws IOException {
        File file = new File(localPath);
        if (!file.isFile()) throw new java.io.FileNotFoundException(localPath);
        PutMethod put = new PutMethod(webdavUrl(client, remotePath));
        try {
            put.setRequestEntity(new FileRequestEntity(file, mimeType));
            put.addRequestHeader("X-OC-MTime", lastModifiedTimestamp);
            int status = client.executeMethod(put);
            return new RemoteOperationResult(isSuccess(status), status);
        } finally {
            put.releaseConnection();
        }
    }
}
