/*
 * Stand-in for play-services-nearby (not served by any registry): the topology of Nearby
 * Connections. The in-process stand-in connects any endpoints, so the strategy is only kept.
 */
package com.google.android.gms.nearby.connection;

public final class Strategy {
    public static final Strategy P2P_CLUSTER = new Strategy("P2P_CLUSTER");

    private final String name;

    private Strategy(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
