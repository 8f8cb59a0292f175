/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): the
 * outcome of an asynchronous Graph request, called on a background thread.
 */
package com.microsoft.graph.concurrency;

import com.microsoft.graph.core.ClientException;

public interface ICallback<Result> {
    void success(Result result);

    void failure(ClientException ex);
}
