/*
 * Stand-in for play-services-nearby (not served by any registry): the transfer state of one
 * payload. The in-process stand-in hands a payload over whole, so it reports SUCCESS or FAILURE.
 */
package com.google.android.gms.nearby.connection;

public final class PayloadTransferUpdate {

    public interface Status {
        int SUCCESS = 1;
        int FAILURE = 2;
    }

    private final long payloadId;
    private final int status;

    PayloadTransferUpdate(long payloadId, int status) {
        this.payloadId = payloadId;
        this.status = status;
    }

    public long getPayloadId() {
        return payloadId;
    }

    public int getStatus() {
        return status;
    }
}
