/*
 * Stand-in for the ownCloud/Nextcloud Android library (not served by any registry): deletes a
 * remote file or folder with DELETE.
 */
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import org.apache.commons.httpclient.methods.DeleteMethod;

import java.io.IOException;

/**
 * Sends a single DELETE to the path's WebDAV URL, and releases the connection even when the
 * request throws.
 */
public class RemoveFileRemoteOperation extends RemoteOperation {
    private final String remotePath;

    public RemoveFileRemoteOperation(String remotePath) {
        this.remotePath = remotePath;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws IOException {
        DeleteMethod delete = new DeleteMethod(webdavUrl(client, remotePath));
        try {
            int status = client.executeMethod(delete);
            return new RemoteOperationResult(isSuccess(status), status);
        } finally {
            delete.releaseConnection();
        }
    }
}
