/*
 * Stand-in for play-services-cast (not served by any registry): the media to load on a receiver,
 * named by its URL.
 */
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_NONE = 0;

    final String contentId;
    final String contentType;
    final MediaMetadata metadata;
    final int streamType;

    private MediaInfo(String contentId, String contentType, MediaMetadata metadata, int streamType) {
        this.contentId = contentId;
        this.contentType = contentType;
        this.metadata = metadata;
        this.streamType = streamType;
    }

    public static final class Builder {
        private final String contentId;
        private String contentType;
        private MediaMetadata metadata;
        private int streamType = STREAM_TYPE_NONE;

        /**
         * A null or empty content ID is accepted here; the library's builder throws
         * IllegalArgumentException for one.
         */
        public Builder(String contentId) {
            this.contentId = contentId;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(contentId, contentType, metadata, streamType);
        }
    }
}
