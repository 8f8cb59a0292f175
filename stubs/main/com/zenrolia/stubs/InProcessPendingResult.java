/*
 * Part of the stand-ins for play-services-cast and play-services-nearby (not served by any
 * registry): a PendingResult that the stand-in completes itself, at once or later from another
 * thread. Result callbacks run on the looper given here, as with the served GoogleApiClient.
 */
package com.zenrolia.stubs;

import android.os.Looper;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public class InProcessPendingResult<R extends Result> extends BasePendingResult<R> {

    public interface FailedResultFactory<R> {
        R create(Status status);
    }

    private final FailedResultFactory<R> failedResultFactory;

    public InProcessPendingResult(Looper looper, FailedResultFactory<R> failedResultFactory) {
        super(looper);
        this.failedResultFactory = failedResultFactory;
    }

    /** A result that is ready at once. */
    public static <R extends Result> InProcessPendingResult<R> of(Looper looper, R result, FailedResultFactory<R> failedResultFactory) {
        InProcessPendingResult<R> pending = new InProcessPendingResult<>(looper, failedResultFactory);
        pending.setResult(result);
        return pending;
    }

    /** A Status that is ready at once. */
    public static InProcessPendingResult<Status> ofStatus(Looper looper, Status status) {
        return of(looper, status, s -> s);
    }

    @Override
    protected R createFailedResult(Status status) {
        return failedResultFactory.create(status);
    }
}
