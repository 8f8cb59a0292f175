/*
 * Stand-in for the ownCloud/Nextcloud Android library (not served by any registry): downloads a
 * remote file with GET into a local folder, at its remote path below that folder.
 */
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadFileRemoteOperation extends RemoteOperation {
    private final String remotePath;
    private final String localFolderPath;

    public DownloadFileRemoteOperation(String remotePath, String localFolderPath) {
        this.remotePath = remotePath;
        this.localFolderPath = localFolderPath;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws IOException {
        GetMethod get = new GetMethod(webdavUrl(client, remotePath));
        try {
            int status = client.executeMethod(get);
            if (status != HttpStatus.SC_OK) {
                return new RemoteOperationResult(false, status);
            }
            File target = new File(localFolderPath, remotePath);
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            // The body is copied in one pass with no progress listeners. The library's download
            // reports transfer progress and also keeps the response's modification time and ETag.
            try (InputStream in = get.getResponseBodyAsStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return new RemoteOperationResult(true, status);
        } finally {
            get.releaseConnection();
        }
    }
}
