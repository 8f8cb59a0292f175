/*
 * Stand-in for play-services-cast (not served by any registry): what is known of a launched
 * receiver application.
 */
package com.google.android.gms.cast;

public final class ApplicationMetadata {
    private final String name;

    ApplicationMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
