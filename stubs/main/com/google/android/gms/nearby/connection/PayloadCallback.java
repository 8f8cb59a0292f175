/*
 * Stand-in for play-services-nearby (not served by any registry): told of payloads received from
 * a connected endpoint and of their transfer.
 */
package com.google.android.gms.nearby.connection;

public abstract class PayloadCallback {
    public abstract void onPayloadReceived(String endpointId, Payload payload);

    public abstract void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update);
}
