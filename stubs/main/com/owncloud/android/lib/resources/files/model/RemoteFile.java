/*
 * Stand-in for the ownCloud/Nextcloud Android library (not served by any registry): one entry of
 * a remote folder listing. Folders have the mime type "DIR" and a path ending in "/".
 */
package com.owncloud.android.lib.resources.files.model;

/**
 * Only path, type, length and time are kept. The library's RemoteFile also has an ETag,
 * permissions, size and setters.
 */
public class RemoteFile {
    private final String remotePath;
    private final String mimeType;
    private final long length;
    private final long modifiedTimestamp;

    public RemoteFile(String remotePath, String mimeType, long length, long modifiedTimestamp) {
        this.remotePath = remotePath;
        this.mimeType = mimeType;
        this.length = length;
        this.modifiedTimestamp = modifiedTimestamp;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getLength() {
        return length;
    }

    /** Milliseconds since 1970. */
    public long getModifiedTimestamp() {
        return modifiedTimestamp;
    }
}
