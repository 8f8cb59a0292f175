/*
 * Stand-in for play-services-nearby (not served by any registry): bytes or a file sent to
 * connected endpoints. A received file payload refers to a copy that the in-process stand-in made
 * in the receiver's cache folder.
 */
package com.google.android.gms.nearby.connection;

import android.net.Uri;

import java.io.FileNotFoundException;
import java.util.concurrent.atomic.AtomicLong;

public final class Payload {

    /**
     * The library also has STREAM, which is 3.
     */
    public interface Type {
        int BYTES = 1;
        int FILE = 2;
    }

    private static final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());

    private final long id;
    private final int type;
    private final byte[] bytes;
    private final File file;

    private Payload(long id, int type, byte[] bytes, File file) {
        this.id = id;
        this.type = type;
        this.bytes = bytes;
        this.file = file;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(nextId.incrementAndGet(), Type.BYTES, bytes, null);
    }

    public static Payload fromFile(java.io.File javaFile) throws FileNotFoundException {
        if (!javaFile.isFile()) throw new FileNotFoundException(javaFile.getPath());
        return new Payload(nextId.incrementAndGet(), Type.FILE, null, new File(javaFile));
    }

    /** The payload as the receiving endpoint gets it: same id, the file replaced by its copy. */
    static Payload received(long id, byte[] bytes, java.io.File fileCopy) {
        return new Payload(id, fileCopy == null ? Type.BYTES : Type.FILE, bytes, fileCopy == null ? null : new File(fileCopy));
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public byte[] asBytes() {
        return bytes;
    }

    public File asFile() {
        return file;
    }

    java.io.File javaFile() {
        return file == null ? null : file.javaFile;
    }

    public static final class File {
        private final java.io.File javaFile;

        private File(java.io.File javaFile) {
            this.javaFile = javaFile;
        }

        /**
         * Only asUri is offered; the library's Payload.File also has asJavaFile,
         * asParcelFileDescriptor and getSize.
         */
        public Uri asUri() {
            return Uri.fromFile(javaFile);
        }
    }
}
