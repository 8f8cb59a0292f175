/*
 * Stand-in for the device's ContentResolver routing under Robolectric (Files sync, J46): a
 * subclass of Robolectric's ContentResolver shadow that hands DocumentFile's queries to a
 * DocumentsProvider in the query form it accepts (Robolectric sends the pre-O form, which
 * DocumentsProvider refuses), and returns a copy of the persisted grants, as the device does.
 * Used by the Files tests through @Config(shadows = ...).
 */
package com.zenrolia.songbook.stubs.files;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

@Implements(ContentResolver.class)
public class ShadowDocumentsContentResolver extends ShadowContentResolver {

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentProvider provider = getProvider(uri);
        if (provider instanceof DocumentsProvider)
            return provider.query(uri, projection, null, null);
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal signal) {
        ContentProvider provider = getProvider(uri);
        if (provider instanceof DocumentsProvider)
            return provider.query(uri, projection, null, signal);
        return super.query(uri, projection, selection, selectionArgs, sortOrder, signal);
    }

    @Implementation
    @Override
    protected List<UriPermission> getPersistedUriPermissions() {
        return new ArrayList<>(super.getPersistedUriPermissions());
    }
}
