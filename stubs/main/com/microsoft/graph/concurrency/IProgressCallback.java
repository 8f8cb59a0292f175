/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): the
 * callback of a chunked upload, also told its progress.
 */
package com.microsoft.graph.concurrency;

public interface IProgressCallback<Result> extends ICallback<Result> {
    void progress(long current, long max);
}
