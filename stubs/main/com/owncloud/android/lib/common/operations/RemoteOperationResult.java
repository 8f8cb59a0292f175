/*
 * Stand-in for the ownCloud/Nextcloud Android library (not served by any registry): the outcome
 * of a remote operation: success, the HTTP status, or the exception that stopped it, and the
 * data it read.
 */
package com.owncloud.android.lib.common.operations;

import java.util.ArrayList;

public class RemoteOperationResult {
    private final boolean success;
    private final int httpCode;
    private final Exception exception;
    private ArrayList<Object> data = new ArrayList<>();

    public RemoteOperationResult(boolean success, int httpCode) {
        this.success = success;
        this.httpCode = httpCode;
        this.exception = null;
    }

    /**
     * The library also maps the exception to a result code. Here only the exception and the HTTP
     * code -1 mark the failure.
     */
    public RemoteOperationResult(Exception exception) {
        this.success = false;
        this.httpCode = -1;
        this.exception = exception;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isException() {
        return exception != null;
    }

    public Exception getException() {
        return exception;
    }

    public ArrayList<Object> getData() {
        return data;
    }

    public void setData(ArrayList<Object> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        if (exception != null) return "RemoteOperationResult: " + exception;
        return "RemoteOperationResult: " + (success ? "success" : "failure") + ", HTTP " + httpCode;
    }
}
