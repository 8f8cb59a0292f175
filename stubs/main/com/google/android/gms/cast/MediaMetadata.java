/*
 * Stand-in for play-services-cast (not served by any registry): the type and title of loaded
 * media.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

public final class MediaMetadata {
    public static final int MEDIA_TYPE_PHOTO = 4;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    private final int mediaType;
    private final Bundle values = new Bundle();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Nothing reads stored values back; the library has getString.
     */
    public void putString(String key, String value) {
        values.putString(key, value);
    }
}
