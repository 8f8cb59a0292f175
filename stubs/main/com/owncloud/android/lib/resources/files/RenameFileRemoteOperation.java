/*
 * Stand-in for the ownCloud/Nextcloud Android library (not served by any registry): renames a
 * remote file or folder within its folder with WebDAV MOVE, never over an existing entry.
 */
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import java.io.File;
import java.io.IOException;

/**
 * Builds the new path in the old one's folder, so "/a/b.txt" renamed to "c.txt" gives "/a/c.txt",
 * with a trailing slash for folders. An unchanged path succeeds with status 0 and sends nothing.
 */
public class RenameFileRemoteOperation extends RemoteOperation {
    private final String oldRemotePath;
    private final String newRemotePath;

    public RenameFileRemoteOperation(String oldName, String oldRemotePath, String newName, boolean isFolder) {
        this.oldRemotePath = oldRemotePath;
        String parent = new File(oldRemotePath).getParent();
        String path = (parent == null ? "" : parent.endsWith("/") ? parent : parent + "/") + newName;
        this.newRemotePath = isFolder ? path + "/" : path;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws IOException {
        if (oldRemotePath.equals(newRemotePath)) return new RemoteOperationResult(true, 0);
        WebdavMethod move = new WebdavMethod("MOVE", webdavUrl(client, oldRemotePath));
        try {
            move.addRequestHeader("Destination", webdavUrl(client, newRemotePath));
            move.addRequestHeader("Overwrite", "F");
            int status = client.executeMethod(move);
            return new RemoteOperationResult(isSuccess(status), status);
        } finally {
            move.releaseConnection();
        }
    }
}
