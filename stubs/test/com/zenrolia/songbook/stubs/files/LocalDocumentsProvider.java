/*
 * Stand-in for the system's documents provider behind ACTION_OPEN_DOCUMENT_TREE (Files sync, J46)
 * under Robolectric: a DocumentsProvider over a local folder, named by the system property
 * songbook.files.root. Document ids are "root" and "root/<relative path>". Register it with
 * register(); a run then answers the folder picker with treeUri().
 */
package com.zenrolia.songbook.stubs.files;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

public class LocalDocumentsProvider extends DocumentsProvider {

    public static final String AUTHORITY = "com.zenrolia.songbook.stubs.documents";
    private static final String ROOT_ID = "root";

    private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_TITLE, Root.COLUMN_FLAGS};
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    /** Registers the provider with Robolectric's content resolver, as the manifest would. */
    public static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(info);
    }

    /** The tree URI of the whole folder, what the picker hands back. */
    public static Uri treeUri() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File base() {
        return new File(System.getProperty("songbook.files.root"));
    }

    private static File fileFor(String documentId) throws FileNotFoundException {
        if (documentId.equals(ROOT_ID))
            return base();
        if (!documentId.startsWith(ROOT_ID + "/") || documentId.contains("/../"))
            throw new FileNotFoundException(documentId);
        return new File(base(), documentId.substring(ROOT_ID.length() + 1));
    }

    private static String idFor(File file) {
        String rel = base().toURI().relativize(file.toURI()).getPath();
        if (rel.endsWith("/"))
            rel = rel.substring(0, rel.length() - 1);
        return rel.isEmpty() ? ROOT_ID : ROOT_ID + "/" + rel;
    }

    private static String mimeType(File file) {
        if (file.isDirectory())
            return Document.MIME_TYPE_DIR;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }

    private static void addRow(MatrixCursor cursor, File file) {
        int flags = file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
        flags |= Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME;
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, idFor(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, mimeType(file))
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_SIZE, file.isDirectory() ? null : file.length())
                .add(Document.COLUMN_FLAGS, flags);
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
        cursor.newRow().add(Root.COLUMN_ROOT_ID, ROOT_ID).add(Root.COLUMN_DOCUMENT_ID, ROOT_ID)
                .add(Root.COLUMN_TITLE, base().getName())
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File file = fileFor(documentId);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        // a link whose file is gone is listed, but cannot be opened
        if (file.exists() || java.nio.file.Files.isSymbolicLink(file.toPath()))
            addRow(cursor, file);
        // A missing document that is not a link gives an empty cursor here, where Android's own
        // file-backed providers throw FileNotFoundException.
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        File[] files = fileFor(parentDocumentId).listFiles();
        if (files == null)
            throw new FileNotFoundException(parentDocumentId);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        for (File file : files)
            addRow(cursor, file);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File dir = fileFor(parentDocumentId);
        String name = displayName;
        // a typed document gets the extension of its type, as the system's providers do; a generic
        // binary one keeps its name
        String extension = mimeType == null || Document.MIME_TYPE_DIR.equals(mimeType) || "application/octet-stream".equals(mimeType)
                ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension != null && !name.endsWith("." + extension))
            name = name + "." + extension;
        File file = new File(dir, name);
        // A taken name gets the counter after any extension, as in "song.txt (1)", where Android's
        // file-backed providers put it before the extension, as in "song (1).txt".
        for (int n = 1; file.exists(); n++)
            file = new File(dir, name + " (" + n + ")");
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile())
                throw new FileNotFoundException("Cannot create " + file);
        } catch (java.io.IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return idFor(file);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!deleteAll(fileFor(documentId)))
            throw new FileNotFoundException("Cannot delete " + documentId);
    }

    private static boolean deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteAll(child);
        return file.delete();
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File file = fileFor(documentId);
        File target = new File(file.getParentFile(), displayName);
        // An existing target name makes the rename fail here, where Android's file-backed
        // providers pick a unique name instead.
        if (target.exists() || !file.renameTo(target))
            throw new FileNotFoundException("Cannot rename " + documentId + " to " + displayName);
        return idFor(target);
    }
}
