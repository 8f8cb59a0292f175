/*
 * Stand-in for the ownCloud/Nextcloud Android library (not served by any registry): creates a
 * remote folder with WebDAV MKCOL, and its missing parents when asked.
 */
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import org.apache.commons.httpclient.HttpStatus;

import java.io.File;
import java.io.IOException;

/**
 * Sends MKCOL for the path; on a 409 with createFullPath it creates the parent chain first,
 * stopping at the root, then retries once. Only a 201 counts as success.
 */
public class CreateFolderRemoteOperation extends RemoteOperation {
    private final String remotePath;
    private final boolean createFullPath;

    public CreateFolderRemoteOperation(String remotePath, boolean createFullPath) {
        this.remotePath = remotePath;
        this.createFullPath = createFullPath;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws IOException {
        int status = mkcol(client, remotePath);
        if (status == HttpStatus.SC_CONFLICT && createFullPath) {
            // 409: a parent is missing
            String parent = new File(remotePath).getParent();
            if (parent != null && !parent.equals("/")) {
                RemoteOperationResult parentResult = new CreateFolderRemoteOperation(parent, true).run(client);
                if (!parentResult.isSuccess()) return parentResult;
                status = mkcol(client, remotePath);
            }
        }
        return new RemoteOperationResult(status == HttpStatus.SC_CREATED, status);
    }

    private static int mkcol(OwnCloudClient client, String path) throws IOException {
        WebdavMethod mkcol = new WebdavMethod("MKCOL", webdavUrl(client, path));
        try {
            return client.executeMethod(mkcol);
        } finally {
            mkcol.releaseConnection();
        }
    }
}
